/*
 * Shows a product ranking for an optional client over a chosen period, drawn from the
 * RankingProdutosState values that RankingProdutosViewModel emits. onCreate sets up the toolbar,
 * views and period chips, collects the view model's state while the activity is at least STARTED,
 * then requests the first load for 31 days. Picking a different chip reloads with the new day
 * count, and each state redraws the screen. Tapping an item opens the clients for that product
 * when no client was passed, or loads the product on IO and opens its details when one was.
 */
package br.com.zenronor.sarandroid.pedido

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.consulta.ranking.setOnCheckedStateChangeListener
import br.com.zenronor.sarandroid.database.ProdutoDB
import br.com.zenronor.sarandroid.produto.DetalhesProdutoActivity
import br.com.zenronor.sarandroid.uimodels.RankingProdutosAdapter
import br.com.zenronor.sarandroid.uimodels.vo.HistoList
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.Produto
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RankingProdutosActivity : AppCompatActivity() {

    lateinit var viewModel: RankingProdutosViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var chipGroup: ChipGroup

    private var cliente: Cliente? = null
    /**
     * Day window for the ranking; 31 matches chip_1m, which setupChipGroup checks by default, and
     * the same value is sent to ClientesPorProdutoActivity.
     */
    private var diasSelecionado: Int = 31

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here skips setContentView, so no view or view model is initialised and no load
        // starts.
        if (Sessao.expirada(this)) return

        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_ranking_produtos)

        @Suppress("DEPRECATION")
        cliente = intent.getSerializableExtra("CLIENTE") as? Cliente

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            subtitle = cliente?.getFantasia()
        }

        recyclerView = findViewById(R.id.recycler_ranking)
        progressBar  = findViewById(R.id.progress_bar)
        tvEmpty      = findViewById(R.id.tv_empty)
        chipGroup    = findViewById(R.id.chip_group_periodo)

        recyclerView.layoutManager = LinearLayoutManager(this)

        setupChipGroup()

        viewModel = ViewModelProvider(this).get(RankingProdutosViewModel::class.java)

        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts when it starts again,
            // so updateUI only touches views while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state -> updateUI(state) }
            }
        }

        viewModel.load(cliente, diasSelecionado)
    }

    private fun setupChipGroup() {
        // The default chip is checked before the listener is attached, so it triggers no load;
        // onCreate makes the first call itself.
        chipGroup.check(R.id.chip_1m)
        chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            if (checkedIds.isEmpty()) return@setOnCheckedStateChangeListener
            // For example, chip_6m gives 180; chip_1m or any other id falls through to 31.
            val novoDias = when (checkedIds.first()) {
                R.id.chip_3m  -> 90
                R.id.chip_6m  -> 180
                R.id.chip_12m -> 365
                else          -> 31
            }
            // Re-selecting the current period does not reload.
            if (novoDias != diasSelecionado) {
                diasSelecionado = novoDias
                viewModel.load(cliente, diasSelecionado)
            }
        }
    }

    fun updateUI(state: RankingProdutosState) {
        // Loading takes precedence over an error, and an error over an empty list; an error shows
        // a Snackbar and the same empty text.
        progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        if (state.isLoading) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.GONE
            return
        }

        if (state.error != null) {
            Snackbar.make(recyclerView, state.error, Snackbar.LENGTH_LONG).show()
            tvEmpty.setText(R.string.ranking_sem_dados)
            tvEmpty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            return
        }

        if (state.items.isEmpty()) {
            tvEmpty.setText(R.string.ranking_sem_dados)
            tvEmpty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            return
        }

        tvEmpty.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        // A new adapter is built for each non-empty state, replacing the previous list.
        recyclerView.adapter = RankingProdutosAdapter(state.items) { item ->
            onItemClick(item)
        }
    }

    private fun onItemClick(item: HistoList) {
        if (cliente == null) {
            abrirClientesPorProduto(item)
        } else {
            abrirDetalhesProduto(item.getIdProd())
        }
    }

    private fun abrirClientesPorProduto(item: HistoList) {
        startActivity(
            Intent(this, ClientesPorProdutoActivity::class.java)
                .putExtra("extra_id_erp_produto", item.getIdProd())
                .putExtra("extra_nome_produto", item.getDescricao() ?: "")
                .putExtra("extra_unidade", item.getUnidade() ?: "")
                .putExtra("extra_dias", diasSelecionado)
        )
    }

    private fun abrirDetalhesProduto(idProd: Int) {
        // The database query runs off the main thread; the product id and company id are placed
        // directly into the filter text.
        lifecycleScope.launch(Dispatchers.IO) {
            var produto: Produto? = null
            try {
                produto = ProdutoDB().select(
                    applicationContext,
                    "A.id_erp = $idProd AND A.id_empresa = ${Global.getEmpresa().id}",
                    null, null
                )
            } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                produto?.let {
                    startActivity(
                        Intent(this@RankingProdutosActivity, DetalhesProdutoActivity::class.java)
                            .putExtra("PRODUTO", it)
                    )
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        super.finish()
        // The slide animation runs on every finish, including the one from the up button.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }
}
