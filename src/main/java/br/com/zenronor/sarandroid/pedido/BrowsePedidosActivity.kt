/*
 * Shows a filterable, paged list of orders backed by BrowsePedidosViewModel and turns the view
 * model's state and one-shot events into UI changes. Filter widgets (client picker, status chips,
 * date-range chip, order chip) each copy the current filter from viewModel.state, change one part,
 * and hand it back through applyFilter. Four collectors started in observeState render the list,
 * open the editor, build the order PDF and confirm deletions, and only while the activity is at
 * least STARTED. A new order is created by picking a client first, storing a fresh Pedido in
 * Global.pedido, then starting UpdatePedidoActivity.
 */
package br.com.zenronor.sarandroid.pedido

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.PedidoPdfGenerator
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.cliente.BrowseClienteActivity
import br.com.zenronor.sarandroid.consulta.ranking.setOnCheckedStateChangeListener
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.Pedido
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class BrowsePedidosActivity : AppCompatActivity() {

    internal lateinit var viewModel: BrowsePedidosViewModel

    // ── Views ──────────────────────────────────────────────────────────────────
    private lateinit var tilCliente: TextInputLayout
    private lateinit var etCliente: TextInputEditText
    private lateinit var chipGroupStatus: ChipGroup
    private lateinit var chipPeriodo: Chip
    private lateinit var chipOrdem: Chip
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var progressBar: View
    internal lateinit var tvEmpty: View
    private lateinit var fabNovoPedido: ExtendedFloatingActionButton

    // ── RecyclerView ───────────────────────────────────────────────────────────
    internal lateinit var adapter: PedidoAdapter

    // ── Date helpers ───────────────────────────────────────────────────────────
    private val displayDateFmt = DateTimeFormat.forPattern("dd/MM/yyyy")
    /**
     * Stays false until every filter listener is installed in onCreate, so the status and order
     * chip callbacks ignore any change fired during setup; it is only ever set to true.
     */
    private var filterListenersActive = false

    // ── Launchers ──────────────────────────────────────────────────────────────
    private val clienteLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            (result.data?.getSerializableExtra("RETURN") as? Cliente)?.let { cliente ->
                etCliente.setText(cliente.razao)
                // The end icon acts as the clear button for the client filter, so it is shown only
                // while a client is selected.
                tilCliente.isEndIconVisible = true
                viewModel.applyFilter(viewModel.state.value.filter.copy(
                    clienteId = cliente.id,
                    clienteNome = cliente.razao,
                ))
            }
        }
    }

    /**
     * Runs after the client picker started by abrirNovoPedido; the chosen client becomes the owner
     * of a brand-new order placed in Global.pedido before the editor is opened.
     */
    private val novoPedidoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            (result.data?.getSerializableExtra("RETURN") as? Cliente)?.let { cliente ->
                try {
                    Global.pedido = Pedido(applicationContext)
                    Global.pedido!!.cliente = cliente
                    val intent = Intent(this, UpdatePedidoActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    // Any failure while building the order or starting the editor is reported
                    // through Util.sendError instead of crashing the activity.
                    Util.sendError(this, e)
                }
            }
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the session check returns true, none of the setup below runs and no layout is set.
        if (Sessao.expirada(this)) return
        // FLAG_SECURE keeps the screen out of screenshots and shows it blank in the recent-apps
        // view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_browse_pedidos)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tilCliente     = findViewById(R.id.til_cliente)
        etCliente      = findViewById(R.id.et_cliente)
        chipGroupStatus = findViewById(R.id.chip_group_status)
        chipPeriodo    = findViewById(R.id.chip_periodo)
        chipOrdem      = findViewById(R.id.chip_ordem)
        recyclerView   = findViewById(R.id.recycler_pedidos)
        progressBar    = findViewById(R.id.progress_bar)
        tvEmpty        = findViewById(R.id.tv_empty)
        fabNovoPedido  = findViewById(R.id.fab_novo_pedido)
        fabNovoPedido.setOnClickListener { abrirNovoPedido() }

        adapter = PedidoAdapter(
            onClick = { ped -> viewModel.openPedido(ped.id) },
            onLongClick = { ped -> showOpcoes(ped) },
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                // Requests the next page once the last visible row is within 8 of the end: with 40
                // rows loaded, reaching index 32 calls loadMore. It fires on every scroll callback
                // while that holds, so loadMore can be called many times in a row.
                if (lm.findLastVisibleItemPosition() >= adapter.itemCount - 8) {
                    viewModel.loadMore()
                }
                // Scrolling down collapses the FAB to its icon and scrolling up expands it again;
                // dy of 0 leaves it as is.
                if (dy > 0) fabNovoPedido.shrink() else if (dy < 0) fabNovoPedido.extend()
            }
        })

        viewModel = ViewModelProvider(this)[BrowsePedidosViewModel::class.java]
        setupClienteField()
        setupStatusChips()
        setupPeriodoChip()
        setupOrdemChip()
        // Set only after all setup calls so listener callbacks triggered by the initial
        // configuration are skipped.
        filterListenersActive = true
        observeState()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so returning from UpdatePedidoActivity or from a share shows
        // the current list.
        viewModel.load()
    }

    // ── Menu ───────────────────────────────────────────────────────────────────
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_browse_pedidos_actions, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_novo_pedido) { abrirNovoPedido(); return true }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar Up arrow through the back dispatcher so it behaves exactly like the
        // system back action.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    // ── Ações ──────────────────────────────────────────────────────────────────
    private fun abrirNovoPedido() {
        // Clears Global.pedido so no earlier order is left in place while the client picker is
        // open; the new order is created in novoPedidoLauncher.
        BrowseClienteActivity.consulta = false
        Global.pedido = null
        novoPedidoLauncher.launch(Intent(this, BrowseClienteActivity::class.java))
    }

    private fun showOpcoes(ped: PedidoList) {
        // Orders with a status below STATUS_ENVIADO get a delete option; the dialog's item indexes
        // depend on this, so the same test is repeated in the click handler below to map positions
        // back to actions.
        val items = if (ped.status < Pedido.STATUS_ENVIADO)
            arrayOf(
                getString(R.string.browse_pedidos_duplicar),
                getString(R.string.browse_pedidos_excluir),
                getString(R.string.browse_pedidos_compartilhar),
            )
        else
            arrayOf(
                getString(R.string.browse_pedidos_duplicar),
                getString(R.string.browse_pedidos_compartilhar),
            )
        // The title pads the number to six digits, so order 42 of client razao appears as "Nº
        // 000042 — razao"; a null razao leaves the text after the dash empty.
        MaterialAlertDialogBuilder(this)
            .setTitle(String.format("Nº %06d — %s", ped.numero, ped.razao ?: ""))
            .setItems(items) { _, which ->
                when {
                    // Here the three items are duplicate, delete, share; in the other branch share
                    // moves to index 1 because delete is absent.
                    ped.status < Pedido.STATUS_ENVIADO -> when (which) {
                        0 -> viewModel.duplicar(ped.id)
                        1 -> confirmarExcluir(ped)
                        2 -> viewModel.compartilhar(ped.id)
                    }
                    else -> when (which) {
                        0 -> viewModel.duplicar(ped.id)
                        1 -> viewModel.compartilhar(ped.id)
                    }
                }
            }
            .show()
    }

    /**
     * Deletion needs an explicit confirmation; the message repeats the zero-padded number and
     * client name so the user can check which order goes.
     */
    private fun confirmarExcluir(ped: PedidoList) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.browse_pedidos_excluir_title)
            .setMessage(getString(R.string.browse_pedidos_excluir_msg) +
                String.format("\n%06d\n%s", ped.numero, ped.razao ?: ""))
            .setNegativeButton(R.string.cancelar, null)
            .setPositiveButton(R.string.browse_pedidos_excluir) { _, _ ->
                viewModel.excluirById(ped.id)
            }
            .show()
    }

    // ── Filtros ────────────────────────────────────────────────────────────────
    private fun setupClienteField() {
        tilCliente.isEndIconVisible = false
        etCliente.setOnClickListener {
            BrowseClienteActivity.consulta = false
            clienteLauncher.launch(Intent(this, BrowseClienteActivity::class.java))
        }
        tilCliente.setEndIconOnClickListener {
            etCliente.setText("")
            tilCliente.isEndIconVisible = false
            // Clearing resets both clienteId and clienteNome to null, so no client filter
            // remains.
            viewModel.applyFilter(viewModel.state.value.filter.copy(
                clienteId = null, clienteNome = null,
            ))
        }
    }

    private fun setupStatusChips() {
        chipGroupStatus.setOnCheckedStateChangeListener { _, checkedIds ->
            if (!filterListenersActive) return@setOnCheckedStateChangeListener
            // Single-selection is assumed: only the first checked id counts, and -1 is sent when
            // nothing is checked or the id is none of the five status chips.
            val s = when (checkedIds.firstOrNull()) {
                R.id.chip_status_pendente -> Pedido.STATUS_PENDENTE
                R.id.chip_status_liberado -> Pedido.STATUS_LIBERADO
                R.id.chip_status_enviado  -> Pedido.STATUS_ENVIADO
                R.id.chip_status_cancelado -> Pedido.STATUS_CANCELADO
                R.id.chip_status_emitido  -> Pedido.STATUS_EMITIDO
                else -> -1
            }
            viewModel.applyFilter(viewModel.state.value.filter.copy(status = s))
        }
    }

    private fun setupPeriodoChip() {
        val initFilter = viewModel.state.value.filter
        updatePeriodoChipText(initFilter.de, initFilter.ate)
        // The filter is read once when the chip is clicked; both picked dates then replace de and
        // ate in that same copy, and nothing is applied if either dialog is dismissed.
        chipPeriodo.setOnClickListener {
            val filter = viewModel.state.value.filter
            pickDate(filter.de) { novaData ->
                pickDate(filter.ate) { novaAte ->
                    updatePeriodoChipText(novaData, novaAte)
                    viewModel.applyFilter(filter.copy(de = novaData, ate = novaAte))
                }
            }
        }
    }

    private fun setupOrdemChip() {
        chipOrdem.setOnCheckedChangeListener { _, checked ->
            if (!filterListenersActive) return@setOnCheckedChangeListener
            // The chip label follows its checked state, and ordemRecente in the filter is set to
            // that same boolean.
            chipOrdem.text = if (checked)
                getString(R.string.consulta_pedidos_mais_recente)
            else
                getString(R.string.consulta_pedidos_por_numero)
            viewModel.applyFilter(viewModel.state.value.filter.copy(ordemRecente = checked))
        }
    }

    /**
     * Android's DatePickerDialog counts months from 0 while Joda's LocalDate counts from 1, so
     * March goes in as 2 and comes back as 2, rebuilt as month 3.
     */
    private fun pickDate(current: LocalDate, onPicked: (LocalDate) -> Unit) {
        DatePickerDialog(
            this,
            { _, year, month, day -> onPicked(LocalDate(year, month + 1, day)) },
            current.year, current.monthOfYear - 1, current.dayOfMonth,
        ).show()
    }

    private fun updatePeriodoChipText(de: LocalDate, ate: LocalDate) {
        // Prints both ends as day/month/four-digit year joined by an en dash, for example 05/03
        // with the year, then a dash, then the end date.
        chipPeriodo.text = "${displayDateFmt.print(de)} – ${displayDateFmt.print(ate)}"
    }

    // ── State ──────────────────────────────────────────────────────────────────
    private fun observeState() {
        // Each collector runs in its own coroutine under repeatOnLifecycle, so collection stops
        // when the activity is stopped and starts again on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    progressBar.visibility = if (state.isLoading && state.pedidos.isEmpty())
                        View.VISIBLE else View.GONE
                    adapter.submitList(state.pedidos)
                    // The empty message needs both a finished load and an empty list, so it does
                    // not flash while the first page is still loading.
                    tvEmpty.visibility = if (!state.isLoading && state.pedidos.isEmpty())
                        View.VISIBLE else View.GONE
                    recyclerView.visibility = if (state.pedidos.isNotEmpty())
                        View.VISIBLE else View.GONE
                    state.error?.let {
                        Snackbar.make(recyclerView, it, Snackbar.LENGTH_LONG).show()
                        // The error is cleared as soon as it is shown; otherwise a state collected
                        // again after a restart would still carry it and show the snackbar again.
                        viewModel.clearError()
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The emitted value is not used; the editor is started without extras after the
                // view model handles openPedido for the tapped row.
                viewModel.navigateToEdit.collect {
                    startActivity(Intent(this@BrowsePedidosActivity, UpdatePedidoActivity::class.java))
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.compartilharEvent.collect { pedido ->
                    try {
                        // PDF generation runs on the collector's coroutine with the Pedido
                        // delivered by the event; any exception becomes a snackbar and collection
                        // continues.
                        PedidoPdfGenerator.gerar(this@BrowsePedidosActivity, pedido)
                    } catch (e: Exception) {
                        Snackbar.make(recyclerView,
                            getString(R.string.browse_pedidos_erro_compartilhar),
                            Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only shows the confirmation message when the event arrives.
                viewModel.pedidoExcluido.collect {
                    Snackbar.make(
                        recyclerView,
                        getString(R.string.browse_pedidos_excluido),
                        Snackbar.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }
}
