/*
 * Shows which customers bought one product in a chosen period, with a summary line and a list.
 * onCreate reads the product id, name, unit and day count from the Intent, binds the views, checks
 * the matching period chip, starts collecting the view model's state and then asks it to load.
 * Each emitted state goes through updateUI, which switches between the progress bar, the empty
 * message and the list and refills the summary. Picking another chip reloads with the new day
 * count. If Sessao.expirada reports true, onCreate stops before any layout, binding or loading.
 */
package br.com.zenronor.sarandroid.pedido

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.consulta.ranking.setOnCheckedStateChangeListener
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.uimodels.ClientesPorProdutoAdapter
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import kotlin.math.floor

/**
 * Exibe quais clientes compraram um determinado produto no período selecionado.
 */
class ClientesPorProdutoActivity : AppCompatActivity() {

    /**
     * Keys callers use to fill the Intent; a day count other than 31, 90, 180 or 365 is still
     * passed to load, while the one-month chip is shown as checked.
     */
    companion object {
        const val EXTRA_ID_ERP_PRODUTO = "extra_id_erp_produto"
        const val EXTRA_NOME_PRODUTO   = "extra_nome_produto"
        const val EXTRA_UNIDADE        = "extra_unidade"
        const val EXTRA_DIAS           = "extra_dias"
    }

    private var idErpProduto = 0
    private var nomeProduto  = ""
    private var unidade: String? = null
    /**
     * Holds the period currently loaded, so tapping the chip of the same period again triggers no
     * reload.
     */
    private var diasSelecionado = 31

    private lateinit var viewModel: ClientesPorProdutoViewModel

    private lateinit var recyclerView:    RecyclerView
    private lateinit var progressBar:     ProgressBar
    private lateinit var tvEmpty:         TextView
    private lateinit var tvProdutoNome:   TextView
    private lateinit var tvResumo:        TextView
    private lateinit var chipGroup:       ChipGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Sessao.expirada(this)) return
        // FLAG_SECURE blocks screenshots and shows the window blank in the recent apps list.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_clientes_por_produto)

        idErpProduto    = intent.getIntExtra(EXTRA_ID_ERP_PRODUTO, 0)
        nomeProduto     = intent.getStringExtra(EXTRA_NOME_PRODUTO) ?: ""
        unidade         = intent.getStringExtra(EXTRA_UNIDADE)
        diasSelecionado = intent.getIntExtra(EXTRA_DIAS, 31)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView  = findViewById(R.id.recycler_clientes)
        progressBar   = findViewById(R.id.progress_bar)
        tvEmpty       = findViewById(R.id.tv_empty)
        tvProdutoNome = findViewById(R.id.tv_produto_nome)
        tvResumo      = findViewById(R.id.tv_resumo)
        chipGroup     = findViewById(R.id.chip_group_periodo)

        tvProdutoNome.text = nomeProduto
        recyclerView.layoutManager = LinearLayoutManager(this)

        setupChipGroup()

        // ViewModelProvider returns the same instance after a configuration change, so state
        // outlives rotation.
        viewModel = ViewModelProvider(this)[ClientesPorProdutoViewModel::class.java]

        // repeatOnLifecycle cancels collection when the activity stops and restarts it on start,
        // so updateUI only touches views while they are visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { updateUI(it) }
            }
        }

        // Runs after collection is set up and again on every recreation of the activity.
        viewModel.load(idErpProduto, diasSelecionado)
    }

    private fun setupChipGroup() {
        // Seleciona o chip correspondente ao período recebido via Intent
        val chipId = mapOf(
            31  to R.id.chip_1m,
            90  to R.id.chip_3m,
            180 to R.id.chip_6m,
            365 to R.id.chip_12m
        )[diasSelecionado] ?: R.id.chip_1m
        chipGroup.check(chipId)

        // An empty checkedIds leaves the previous period in place; switching from chip_1m to
        // chip_6m sets 180 and reloads once.
        chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            val dias = when (checkedIds.first()) {
                R.id.chip_1m  -> 31
                R.id.chip_3m  -> 90
                R.id.chip_6m  -> 180
                R.id.chip_12m -> 365
                else          -> 31
            }
            if (dias != diasSelecionado) {
                diasSelecionado = dias
                viewModel.load(idErpProduto, diasSelecionado)
            }
        }
    }

    /**
     * While loading, only the progress bar is visible and the summary keeps its previous text.
     */
    private fun updateUI(state: ClientesPorProdutoState) {
        progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE

        if (state.isLoading) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility      = View.GONE
            return
        }

        // An error is shown as a snackbar, but the summary and list below are still drawn from the
        // same state.
        if (state.error != null) {
            Snackbar.make(recyclerView, state.error, Snackbar.LENGTH_LONG).show()
        }

        tvResumo.text = getString(
            R.string.clientes_por_produto_resumo,
            state.totalClientes,
            formatQtd(state.totalQtd),
            Util.formataValorMonetario(state.totalValor)
        )

        if (state.rows.isEmpty()) {
            tvEmpty.text            = getString(R.string.clientes_por_produto_sem_dados)
            tvEmpty.visibility      = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            tvEmpty.visibility      = View.GONE
            recyclerView.visibility = View.VISIBLE
            // A new adapter is built for each non-empty state, with the unit passed along for the
            // quantity labels.
            recyclerView.adapter    = ClientesPorProdutoAdapter(state.rows, unidade)
        }
    }

    /**
     * Whole quantities print without decimals, so 12.0 gives "12"; others use one decimal in the
     * default locale, so 2.5 gives "2.5" or "2,5".
     */
    private fun formatQtd(qtd: Double): String =
        if (qtd == floor(qtd)) qtd.toLong().toString()
        else "%.1f".format(qtd)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Plays the slide-out animation on every close, including the Up button path.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }
}
