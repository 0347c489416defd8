/*
 * Shows a searchable product list whose rows come from the view model's state flow, filtered by
 * search text, a pauta choice and a sort order. Every filter change goes through triggerSearch,
 * which saves the pauta and order indexes to shared preferences and asks the view model to search;
 * each emitted state is then drawn by updateUI. A catalog mode, toggled from the menu, switches
 * the adapter to multi-selection, shows a selection bar and a generate button, and passes the
 * chosen products to a configuration bottom sheet. Outside that mode, tapping a row opens the
 * product details screen.
 */
package br.com.zenronor.sarandroid.produto

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Preferencia
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.vo.Pauta
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class BrowseProdutoActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: View
    private lateinit var tvEmpty: View
    private lateinit var etBusca: TextInputEditText
    private lateinit var spPauta: MaterialAutoCompleteTextView
    private lateinit var spOrdem: MaterialAutoCompleteTextView

    // Catalog mode UI
    private lateinit var layoutSelectionBar: View
    private lateinit var tvSelectionCount: TextView
    private lateinit var btnSelectAll: MaterialButton
    private lateinit var btnClearSelection: MaterialButton
    private lateinit var fabGerar: ExtendedFloatingActionButton

    /**
     * True between enterCatalogMode and exitCatalogMode; back, home and the menu item all check it
     * so they leave the mode before leaving the screen.
     */
    private var catalogMode = false
    /**
     * Stays null until onCreateOptionsMenu runs, so the enter and exit methods touch it only
     * through safe calls.
     */
    private var catalogMenuItem: MenuItem? = null

    private lateinit var adapter: ProdutoBrowserAdapter
    /**
     * Pauta found at selectedPautaIndex in the last drawn state; it is null when the trailing
     * "none" option is picked, so no PAUTA extra is sent then.
     */
    private var currentPauta: Pauta? = null

    /**
     * Main-thread handler that debounces search-field edits, so typing does not start a search on
     * every character.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private val searchRunnable = Runnable { triggerSearch() }
    /**
     * Positions in the dropdowns; for pautas, the index equal to the number of pautas means the
     * extra "none" entry added in updateUI.
     */
    private var selectedPautaIndex = 0
    private var selectedOrdemIndex = 0

    lateinit var viewModel: ProdutoBrowserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before the layout is set, so nothing below runs and none of the lateinit views
        // are assigned.
        if (Sessao.expirada(this)) return
        // FLAG_SECURE blocks screenshots and display on non-secure screens for this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_browse_produto_novo)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Outside catalog mode the callback disables itself and dispatches back again, so
                // the default back handling runs and the screen closes.
                if (catalogMode) exitCatalogMode()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        recyclerView = findViewById(R.id.recycler_produtos)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
        etBusca = findViewById(R.id.et_busca)
        spPauta = findViewById(R.id.sp_pauta)
        spOrdem = findViewById(R.id.sp_ordem)

        layoutSelectionBar = findViewById(R.id.layout_selection_bar)
        tvSelectionCount = findViewById(R.id.tv_selection_count)
        btnSelectAll = findViewById(R.id.btn_select_all)
        btnClearSelection = findViewById(R.id.btn_clear_selection)
        fabGerar = findViewById(R.id.fab_gerar_catalogo)

        // The lambda refers to adapter inside its own initializer; this works because it only runs
        // on a later tap, after the assignment.
        adapter = ProdutoBrowserAdapter(emptyList()) { produto ->
            if (adapter.selectionMode) {
                adapter.toggleSelection(produto)
                updateSelectionBar()
            } else {
                val intent = Intent(this, DetalhesProdutoActivity::class.java)
                    .putExtra("PRODUTO", produto)
                currentPauta?.let { intent.putExtra("PAUTA", it) }
                startActivity(intent)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        btnSelectAll.setOnClickListener { adapter.selectAll(); updateSelectionBar() }
        btnClearSelection.setOnClickListener { adapter.clearSelection(); updateSelectionBar() }
        fabGerar.setOnClickListener { openCatalogConfig() }

        // Restaurar preferências
        val prefs = getSharedPreferences("sar_preferences", MODE_PRIVATE)
        // Both saved indexes are loaded before the view model's first load, so it starts with the
        // user's last filters.
        val ordemSalva = prefs.getInt("browseProdutoOrdem", 0)
        val pautaSalva = prefs.getInt(Preferencia.BROWSE_PRODUTO_ULTIMA_PAUTA, 0)
        selectedOrdemIndex = ordemSalva
        selectedPautaIndex = pautaSalva

        val ordensDisplay = resources.getStringArray(R.array.ordem_filtro_produto)
        spOrdem.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, ordensDisplay))
        // The saved text is shown only when the index is within the array, so an out-of-range
        // saved value leaves the field blank.
        if (ordemSalva < ordensDisplay.size) spOrdem.setText(ordensDisplay[ordemSalva], false)

        spOrdem.setOnItemClickListener { _, _, position, _ ->
            selectedOrdemIndex = position
            triggerSearch()
        }

        etBusca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchHandler.removeCallbacks(searchRunnable)
                // Each edit cancels the pending search and schedules a new one, so the search runs
                // 300 ms after the last keystroke.
                searchHandler.postDelayed(searchRunnable, 300)
            }
        })

        viewModel = ViewModelProvider(this).get(ProdutoBrowserViewModel::class.java)
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on return, so no
            // UI updates happen while it is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state -> updateUI(state) }
            }
        }

        viewModel.initLoad(pautaSalva, ordemSalva)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_catalogo_produto, menu)
        catalogMenuItem = menu.findItem(R.id.action_catalogo)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_catalogo -> {
                if (catalogMode) exitCatalogMode() else enterCatalogMode()
                true
            }
            android.R.id.home -> {
                if (catalogMode) exitCatalogMode() else finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun enterCatalogMode() {
        catalogMode = true
        supportActionBar?.title = getString(R.string.catalog_mode)
        // The menu item becomes a cancel action while the mode is on; exitCatalogMode restores its
        // icon and title.
        catalogMenuItem?.setIcon(R.drawable.ic_clear)
        catalogMenuItem?.title = getString(R.string.catalog_cancelar)
        adapter.enterSelectionMode()
        layoutSelectionBar.visibility = View.VISIBLE
        fabGerar.visibility = View.VISIBLE
        // The larger bottom padding leaves room for the generate button so it does not cover the
        // last rows; exit sets it back to 16 dp.
        recyclerView.setPadding(0, recyclerView.paddingTop, 0, dpToPx(88))
        updateSelectionBar()
    }

    private fun exitCatalogMode() {
        catalogMode = false
        supportActionBar?.title = getString(R.string.drawer_produtos)
        catalogMenuItem?.setIcon(R.drawable.ic_catalogo)
        catalogMenuItem?.title = getString(R.string.catalog_mode)
        adapter.exitSelectionMode()
        layoutSelectionBar.visibility = View.GONE
        fabGerar.visibility = View.GONE
        recyclerView.setPadding(0, recyclerView.paddingTop, 0, dpToPx(16))
    }

    private fun updateSelectionBar() {
        val count = adapter.getSelectedCount()
        tvSelectionCount.text = getString(R.string.catalog_selected_count, count)
    }

    private fun openCatalogConfig() {
        // The selection and pauta index are stored on the view model, while the sheet receives
        // only the pauta list and the index.
        viewModel.pendingCatalogProdutos = adapter.getSelectedProducts()
        viewModel.pendingCatalogPautaIndex = selectedPautaIndex
        val pautas = viewModel.state.value.pautas
        CatalogConfigBottomSheet.newInstance(ArrayList(pautas), selectedPautaIndex)
            .show(supportFragmentManager, "CatalogConfig")
    }

    fun updateUI(state: ProdutoBrowserState) {
        // Pautas
        if (state.pautas.isNotEmpty() && spPauta.adapter == null) {
            val pautaSalva = getSharedPreferences("sar_preferences", MODE_PRIVATE)
                .getInt(Preferencia.BROWSE_PRODUTO_ULTIMA_PAUTA, 0)
            val options = state.pautas.map { "${it.numero} - ${it.descricao}" }.toMutableList()
            // The "none" option goes last, so with 3 pautas the options are indexes 0 to 3 and
            // index 3 means no pauta.
            options.add(getString(R.string.browse_produto_pauta_nenhuma))
            spPauta.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, options))
            // A saved index past the end is clamped: with 3 pautas, a saved 7 becomes 3, the
            // "none" entry.
            selectedPautaIndex = pautaSalva.coerceIn(0, options.size - 1)
            spPauta.setText(options[selectedPautaIndex], false)
            spPauta.setOnItemClickListener { _, _, position, _ ->
                selectedPautaIndex = position
                triggerSearch()
            }
        }

        progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE

        // While loading, the list and the empty view are hidden and the method returns early, so
        // errors and results are handled only on a later non-loading state.
        if (state.isLoading) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.GONE
            return
        }

        state.error?.let {
            Snackbar.make(recyclerView, it, Snackbar.LENGTH_LONG).show()
            // The error is cleared in the view model after it is shown.
            viewModel.clearError()
        }

        // getOrNull returns null for the "none" index, because that index is one past the last
        // pauta.
        currentPauta = state.pautas.getOrNull(selectedPautaIndex)

        // On an empty result the adapter is not updated; its previous items stay in it but the
        // list is hidden.
        if (state.produtos.isEmpty()) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
        } else {
            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.updateItems(state.produtos)
            // After new items arrive, the selected-count text is refreshed.
            if (catalogMode) updateSelectionBar()
        }
    }

    private fun triggerSearch() {
        // Preferences are written with apply, which does not wait for the disk write, before the
        // search starts.
        getSharedPreferences("sar_preferences", MODE_PRIVATE)
            .edit()
            .putInt("browseProdutoOrdem", selectedOrdemIndex)
            .putInt(Preferencia.BROWSE_PRODUTO_ULTIMA_PAUTA, selectedPautaIndex)
            .apply()
        // An empty string is passed when the field has no text.
        viewModel.search(etBusca.text?.toString() ?: "", selectedPautaIndex, selectedOrdemIndex)
    }

    override fun finish() {
        super.finish()
        // A slide-right transition is applied to every finish, including the one called from the
        // home button.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }

    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()
}
