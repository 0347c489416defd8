/*
 * Shows a list of history items from HistoricoViewModel for one Cliente, or for all clients when
 * none is passed, with sort chips, period chips and a summary card. onCreate builds the toolbar
 * from the intent extra and wires sort changes to setSort and period changes to load. It then
 * renders each ViewModel state while the screen is started and makes the first load last. onResume
 * re-checks the sort chip from the stored state, and the companion builds the launching Intent.
 */
package br.com.zenronor.sarandroid.consulta.historico

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.consulta.ranking.RankingUi
import br.com.zenronor.sarandroid.consulta.ranking.setOnCheckedStateChangeListener
import br.com.zenronor.sarandroid.vo.Cliente
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

class HistoricoActivity : AppCompatActivity() {

    private lateinit var viewModel: HistoricoViewModel
    private lateinit var adapter: HistoricoAdapter
    private val currencyFmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the session check reports expiry, setup stops here, so no layout, listener or load
        // is set up.
        if (Sessao.expirada(this)) return
        setContentView(R.layout.activity_historico)

        val cliente = intent.getSerializableExtra("CLIENTE") as? Cliente

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarHistorico)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        // Blank names are skipped: with razao "" and fantasia "Loja X" the title is "Loja X", and
        // with both blank or no Cliente the global title is used.
        toolbar.title = cliente?.razao?.takeIf { it.isNotBlank() }
            ?: cliente?.fantasia?.takeIf { it.isNotBlank() }
            ?: getString(R.string.historico_title_global)

        // --- RecyclerView ---
        adapter = HistoricoAdapter()
        val recycler = findViewById<RecyclerView>(R.id.recyclerHistorico)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        recycler.setHasFixedSize(true)

        // --- Ordenação ---
        findViewById<ChipGroup>(R.id.chipGroupSortHistorico).setOnCheckedStateChangeListener { _, checkedIds ->
            val sort = when (checkedIds.firstOrNull()) {
                // Only the first checked id counts; the quantity chip, or no checked chip, maps to
                // QUANTIDADE.
                R.id.chipSortValor -> HistoricoSort.VALOR
                R.id.chipSortData  -> HistoricoSort.DATA
                R.id.chipSortNome  -> HistoricoSort.NOME
                else               -> HistoricoSort.QUANTIDADE
            }
            viewModel.setSort(sort)
        }

        // --- Período ---
        viewModel = ViewModelProvider(this)[HistoricoViewModel::class.java]
        // After recreation the ViewModel survives, so its current dias wins over the intent extra,
        // which defaults to 31 days.
        val diasInicial = if (savedInstanceState != null) viewModel.state.value.dias
                          else intent.getIntExtra(EXTRA_DIAS, 31)

        val chipGroup = findViewById<ChipGroup>(R.id.chip_group_periodo)
        // The initial chip is checked before the listener below is attached, so this selection
        // does not start a load; that happens once, at the end of onCreate.
        chipGroup.check(RankingUi.chipDosDias(diasInicial))
        toolbar.subtitle = subtituloPeriodo(chipGroup)
        chipGroup.setOnCheckedStateChangeListener { group, checkedIds ->
            checkedIds.firstOrNull()?.let { id ->
                val dias = RankingUi.diasDoChip(id)
                toolbar.subtitle = subtituloPeriodo(group)
                // Reloads only when the period really changes, so re-selecting the current dias
                // does not fetch again.
                if (dias != viewModel.state.value.dias)
                    viewModel.load(this, cliente, dias)
            }
        }

        // --- Estado ---
        val progress    = findViewById<LinearProgressIndicator>(R.id.progressHistorico)
        val tvVazio     = findViewById<TextView>(R.id.tvHistoricoVazio)
        val cardSummary = findViewById<View>(R.id.cardHistoricoSummary)
        val tvProdutos  = findViewById<TextView>(R.id.tvHistSummaryProdutos)
        val tvValorTotal = findViewById<TextView>(R.id.tvHistSummaryValor)

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED; it is cancelled on stop
            // and restarted, replaying the current state, on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                    state.error?.let { Snackbar.make(recycler, it, Snackbar.LENGTH_LONG).show() }
                    // While loading, only the progress bar changes; the list, empty text and
                    // summary keep their previous visibility until the result arrives.
                    if (!state.isLoading) {
                        if (state.items.isEmpty()) {
                            tvVazio.visibility = View.VISIBLE
                            recycler.visibility = View.GONE
                            cardSummary.visibility = View.GONE
                        } else {
                            tvVazio.visibility = View.GONE
                            recycler.visibility = View.VISIBLE
                            cardSummary.visibility = View.VISIBLE
                            // The plural form follows totalProdutos, so 1 and 3 pick different
                            // strings, with the count filled into the text.
                            tvProdutos.text = resources.getQuantityString(
                                R.plurals.historico_produtos_count, state.totalProdutos, state.totalProdutos)
                            // Formatted as Brazilian reais, e.g. 1234.5 becomes "R$ 1.234,50".
                            tvValorTotal.text = currencyFmt.format(state.totalValor)
                            adapter.submitList(state.items)
                        }
                    }
                }
            }
        }

        // Started after the collector is registered, so the loading and result states reach the
        // screen.
        viewModel.load(this, cliente, diasInicial)
    }

    override fun onResume() {
        super.onResume()
        // Restaura chip de ordenação
        val chipId = when (viewModel.state.value.sort) {
            HistoricoSort.VALOR      -> R.id.chipSortValor
            HistoricoSort.DATA       -> R.id.chipSortData
            HistoricoSort.NOME       -> R.id.chipSortNome
            HistoricoSort.QUANTIDADE -> R.id.chipSortQtd
        }
        findViewById<ChipGroup>(R.id.chipGroupSortHistorico)
            .findViewById<Chip>(chipId)?.isChecked = true
    }

    private fun subtituloPeriodo(group: ChipGroup): String {
        // With no checked chip the lookup finds no view, and the label falls back to an empty
        // string.
        val label = group.findViewById<Chip>(group.checkedChipId)?.text ?: ""
        return getString(R.string.historico_subtitle, label)
    }

    companion object {
        private const val EXTRA_DIAS = "historico_dias"

        @JvmStatic
        @JvmOverloads
        fun intent(context: Context, cliente: Cliente?, dias: Int = 31): Intent =
            Intent(context, HistoricoActivity::class.java).apply {
                cliente?.let { putExtra("CLIENTE", it) }
                putExtra(EXTRA_DIAS, dias)
            }
    }
}
