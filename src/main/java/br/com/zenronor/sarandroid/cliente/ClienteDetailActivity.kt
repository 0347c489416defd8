/*
 * Shows one customer's record, passed in the launching intent as a Cliente. Identity, address,
 * contact and credit fields are filled once from that object. Financial totals and recent products
 * come from a ClienteDetailViewModel and are redrawn on every state emission. onCreate runs in a
 * fixed order: session check, layout, view binding, static fields, view model, period chips, state
 * collection, and finally load. The period chosen on the chips lives in view-model state and is
 * read again when the history screen opens, so both screens use the same number of days.
 */
package br.com.zenronor.sarandroid.cliente

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.consulta.historico.HistoricoActivity
import br.com.zenronor.sarandroid.consulta.ranking.RankingUi
import br.com.zenronor.sarandroid.consulta.ranking.setOnCheckedStateChangeListener
import br.com.zenronor.sarandroid.uimodels.vo.HistoList
import br.com.zenronor.sarandroid.vo.Cliente

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup


import kotlinx.coroutines.launch

class ClienteDetailActivity : AppCompatActivity() {

    /**
     * Shown by updateFinancialUI once state is no longer loading extra data.
     */
    private lateinit var layoutSummary: View
    private lateinit var tvTotalReceber: TextView
    private lateinit var tvTotalVencido: TextView
    private lateinit var tvDiasAtraso: TextView
    /**
     * Emptied and refilled by addStatusChips.
     */
    private lateinit var chipGroupStatus: ChipGroup

    private lateinit var tvRazao: TextView
    private lateinit var layoutFantasia: View
    private lateinit var tvFantasia: TextView
    private lateinit var tvCgcpf: TextView
    private lateinit var tvTipo: TextView
    private lateinit var tvInscricao: TextView
    private lateinit var tvIndicadorIe: TextView
    private lateinit var tvEndereco: TextView
    private lateinit var tvNumEndereco: TextView
    private lateinit var tvBairro: TextView
    private lateinit var tvCep: TextView
    private lateinit var tvMunicipio: TextView
    private lateinit var layoutTelefone: View
    private lateinit var tvTelefone: TextView
    private lateinit var btnWhatsapp: MaterialButton
    private lateinit var layoutEmail: View
    private lateinit var tvEmail: TextView
    private lateinit var tvFormaPagto: TextView
    private lateinit var tvPauta: TextView
    private lateinit var tvLimiteCredito: TextView
    private lateinit var cardObservacao: View
    private lateinit var tvObservacao: TextView
    private lateinit var cardCompras: View
    private lateinit var pbCompras: View
    private lateinit var layoutProdutos: LinearLayout
    private lateinit var tvSemCompras: View
    /**
     * Each chip maps to a number of days through RankingUi in both directions.
     */
    private lateinit var chipGroupPeriodo: ChipGroup
    private lateinit var btnCtr: MaterialButton
    private lateinit var btnHistorico: MaterialButton
    private lateinit var btnEditar: MaterialButton

    /**
     * Assigned in onCreate after populateStaticFields. The history button's listener reads it only
     * when clicked, which is after onCreate has finished.
     */
    internal lateinit var viewModel: ClienteDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When Sessao.expirada is true, setup stops here. No content view, views or view model are
        // set up, and the lateinit fields stay unassigned.
        if (Sessao.expirada(this)) return

        // FLAG_SECURE stops screenshots and screen capture of this window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        setContentView(R.layout.activity_cliente_detail)

        // A missing extra, or one of another type, becomes null through the safe cast and closes
        // the screen.
        val cliente = intent.getSerializableExtra("CLIENTE") as? Cliente
        if (cliente == null) { finish(); return }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // The title prefers a non-blank fantasia, then razao, then an empty string.
            title = cliente.fantasia?.takeIf { it.isNotBlank() } ?: cliente.razao ?: ""
            // The subtitle is set only when municipio is present, for example "Name - SP".
            cliente.municipio?.let { subtitle = "${it.nome} - ${it.uf}" }
        }

        bindViews()
        populateStaticFields(cliente)

        viewModel = ViewModelProvider(this)[ClienteDetailViewModel::class.java]
        // Zeroes the left, top and right padding and keeps the bottom padding from the layout.
        chipGroupPeriodo.setPadding(0, 0, 0, chipGroupPeriodo.paddingBottom)
        // Preselects the chip for the view model's current dias. This runs before the listener
        // below is attached, so it does not call setPeriodo.
        chipGroupPeriodo.check(RankingUi.chipDosDias(viewModel.state.value.dias))

        // Only the first checked id is used. An empty selection changes nothing.
        chipGroupPeriodo.setOnCheckedStateChangeListener { _, checkedIds ->
            checkedIds.firstOrNull()?.let { viewModel.setPeriodo(RankingUi.diasDoChip(it)) }
        }

        // Collects only while the activity is at least STARTED. Collection is cancelled on stop
        // and restarted on start, and the state flow then delivers its current value again.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state -> updateFinancialUI(state) }
            }
        }

        // load receives the same Cliente used for the static fields. updateFinancialUI later reads
        // the customer from state.cliente, not from this local.
        viewModel.load(cliente)
    }

    /**
     * Must run after setContentView and before populateStaticFields, because it assigns every view
     * field those steps use.
     */
    private fun bindViews() {
        layoutSummary    = findViewById(R.id.layout_summary)
        tvTotalReceber   = findViewById(R.id.tv_total_receber)
        tvTotalVencido   = findViewById(R.id.tv_total_vencido)
        tvDiasAtraso     = findViewById(R.id.tv_dias_atraso)
        chipGroupStatus  = findViewById(R.id.chip_group_status)
        tvRazao          = findViewById(R.id.tv_razao)
        layoutFantasia   = findViewById(R.id.layout_fantasia)
        tvFantasia       = findViewById(R.id.tv_fantasia)
        tvCgcpf          = findViewById(R.id.tv_cgcpf)
        tvTipo           = findViewById(R.id.tv_tipo)
        tvInscricao      = findViewById(R.id.tv_inscricao)
        tvIndicadorIe    = findViewById(R.id.tv_indicador_ie)
        tvEndereco       = findViewById(R.id.tv_endereco)
        tvNumEndereco    = findViewById(R.id.tv_num_endereco)
        tvBairro         = findViewById(R.id.tv_bairro)
        tvCep            = findViewById(R.id.tv_cep)
        tvMunicipio      = findViewById(R.id.tv_municipio)
        layoutTelefone   = findViewById(R.id.layout_telefone)
        tvTelefone       = findViewById(R.id.tv_telefone)
        btnWhatsapp      = findViewById(R.id.btn_whatsapp)
        layoutEmail      = findViewById(R.id.layout_email)
        tvEmail          = findViewById(R.id.tv_email)
        tvFormaPagto     = findViewById(R.id.tv_forma_pagto)
        tvPauta          = findViewById(R.id.tv_pauta)
        tvLimiteCredito  = findViewById(R.id.tv_limite_credito)
        cardObservacao   = findViewById(R.id.card_observacao)
        tvObservacao     = findViewById(R.id.tv_observacao)
        cardCompras      = findViewById(R.id.card_compras)
        pbCompras        = findViewById(R.id.pb_compras)
        layoutProdutos   = findViewById(R.id.layout_produtos)
        tvSemCompras     = findViewById(R.id.tv_sem_compras)
        chipGroupPeriodo = findViewById(R.id.chip_group_periodo)
        btnCtr           = findViewById(R.id.btn_ctr)
        btnHistorico     = findViewById(R.id.btn_historico)
        btnEditar        = findViewById(R.id.btn_editar)
    }

    /**
     * Optional sections are only ever made VISIBLE here, never hidden, so their hidden state comes
     * from the layout. Blank strings are treated like null and shown as "—".
     */
    private fun populateStaticFields(c: Cliente) {
        tvRazao.text = c.razao ?: "—"

        val fantasia = c.fantasia?.takeIf { it.isNotBlank() }
        if (fantasia != null) { layoutFantasia.visibility = View.VISIBLE; tvFantasia.text = fantasia }

        // For example, cgcpf "123" with sufCgcpf "45" gives "123 - 45". A blank or null suffix
        // adds nothing.
        val sufCgc = c.sufCgcpf?.takeIf { it.isNotBlank() }?.let { " - $it" } ?: ""
        tvCgcpf.text = (c.cgcpf ?: "—") + sufCgc

        // Only pessoa == 1 shows the juridica text. Every other value shows fisica.
        tvTipo.text = if (c.pessoa == 1) getString(R.string.cliente_detail_pessoa_juridica)
            else getString(R.string.cliente_detail_pessoa_fisica)
        tvInscricao.text = c.inscricao?.takeIf { it.isNotBlank() } ?: "—"

        // 1 is contribuinte and 2 is isento. Any other value, such as 0 or 9, falls to não
        // contribuinte.
        tvIndicadorIe.text = when (c.indicadorIe) {
            1    -> getString(R.string.cliente_detail_ie_contribuinte)
            2    -> getString(R.string.cliente_detail_ie_isento)
            else -> getString(R.string.cliente_detail_ie_nao_contribuinte)
        }

        tvEndereco.text = c.endereco?.takeIf { it.isNotBlank() } ?: "—"
        tvNumEndereco.text = c.numEndereco?.takeIf { it.isNotBlank() } ?: "—"
        tvBairro.text = c.bairro?.takeIf { it.isNotBlank() } ?: "—"
        tvCep.text = c.cep?.takeIf { it.isNotBlank() } ?: "—"
        tvMunicipio.text = c.municipio?.let { "${it.nome} - ${it.uf}" } ?: "—"

        // ddd is used only when telefone is non-blank. Without a phone, the row keeps its layout
        // visibility and the WhatsApp button gets no click listener.
        val ddd = c.ddd?.takeIf { it.isNotBlank() } ?: ""
        val tel = c.telefone?.takeIf { it.isNotBlank() } ?: ""
        if (tel.isNotBlank()) {
            layoutTelefone.visibility = View.VISIBLE
            // For example, ddd "11" and tel "5555-0000" display as "(11) 5555-0000".
            tvTelefone.text = if (ddd.isNotBlank()) "($ddd) $tel" else tel
            btnWhatsapp.setOnClickListener { abrirWhatsApp(ddd, tel) }
        }

        c.email?.takeIf { it.isNotBlank() }?.let {
            layoutEmail.visibility = View.VISIBLE
            tvEmail.text = it
        }

        tvFormaPagto.text = c.formaPag?.descricao?.takeIf { it.isNotBlank() } ?: "—"
        tvPauta.text = c.pauta?.descricao?.takeIf { it.isNotBlank() } ?: "—"
        // A limit of zero or less shows "—".
        tvLimiteCredito.text = if (c.limiteCredito > 0)
            Util.formataValorMonetario(c.limiteCredito) else "—"

        c.observacao?.takeIf { it.isNotBlank() }?.let {
            cardObservacao.visibility = View.VISIBLE
            tvObservacao.text = it
        }

        // Customers with a positive idErp get the purchases card with its spinner running.
        // updateFinancialUI hides the spinner when loading ends.
        if (c.idErp > 0) {
            cardCompras.visibility = View.VISIBLE
            pbCompras.visibility = View.VISIBLE
        }

        // Only idErp == 0 gets the edit button. A negative idErp gets neither the purchases card
        // nor edit.
        if (c.idErp == 0) {
            btnEditar.visibility = View.VISIBLE
            btnEditar.setOnClickListener {
                val intent = Intent(this, UpdateCliente::class.java)
                intent.putExtra("CLIENTE", c)
                startActivity(intent)
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
            }
        }

        addStatusChips(c)

        btnCtr.setOnClickListener {
            startActivity(
                Intent(this, BrowseCTRActivity::class.java)
                    .putExtra("CLIENTE", c)
            )
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        }

        // dias is read at click time, so the history screen gets the period most recently chosen
        // on the chips.
        btnHistorico.setOnClickListener {
            startActivity(
                HistoricoActivity.intent(this, c, viewModel.state.value.dias)
            )
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        }
    }

    /**
     * Clearing first means repeated calls do not pile up chips. Exactly one of ativo or inativo is
     * always added, then up to three more chips.
     */
    private fun addStatusChips(c: Cliente) {
        chipGroupStatus.removeAllViews()

        if (c.isAtivo) chipGroupStatus.addView(chip(R.string.cliente_detail_chip_ativo, R.color.color_green))
        else           chipGroupStatus.addView(chip(R.string.cliente_detail_chip_inativo, R.color.color_text_muted))

        if (c.ctr_vencido > 0) chipGroupStatus.addView(chip(R.string.cliente_detail_chip_ctr_vencido, R.color.color_red))
        if (c.isConsFinal)     chipGroupStatus.addView(chip(R.string.cliente_detail_chip_cons_final, R.color.color_orange))
        if (c.idErp == 0)      chipGroupStatus.addView(chip(R.string.cliente_detail_chip_cadastro_local, R.color.color_on_surface_40))
    }

    /**
     * Builds a display-only chip: not clickable or checkable, with the given background color,
     * white text, and a 12sp text size.
     */
    private fun chip(textRes: Int, colorRes: Int): Chip =
        Chip(this).apply {
            setText(textRes)
            isClickable = false
            isCheckable = false
            chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(this@ClienteDetailActivity, colorRes))
            setTextColor(ContextCompat.getColor(this@ClienteDetailActivity, R.color.color_white))
            textSize = 12f
        }

    /**
     * Returns without changes when state has no cliente or when idErp is not positive, so those
     * customers' financial views are never touched. While isLoadingCompras alone is true, the
     * summary and products are drawn and the spinner stays visible.
     */
    internal fun updateFinancialUI(state: ClienteDetailState) {
        val c = state.cliente ?: return
        if (c.idErp <= 0) return

        pbCompras.visibility = if (state.isLoadingExtra || state.isLoadingCompras) View.VISIBLE else View.GONE
        // While extra data is loading, the summary and product list keep their previous content.
        if (state.isLoadingExtra) return

        layoutSummary.visibility = View.VISIBLE
        tvTotalReceber.text = Util.formataValorMonetario(state.totalReceber)

        val colorRed   = ContextCompat.getColor(this, R.color.color_ctr_vencida)
        val colorGreen = ContextCompat.getColor(this, R.color.color_produto_destaque)
        tvTotalVencido.text = Util.formataValorMonetario(state.totalVencido)
        // Totals of 0.01 or less, for example 0.004, show green. Anything above, for example 0.02,
        // shows red.
        tvTotalVencido.setTextColor(if (state.totalVencido > 0.01) colorRed else colorGreen)

        // For example, maxDiasAtraso 5 shows the days text formatted with 5 in red. Zero or less
        // shows em dia in green.
        if (state.maxDiasAtraso > 0) {
            tvDiasAtraso.text = getString(R.string.cliente_detail_dias_fmt, state.maxDiasAtraso)
            tvDiasAtraso.setTextColor(colorRed)
        } else {
            tvDiasAtraso.text = getString(R.string.cliente_detail_em_dia)
            tvDiasAtraso.setTextColor(colorGreen)
        }

        populateProdutos(state.topProdutos)
    }

    /**
     * Rebuilds the list from scratch on every emission. An empty list shows only the no-purchases
     * view.
     */
    private fun populateProdutos(produtos: List<HistoList>) {
        layoutProdutos.removeAllViews()
        if (produtos.isEmpty()) { tvSemCompras.visibility = View.VISIBLE; return }
        tvSemCompras.visibility = View.GONE

        produtos.forEach { item ->
            val view = layoutInflater.inflate(R.layout.item_histo_produto, layoutProdutos, false)
            view.findViewById<TextView>(R.id.tv_prod_nome).text = item.descricao ?: "—"
            val qtd      = formatQtd(item.qtdade)
            val unidade  = item.unidade ?: ""
            val valFmt   = Util.formataValorMonetario(item.valor)
            view.findViewById<TextView>(R.id.tv_prod_detalhe).text =
                getString(R.string.cliente_detail_prod_detalhe, qtd, unidade, valFmt)
            view.findViewById<TextView>(R.id.tv_prod_data).text =
                item.data?.let { Util.formatDate(it) } ?: ""

            // Each row except the last is followed by a divider one pixel high.
            if (item != produtos.last()) {
                val divider = View(this).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(ContextCompat.getColor(this@ClienteDetailActivity, R.color.color_on_surface_40))
                }
                layoutProdutos.addView(view)
                layoutProdutos.addView(divider)
            } else {
                layoutProdutos.addView(view)
            }
        }
    }

    private fun abrirWhatsApp(ddd: String, tel: String) {
        // The 55 prefix is always added, then every non-digit is stripped. For example, "11" and
        // "5555-0000" give "551155550000", and an empty ddd gives "55" followed by the phone
        // digits.
        val num = "55$ddd$tel".replace(Regex("[^0-9]"), "")
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=$num")))
    }

    /**
     * Whole values print without decimals: 3.0 gives "3". Others use two decimals in the default
     * locale, so 2.5 gives "2.50", or "2,50" under a comma-decimal locale. Infinity and NaN take
     * the formatted branch.
     */
    private fun formatQtd(qtd: Double): String =
        if (qtd == kotlin.math.floor(qtd) && !qtd.isInfinite()) qtd.toInt().toString()
        else String.format("%.2f", qtd)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow simply finishes, which also plays the transition from finish below.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every finish, including the one in onCreate when no Cliente was passed, plays the right-push
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }
}
