/*
 * Lets the user configure a product catalog PDF and share it from a bottom sheet. The arguments
 * carry the list of pautas and a starting index. The product selection comes from the
 * activity-scoped ProdutoBrowserViewModel. Choosing a pauta enables the "pauta completa" switch,
 * which replaces the selection with every active product of that pauta loaded from ProdutoDB. On
 * generate, CatalogPdfGenerator builds the PDF off the main thread, then the sheet is dismissed
 * and the PDF URI is handed to a share chooser.
 */
package br.com.zenronor.sarandroid.produto

import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.database.ProdutoDB
import br.com.zenronor.sarandroid.vo.Pauta
import br.com.zenronor.sarandroid.vo.Produto

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CatalogConfigBottomSheet : BottomSheetDialogFragment() {

	companion object {
		private const val ARG_PAUTAS = "pautas"
		private const val ARG_PAUTA_INDEX = "pauta_index"

		/**
		 * pautaIndex is a 0-based position in pautas; onViewCreated shifts it by one because the
		 * dropdown's first entry is the default option with no pauta.
		 */
		fun newInstance(pautas: ArrayList<Pauta>, pautaIndex: Int): CatalogConfigBottomSheet {
			return CatalogConfigBottomSheet().apply {
				arguments = Bundle().apply {
					putSerializable(ARG_PAUTAS, pautas)
					putInt(ARG_PAUTA_INDEX, pautaIndex)
				}
			}
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View = inflater.inflate(R.layout.bottom_sheet_catalog_config, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The activity scope makes this the same list the browser screen filled, so it holds the
		// products selected there rather than anything passed in the arguments.
		val produtos      = requireActivity().let { ViewModelProvider(it)[ProdutoBrowserViewModel::class.java] }
			.pendingCatalogProdutos
		val pautas        = requireArguments().getSerializable(ARG_PAUTAS) as ArrayList<Pauta>
		var pautaIndex    = requireArguments().getInt(ARG_PAUTA_INDEX, 0)

		// Views
		val tvSubtitle         = view.findViewById<TextView>(R.id.tv_catalog_subtitle)
		val spPauta            = view.findViewById<MaterialAutoCompleteTextView>(R.id.sp_pauta_catalog)
		val swPautaCompleta    = view.findViewById<SwitchMaterial>(R.id.sw_pauta_completa)
		val tvPautaCompletaHint = view.findViewById<TextView>(R.id.tv_pauta_completa_hint)
		val swPrecos           = view.findViewById<SwitchMaterial>(R.id.sw_precos)
		val swFotos            = view.findViewById<SwitchMaterial>(R.id.sw_fotos)
		val swPromo            = view.findViewById<SwitchMaterial>(R.id.sw_promo)
		val progress           = view.findViewById<ProgressBar>(R.id.progress_catalog)
		val btnGerar           = view.findViewById<MaterialButton>(R.id.btn_gerar)

		// Subtítulo inicial (com seleção atual)
		atualizaSubtitle(tvSubtitle, produtos.size, swPautaCompleta.isChecked)

		// Popula spinner de pautas
		val nomes = mutableListOf(getString(R.string.catalog_pauta_padrao))
		pautas.forEach { nomes.add("${it.numero} - ${it.descricao}") }
		spPauta.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, nomes))
		// Maps the list position to a dropdown position: with 3 pautas, argument 1 becomes 2 and
		// shows the second pauta, while an argument of 3 or more falls back to 0, the default
		// entry.
		pautaIndex = if (pautaIndex < pautas.size) pautaIndex + 1 else 0
		spPauta.setText(nomes.getOrElse(pautaIndex) { nomes[0] }, false)
		aplicaPautaCompletaUI(pautaIndex, swPautaCompleta, tvPautaCompletaHint, tvSubtitle, produtos)

		spPauta.setOnItemClickListener { _, _, pos, _ ->
			pautaIndex = pos
			aplicaPautaCompletaUI(pautaIndex, swPautaCompleta, tvPautaCompletaHint, tvSubtitle, produtos)
		}

		// Switch de pauta completa: atualiza subtítulo
		swPautaCompleta.setOnCheckedChangeListener { _, checked: Boolean ->
			atualizaSubtitle(tvSubtitle, produtos.size, swPautaCompleta.isChecked)
		}

		// Botão gerar
		btnGerar.setOnClickListener {
			// From here on pautaIndex is a dropdown position, so 0 means no pauta and position n
			// maps back to pautas[n-1].
			val pautaSelecionada = if (pautaIndex > 0) pautas.getOrNull(pautaIndex - 1) else null
			// Full-pauta mode needs both the switch on and a real pauta; otherwise the products
			// selected on the browser screen are used.
			val usarPautaCompleta = swPautaCompleta.isChecked && pautaSelecionada != null

			// Precisa ao menos de uma fonte de dados
			if (!usarPautaCompleta && produtos.isEmpty()) {
				Snackbar.make(view, R.string.catalog_empty_selection, Snackbar.LENGTH_LONG).show()
				return@setOnClickListener
			}

			// The button stays disabled while generating; the empty and error paths below
			// re-enable it, and the success path dismisses the sheet instead.
			btnGerar.isEnabled = false
			progress.visibility = View.VISIBLE

			// Contexto da aplicação usado na geração do PDF
			val appCtx = requireContext().applicationContext
			// Both the application context and the activity are taken here, on the main thread
			// while the fragment is attached, so later steps do not depend on the fragment after
			// dismiss().
			val activity = requireActivity()

			lifecycleScope.launch {
				try {
					val produtosParaPdf = if (usarPautaCompleta) {
						// Carrega todos os produtos da pauta no banco (IO) antes de gerar
						withContext(Dispatchers.IO) { carregaProdutosDaPauta(pautaSelecionada!!) }
					} else {
						produtos
					}

					// A complete pauta can come back empty when it has no active products.
					if (produtosParaPdf.isEmpty()) {
						// Restores the controls because the sheet stays open so another pauta or
						// mode can be chosen.
						progress.visibility = View.GONE
						btnGerar.isEnabled = true
						Snackbar.make(view, R.string.catalog_pauta_completa_vazia, Snackbar.LENGTH_LONG).show()
						return@launch
					}

					val cfg = CatalogPdfGenerator.Config(
						produtos           = produtosParaPdf,
						pauta              = pautaSelecionada,
						incluirPrecos      = swPrecos.isChecked,
						incluirFotos       = swFotos.isChecked,
						destacarPromocoes  = swPromo.isChecked,
					)

					val pdfUri = withContext(Dispatchers.IO) {
						CatalogPdfGenerator(appCtx).generate(cfg)
					}

					val shareIntent = Intent(Intent.ACTION_SEND).apply {
						type = "application/pdf"
						putExtra(Intent.EXTRA_STREAM, pdfUri)
						// ClipData leva a permissão de leitura da URI ao app de destino
						clipData = ClipData.newRawUri("", pdfUri)
						flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
					}

					// The sheet is dismissed before the chooser starts, which is why the activity
					// reference captured earlier is used instead of requireActivity here.
					dismiss()
					activity.startActivity(
						Intent.createChooser(shareIntent, getString(R.string.catalog_share_title))
					)
				} catch (e: Throwable) {
					// If the sheet is no longer added, its views and getString can't be used, so
					// the failure is dropped without a message.
					if (isAdded) {
						progress.visibility = View.GONE
						btnGerar.isEnabled = true
						Snackbar.make(view, getString(R.string.catalog_error), Snackbar.LENGTH_LONG).show()
					}
				}
			}
		}
	}

	/**
	 * Enables the full-pauta switch only when a real pauta (position above 0) is chosen, forces it
	 * off otherwise, then refreshes the hint and subtitle.
	 */
	private fun aplicaPautaCompletaUI(
		pautaIndex: Int,
		swPautaCompleta: SwitchMaterial,
		hint: TextView,
		subtitle: TextView,
		produtos: List<Produto>,
	) {
		val temPautaEscolhida = pautaIndex > 0
		swPautaCompleta.isEnabled = temPautaEscolhida
		hint.setText(
			if (temPautaEscolhida) R.string.catalog_hint_pauta_completa
			else R.string.catalog_pauta_completa_sem_pauta,
		)
		// Unchecking fires the switch listener, which also updates the subtitle; the call below
		// still covers the case where the state did not change.
		if (!temPautaEscolhida) {
			swPautaCompleta.isChecked = false
		}
		atualizaSubtitle(subtitle, produtos.size, swPautaCompleta.isChecked)
	}

	/**
	 * Full-pauta mode shows fixed text because the count of selected products does not apply to
	 * it; otherwise the count is formatted into the subtitle.
	 */
	private fun atualizaSubtitle(tv: TextView, qtdSelecionados: Int, pautaCompleta: Boolean) {
		tv.text = if (pautaCompleta)
			getString(R.string.catalog_subtitle_pauta_completa)
		else
			getString(R.string.catalog_config_subtitle, qtdSelecionados)
	}

	/** Carrega todos os produtos da pauta escolhida (para o modo pauta completa). */
	private fun carregaProdutosDaPauta(pauta: Pauta): List<Produto> {
		// Called inside withContext(Dispatchers.IO) from the generate button, so it runs off the
		// main thread.
		val ctx = requireContext().applicationContext
		// A failed company lookup or query reaches the caller, so it reports the generic error
		// instead of an empty pauta.
		val idEmpresa = Global.getEmpresa().id
		// Restricts the query to active products of the current company that are linked to this
		// pauta.
		val filter = "id_empresa = $idEmpresa AND ativo = 1 AND b.id_pauta = ${pauta.id}"
		// Results are ordered by codigo; an empty list makes the caller show the empty-pauta
		// message.
		return ProdutoDB().selectAll(ctx, filter, "codigo", 0, pauta)
	}
}
