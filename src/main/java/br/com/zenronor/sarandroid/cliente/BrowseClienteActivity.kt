/*
 * Lists clientes filtered by free text, estado and ordem, and either opens a cliente's detail
 * screen or returns the chosen cliente to the caller, depending on the shared consulta flag.
 * onCreate wires the views, restores the spinner positions from shared preferences and attaches
 * text and spinner listeners that all lead to triggerSearch. triggerSearch saves the spinner
 * positions and hands the parameters to ClienteBrowserViewModel.search. Results come back through
 * the view model's state, which is collected while the activity is at least STARTED and drawn by
 * updateUI.
 */
package br.com.zenronor.sarandroid.cliente

import android.app.Activity
import android.content.Context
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.database.SarConfigBD
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.SarConfig

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText


import kotlinx.coroutines.launch

class BrowseClienteActivity : AppCompatActivity() {

    private lateinit var viewModel: ClienteBrowserViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: View
    private lateinit var tvEmpty: View
    private lateinit var etBusca: TextInputEditText
    private lateinit var spEstado: Spinner
    private lateinit var spOrdem: Spinner

    /**
     * Bound to the main looper, so the debounced search runs on the UI thread, where triggerSearch
     * reads the views.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending debounced search so the next text change can cancel it before posting a
     * new one.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Gates the spinner listener so it only searches after onCreate has set up the view model.
     */
    private var isInitialized = false

    companion object {
        private const val PREF_ESTADO = "browseClienteEstadoNovo"
        /**
         * Static and JvmField, so callers set it before starting this screen. Every instance
         * shares it and nothing here resets it. When true, a click opens the detail screen and the
         * add menu is shown. When false, a click returns the cliente as a result.
         */
        @JvmField
        var consulta = true
    }

    /** Handles item click: in consulta mode opens detail, in selection mode returns cliente */
    private fun handleItemClick(cliente: Cliente) {
        if (consulta) {
            val intent = Intent(this, br.com.zenronor.sarandroid.cliente.ClienteDetailActivity::class.java)
            intent.putExtra("CLIENTE", cliente)
            startActivity(intent)
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        } else {
            // Selection mode sends the cliente under the "RETURN" extra with RESULT_OK. finish
            // then also plays the right-slide animation from the override below.
            val r = Intent().putExtra("RETURN", cliente)
            setResult(Activity.RESULT_OK, r)
            finish()
        }
    }

    /** Opens the cliente detail screen */
    private fun handleVerCadastro(cliente: Cliente) {
        val intent = Intent(this, br.com.zenronor.sarandroid.cliente.ClienteDetailActivity::class.java)
        intent.putExtra("CLIENTE", cliente)
        startActivity(intent)
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
    }

    /** Handles long click: if local (idErp=0), show delete confirmation dialog */
    private fun handleItemLongClick(cliente: Cliente) {
        if (cliente.getIdErp() != 0) return
        AlertDialog.Builder(this)
            .setTitle(R.string.browse_cliente_dialog_excluir_titulo)
            .setMessage(getString(R.string.browse_cliente_dialog_excluir_msg, cliente.getRazao()))
            .setNegativeButton(R.string.cancelar, null)
            .setPositiveButton(R.string.excluir) { _, _ ->
                viewModel.deleteCliente(this, cliente) { sucesso, mensagem ->
                    if (sucesso) {
                        // On success the list is refreshed by running the search again, not by
                        // removing the row locally.
                        triggerSearch()
                    } else {
                        Snackbar.make(recyclerView, mensagem, Snackbar.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An expired session leaves before setContentView, so the views, listeners and view model
        // are never set up for this instance.
        if (Sessao.expirada(this)) return

        // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_browse_cliente_novo)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.recycler_clientes)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
        etBusca = findViewById(R.id.et_busca)
        spEstado = findViewById(R.id.sp_estado)
        spOrdem = findViewById(R.id.sp_ordem)

        // Setup RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Setup filter spinners
        val estadoAdapter = ArrayAdapter.createFromResource(
            this, R.array.estados, R.layout.spinner_model_generic
        )
        estadoAdapter.setDropDownViewResource(R.layout.simple_list_item_generic)
        spEstado.adapter = estadoAdapter

        val ordemAdapter = ArrayAdapter.createFromResource(
            this, R.array.ordem_filtro_cliente, R.layout.spinner_model_generic
        )
        ordemAdapter.setDropDownViewResource(R.layout.simple_list_item_generic)
        spOrdem.adapter = ordemAdapter

        // Restore saved preferences
        val prefs = getSharedPreferences("sar_preferences", Context.MODE_PRIVATE)
        // The saved indices are positions in the estados and ordem_filtro_cliente arrays. When
        // nothing is stored yet, the defaults are 28 and 1.
        spEstado.setSelection(prefs.getInt(PREF_ESTADO, 28))
        spOrdem.setSelection(prefs.getInt("browseClienteOrdem", 1))

        // Text search with debounce
        etBusca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each change cancels the pending search and schedules a new one. Typing three
                // characters within 300 ms of each other gives one search, 300 ms after the last
                // character.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { triggerSearch() }
                searchHandler.postDelayed(searchRunnable!!, 300)
            }
        })

        // Spinner selection listeners
        val spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The same listener serves both spinners, so a change to either one runs a full
                // search with the current text.
                if (isInitialized) triggerSearch()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spEstado.onItemSelectedListener = spinnerListener
        spOrdem.onItemSelectedListener = spinnerListener

        // Setup ViewModel
        viewModel = ViewModelProvider(this)[ClienteBrowserViewModel::class.java]

        // repeatOnLifecycle stops collecting when the activity drops below STARTED and starts
        // again when it returns, so the UI is never updated while stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state -> updateUI(state) }
            }
        }

        // Set before the first search so that later spinner selections trigger searches.
        isInitialized = true

        // Initial search
        triggerSearch()
    }

    private fun updateUI(state: ClienteBrowserState) {
        // Progress
        progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE

        // Hide RecyclerView during loading
        if (state.isLoading) {
            // While loading, both the list and the empty message are hidden. Returning here also
            // postpones any error until a non-loading state arrives.
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.GONE
            return
        }

        // Error via Snackbar
        state.error?.let { error ->
            Snackbar.make(recyclerView, error, Snackbar.LENGTH_LONG).show()
            // Clearing the error after showing it keeps the same message from appearing again on a
            // later state or after collection restarts.
            viewModel.clearError()
        }

        // Empty state
        if (state.clientes.isEmpty()) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            return
        }

        // Show clientes
        tvEmpty.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        // A new adapter is built for every loaded state instead of updating the existing one. The
        // three callbacks send clicks back to this activity's handlers.
        val adapter = ClienteBrowserAdapter(
            items = state.clientes,
            onItemClick = { cliente -> handleItemClick(cliente) },
            onItemLongClick = { cliente -> handleItemLongClick(cliente) },
            onVerCadastro = { cliente -> handleVerCadastro(cliente) }
        )
        recyclerView.adapter = adapter
    }

    private fun triggerSearch() {
        // Save spinner preferences
        val prefs = getSharedPreferences("sar_preferences", Context.MODE_PRIVATE)
        // The spinner positions are saved on every search, not only on exit, so the next launch
        // restores the last filters used.
        val estadoIndex = spEstado.selectedItemPosition
        val ordemIndex = spOrdem.selectedItemPosition
        prefs.edit()
            .putInt(PREF_ESTADO, estadoIndex)
            .putInt("browseClienteOrdem", ordemIndex)
            .apply()

        // Build search parameters
        val textoRaw = etBusca.text?.toString() ?: ""
        val estado = spEstado.selectedItem?.toString() ?: "Todos"
        val orderBy = ordemIndex

        viewModel.search(textoRaw, estado, orderBy)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only consulta mode inflates the add menu. In selection mode the bar offers just the Up
        // arrow.
        if (consulta) {
            menuInflater.inflate(R.menu.menu_generic, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.menu_generic -> {
                openNovoCliente()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openNovoCliente() {
        // Any exception while reading the config is treated as no config. The block check is then
        // skipped and the new-cliente screen opens.
        val config: SarConfig? = try { SarConfigBD().select(applicationContext) } catch (e: Exception) { null }
        if (config?.isBloqNovoCliente() == true) {
            Toast.makeText(this, R.string.msg_bloq_novo_cliente, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, NovoClienteActivity::class.java))
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
    }

    /**
     * Every exit, whether Up, a returned selection or back, slides out to the right, mirroring the
     * left-slide used when screens open.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out)
    }
}
