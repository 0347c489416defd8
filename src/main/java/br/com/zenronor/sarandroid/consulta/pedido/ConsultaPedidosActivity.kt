/*
 * Shows a filterable, paged list of orders from ConsultaPedidosViewModel and can export the
 * current result as a PDF report. onCreate binds the views, wires the search field, status cards,
 * period chip and order chip so that each one calls viewModel.applyFilter with a copy of the
 * current filter, then starts the collectors and requests the first load. Data flows one way: the
 * view model's state drives the list, the progress and empty views, the card totals and the error
 * snackbars. Its two event streams either open an order or pass report rows to the PDF generator
 * on the IO dispatcher.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import android.app.DatePickerDialog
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Sessao
import br.com.zenronor.sarandroid.pedido.UpdatePedidoActivity
import br.com.zenronor.sarandroid.vo.Pedido
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class ConsultaPedidosActivity : AppCompatActivity() {

    lateinit var viewModel: ConsultaPedidosViewModel
    lateinit var adapter: PedidoConsultaAdapter

    private lateinit var tilBusca: TextInputLayout
    private lateinit var etBusca: TextInputEditText
    private lateinit var chipPeriodo: Chip
    private lateinit var chipOrdem: Chip

    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: View
    lateinit var tvEmpty: View

    // Estado do filtro de status via cards
    private val cardViews = mutableListOf<MaterialCardView>()
    /**
     * Index positions in cardViews match STATUS_LIST. This value is seeded from the view model's
     * filter and afterwards changed only by a card click.
     */
    private var selectedStatus: Int = -1  // -1 = "Todos"

    // Handler para debounce de busca por texto
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending debounced search so that the next keystroke can cancel it before it runs.
     */
    private var searchRunnable: Runnable? = null

    private val displayDateFmt = DateTimeFormat.forPattern("dd/MM/yyyy")

    companion object {
        // Formats amounts with the pt-BR currency symbol, using a dot for thousands and a comma
        // for decimals.
        private val CURRENCY = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

        // The order of this list sets the order of the cards and is the index key used by
        // updateCardSelection and updateCardsData. The -1 entry shows totals across every status
        // rather than one status.
        private val STATUS_LIST = listOf(
            StatusInfo(-1, "Todos",    R.color.color_jcs_blue),
            StatusInfo(Pedido.STATUS_PENDENTE, "Pendente",  R.color.color_orange),
            StatusInfo(Pedido.STATUS_LIBERADO, "Liberado",  R.color.color_jcs_blue),
            StatusInfo(Pedido.STATUS_ENVIADO, "Enviado",   R.color.color_purple),
            StatusInfo(Pedido.STATUS_CANCELADO, "Cancelado", R.color.color_red),
            StatusInfo(Pedido.STATUS_EMITIDO, "Emitido",   R.color.color_green)
        )
    }

    private data class StatusInfo(val status: Int, val label: String, val colorRes: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * When the session has expired, setup stops here, so none of the lateinit views, the
         * adapter or the view model get assigned.
         */
        if (Sessao.expirada(this)) return
        /**
         * FLAG_SECURE blocks screenshots and screen recording of this screen and blanks it in the
         * recent-apps view.
         */
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_consulta_pedidos)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tilBusca    = findViewById(R.id.til_busca)
        etBusca     = findViewById(R.id.et_busca)
        chipPeriodo = findViewById(R.id.chip_periodo)
        chipOrdem   = findViewById(R.id.chip_ordem)
        recyclerView = findViewById(R.id.recycler_pedidos)
        progressBar  = findViewById(R.id.progress_bar)
        tvEmpty      = findViewById(R.id.tv_empty)

        /**
         * The click callback reads viewModel only when a row is tapped, so it does not matter that
         * viewModel is assigned further down in onCreate.
         */
        adapter = PedidoConsultaAdapter { pedido ->
            viewModel.openPedido(pedido.id)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as LinearLayoutManager
                val lastVisible = lm.findLastVisibleItemPosition()
                // This prefetches when the last visible row is within 8 of the end. With 50 items
                // it fires from position 42 onward, and it may fire on many consecutive scroll
                // callbacks. With fewer than 8 items, any scroll triggers it.
                if (lastVisible >= adapter.itemCount - 8) viewModel.loadMore()
            }
        })

        /**
         * ViewModelProvider keeps the same instance across configuration changes, so the setup
         * methods below read the filter as it was before a rotation.
         */
        viewModel = ViewModelProvider(this)[ConsultaPedidosViewModel::class.java]

        setupBuscaField()
        setupStatusCards()
        setupPeriodoChip()
        setupOrdemChip()
        /**
         * Only from this point do the text watcher and the order-chip listener act on changes, so
         * setup-time callbacks do not re-apply the filter.
         */
        filterListenersActive = true

        observeState()
        /**
         * The collectors are launched before the load so that the first states reach the screen.
         */
        viewModel.load()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_consulta_pedidos, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_relatorio_pdf) {
            // A report is requested only when rows are already loaded. Otherwise the empty-list
            // message is shown, and the item counts as handled either way.
            if (viewModel.state.value.pedidos.isNotEmpty()) {
                viewModel.gerarRelatorio()
            } else {
                Snackbar.make(recyclerView, R.string.consulta_pedidos_empty, Snackbar.LENGTH_SHORT).show()
            }
            true
        } else super.onOptionsItemSelected(item)
    }

    // ── Campo de busca por texto (debounce 500ms) ───────────────────────────

    private fun setupBuscaField() {
        tilBusca.isEndIconVisible = false
        // The end icon works as a clear button. Calling setText also fires the watcher, which
        // schedules the same null filter again after 500 ms.
        tilBusca.setEndIconOnClickListener {
            etBusca.setText("")
            tilBusca.isEndIconVisible = false
            viewModel.applyFilter(viewModel.state.value.filter.copy(clienteTexto = null))
        }

        etBusca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tilBusca.isEndIconVisible = !s.isNullOrEmpty()
            }
            override fun afterTextChanged(s: Editable?) {
                if (!filterListenersActive) return
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // Trims the text and turns blank input into null. For example, "  ana " becomes
                // "ana" and "   " becomes null, which clears the client filter.
                val text = s?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                searchRunnable = Runnable {
                    // The filter is read when the runnable runs, not when it is scheduled, so
                    // other filter changes made during the wait are kept.
                    viewModel.applyFilter(viewModel.state.value.filter.copy(clienteTexto = text))
                }
                // Each keystroke pushes the search back by 500 ms, so only a pause in typing
                // applies it.
                searchHandler.postDelayed(searchRunnable!!, 500)
            }
        })
    }

    // ── Cards de status ─────────────────────────────────────────────────────

    private fun setupStatusCards() {
        val container = findViewById<LinearLayout>(R.id.ll_status_cards)
        selectedStatus = viewModel.state.value.filter.status
        for (info in STATUS_LIST) {
            val card = layoutInflater.inflate(R.layout.item_status_card, container, false)
                    as MaterialCardView
            card.findViewById<TextView>(R.id.tv_card_label).text = info.label
            // These placeholders stay in place until a non-empty summary arrives from the view
            // model.
            card.findViewById<TextView>(R.id.tv_card_count).text = "–"
            card.findViewById<TextView>(R.id.tv_card_total).text = CURRENCY.format(0L)

            card.setOnClickListener {
                // Tapping the card that is already selected does nothing, which avoids a redundant
                // reload.
                if (selectedStatus != info.status) {
                    selectedStatus = info.status
                    updateCardSelection()
                    viewModel.applyFilter(viewModel.state.value.filter.copy(status = info.status))
                }
            }
            container.addView(card)
            cardViews.add(card)
        }
        updateCardSelection()
    }

    private fun updateCardSelection() {
        // The selected card gets a 2dp stroke in its status color and 3dp elevation. All other
        // cards get no stroke, 1dp elevation and muted text colors.
        val borderW = dpToPx(2f)
        cardViews.forEachIndexed { i, card ->
            val info = STATUS_LIST[i]
            val color = ContextCompat.getColor(this, info.colorRes)
            val selected = info.status == selectedStatus
            card.strokeWidth = if (selected) borderW else 0
            // A stroke color of 0 is fully transparent.
            card.strokeColor = if (selected) color else 0
            card.cardElevation = dpToPx(if (selected) 3f else 1f).toFloat()
            val labelColor = if (selected) color else ContextCompat.getColor(this, R.color.color_text_muted)
            val countColor = if (selected) color else ContextCompat.getColor(this, R.color.color_text_main)
            card.findViewById<TextView>(R.id.tv_card_label).setTextColor(labelColor)
            card.findViewById<TextView>(R.id.tv_card_count).setTextColor(countColor)
        }
    }

    internal fun updateCardsData(resumo: List<StatusCard>) {
        val statusMap = resumo.associateBy { it.status }
        val totalCount = resumo.sumOf { it.count }
        val totalValor = resumo.sumOf { it.total }
        cardViews.forEachIndexed { i, card ->
            val info = STATUS_LIST[i]
            val (count, total) = if (info.status == -1)
                Pair(totalCount, totalValor)
            else
                statusMap[info.status]?.let { Pair(it.count, it.total) } ?: Pair(0, 0.0)
            card.findViewById<TextView>(R.id.tv_card_count).text = count.toString()
            card.findViewById<TextView>(R.id.tv_card_total).text = CURRENCY.format(total)
        }
    }

    // ── Filtro de período ───────────────────────────────────────────────────

    private fun setupPeriodoChip() {
        // The chip text starts from the view model's current period.
        updatePeriodoChipText(viewModel.state.value.filter.de, viewModel.state.value.filter.ate)
        chipPeriodo.setOnClickListener {
            val current = viewModel.state.value.filter
            // Two dialogs open in sequence, first for the start date and then for the end date.
            // The filter is applied only after both are confirmed, as a copy of the filter read
            // when the chip was tapped.
            pickDate(current.de) { newDe ->
                pickDate(current.ate) { newAte ->
                    updatePeriodoChipText(newDe, newAte)
                    viewModel.applyFilter(current.copy(de = newDe, ate = newAte))
                }
            }
        }
    }

    // ── Chip ordem ──────────────────────────────────────────────────────────

    private fun setupOrdemChip() {
        // When checked, results are sorted most recent first; when unchecked, they are sorted by
        // number. The chip label follows the checked state.
        chipOrdem.setOnCheckedChangeListener { _, isChecked ->
            if (!filterListenersActive) return@setOnCheckedChangeListener
            chipOrdem.text = getString(
                if (isChecked) R.string.consulta_pedidos_mais_recente
                else R.string.consulta_pedidos_por_numero
            )
            viewModel.applyFilter(viewModel.state.value.filter.copy(ordemRecente = isChecked))
        }
    }

    private fun pickDate(current: LocalDate, onPicked: (LocalDate) -> Unit) {
        DatePickerDialog(
            this,
            { _, year, month, day -> onPicked(LocalDate(year, month + 1, day)) },
            current.year, current.monthOfYear - 1, current.dayOfMonth
        ).show()
    }

    private fun updatePeriodoChipText(de: LocalDate, ate: LocalDate) {
        // Both dates print as dd/MM/yyyy, joined by an en dash.
        chipPeriodo.text = "${displayDateFmt.print(de)} – ${displayDateFmt.print(ate)}"
    }

    private fun dpToPx(dp: Float): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()

    // ── Observação do estado ────────────────────────────────────────────────

    private var filterListenersActive = false

    private fun observeState() {
        lifecycleScope.launch {
            // Each collector runs only while the activity is at least STARTED and restarts when it
            // returns. Events emitted while it is stopped are not received here.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    progressBar.visibility = if (state.isLoading && state.pedidos.isEmpty())
                        View.VISIBLE else View.GONE
                    adapter.submitList(state.pedidos)
                    tvEmpty.visibility = if (!state.isLoading && state.pedidos.isEmpty())
                        View.VISIBLE else View.GONE
                    recyclerView.visibility = if (state.pedidos.isNotEmpty()) View.VISIBLE else View.GONE

                    // Atualizar cards com dados do resumo
                    if (state.resumo.isNotEmpty()) {
                        updateCardsData(state.resumo)
                    }

                    state.error?.let {
                        Snackbar.make(recyclerView, it, Snackbar.LENGTH_LONG).show()
                        // Clearing the error after showing it keeps the same message from
                        // reappearing on the next state emission or after a restart.
                        viewModel.clearError()
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.openPedidoEvent.collect {
                    // The event's value is not used, and the intent carries no extras.
                    startActivity(Intent(this@ConsultaPedidosActivity, UpdatePedidoActivity::class.java))
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.relatorioEvent.collect { payload ->
                    // Traduz o DTO do ViewModel para o modelo do gerador de PDF.
                    val rows = payload.rows.map {
                        // Copies each field positionally into the generator's row type.
                        RelatorioPedidoRow(it.numero, it.data, it.cliente, it.qtdItens, it.total, it.status, it.pesoTotal)
                    }
                    try {
                        // The PDF is built on the IO dispatcher, while opening it runs back on the
                        // main thread.
                        val arquivo = withContext(Dispatchers.IO) {
                            RelatorioPedidosPdfGenerator.gerar(
                                this@ConsultaPedidosActivity,
                                rows,
                                RelatorioPedidosPdfGenerator.Periodo(payload.de, payload.ate),
                                payload.statusLabel,
                                payload.clienteFiltro
                            )
                        }
                        RelatorioPedidosPdfGenerator.abrir(this@ConsultaPedidosActivity, arquivo)
                    } catch (e: Exception) {
                        Snackbar.make(recyclerView, R.string.relatorio_pdf_erro, Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
