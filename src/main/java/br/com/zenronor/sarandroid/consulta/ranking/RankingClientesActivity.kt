/*
 * Shows a ranking of clients for a chosen period, with a view model whose state flow drives every
 * visible change. onCreate wires the views, the two chip groups and the search box to the view
 * model, then collects state while the screen is at least STARTED and asks for the first load.
 * Period chips reload data with a new day count, while order chips and typed text only pass a sort
 * or filter to the view model. Each emitted state sets the progress bar, summary, partial-history
 * notice and list, and tapping a row opens the detail screen for that client and period.
 */
package br.com.zenronor.sarandroid.consulta.ranking

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.Util
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

class RankingClientesActivity : AppCompatActivity() {

    private lateinit var viewModel: RankingClientesViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvResumo: TextView
    private lateinit var tvAviso: TextView

    // Período escolhido nos chips; recarrega os dados quando o usuário muda.
    private var diasSelecionado = 31

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the session is expired, onCreate returns before any view is bound, so no state
        // collection or load starts for this instance.
        if (Sessao.expirada(this)) return

        // FLAG_SECURE blocks screenshots and keeps the window content out of non-secure displays
        // such as the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_ranking_clientes)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.recycler_ranking)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
        tvResumo = findViewById(R.id.tv_resumo)
        tvAviso = findViewById(R.id.tv_aviso_historico)
        recyclerView.layoutManager = LinearLayoutManager(this)

        viewModel = ViewModelProvider(this)[RankingClientesViewModel::class.java]

        setupPeriodo()
        setupOrdem()

        // Filtro de cliente pelo texto digitado.
        findViewById<TextView>(R.id.et_busca).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel.setBusca(s?.toString().orEmpty())
            }
        })

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts when it comes
            // back, so updateUI never touches views of a stopped screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state -> updateUI(state) }
            }
        }

        // The first load uses the default of 31 days, matching the chip checked in setupPeriodo.
        viewModel.load(diasSelecionado)
    }

    private fun setupPeriodo() {
        val chips = findViewById<ChipGroup>(R.id.chip_group_periodo)
        // The chip is checked before the listener is attached, so this initial selection does not
        // trigger a second load.
        chips.check(RankingUi.chipDosDias(diasSelecionado))
        chips.setOnCheckedStateChangeListener { _, ids ->
            val id = ids.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val dias = RankingUi.diasDoChip(id)
            // Re-selecting the period already shown skips a reload.
            if (dias != diasSelecionado) {
                diasSelecionado = dias
                viewModel.load(dias)
            }
        }
    }

    private fun setupOrdem() {
        val chips = findViewById<ChipGroup>(R.id.chip_group_ordem)
        chips.check(R.id.chip_ordem_valor)
        chips.setOnCheckedStateChangeListener { _, ids ->
            val sort = when (ids.firstOrNull()) {
                R.id.chip_ordem_pedidos    -> RankingClientesSort.PEDIDOS
                R.id.chip_ordem_ticket     -> RankingClientesSort.TICKET
                R.id.chip_ordem_sem_comprar -> RankingClientesSort.SEM_COMPRAR
                else -> RankingClientesSort.VALOR
            }
            viewModel.setSort(sort)
            // A ordem muda toda a lista: volta pro topo.
            recyclerView.scrollToPosition(0)
        }
    }

    private fun updateUI(state: RankingClientesState) {
        progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        // While loading, only the list and empty text are hidden; summary, notice and any error
        // keep what the last finished state set.
        if (state.isLoading) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.GONE
            return
        }

        // The error does not stop rendering, so a Snackbar can appear over a filled list; it is
        // shown again for every later state that still carries an error.
        state.error?.let { Snackbar.make(recyclerView, it, Snackbar.LENGTH_LONG).show() }

        tvResumo.text = getString(
            R.string.rc_resumo,
            Util.formataValorMonetario(state.totalGeral),
            state.qtdClientes
        )

        if (state.historicoParcial) {
            tvAviso.text = getString(
                R.string.rc_historico_parcial,
                RankingUi.data(state.historicoDesde)
            )
            tvAviso.visibility = View.VISIBLE
        } else {
            tvAviso.visibility = View.GONE
        }

        if (state.items.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            // Each non-empty state builds a new adapter, replacing the previous one and its row
            // list.
            recyclerView.adapter = RankingClientesAdapter(state.items) { item -> abrirDetalhe(item) }
        }
    }

    private fun abrirDetalhe(item: RankingClienteItem) {
        startActivity(
            Intent(this, RankingClienteDetalheActivity::class.java)
                .putExtra("extra_id_cliente", item.row.idCliente)
                .putExtra("extra_dias", diasSelecionado)
        )
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes the screen rather than navigating, so the exit animation set in finish
        // applies.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        super.finish()
        // Overriding finish gives every close path that calls it the slide-right animation,
        // mirroring the slide-left used when opening the detail screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }
}
