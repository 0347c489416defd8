/*
 * Drives an order lookup screen. It builds a SQL WHERE clause from the company and the current
 * PedidoFilter, then fetches pages through PedidoConsultaDB on the IO dispatcher. Results go into
 * one StateFlow of ConsultaPedidosState, and every state update is switched to Main. Requests to
 * open an order and finished reports are sent through buffered channels exposed as flows. offset
 * and loadJob carry paging state between load calls, and load reads the filter from the state when
 * its coroutine runs, so applyFilter stores the filter before reloading.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.database.DatabaseHelper
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList
import br.com.zenronor.sarandroid.vo.Pedido

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.format.DateTimeFormat

class ConsultaPedidosViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the list, summary cards, filter, loading flag, error and hasMore; every method writes
     * here through update.
     */
    private val _state = MutableStateFlow(ConsultaPedidosState())
    val state: StateFlow<ConsultaPedidosState> = _state.asStateFlow()

    /**
     * The channel is buffered, so send does not wait for a collector, and receiveAsFlow hands each
     * event to a single collector.
     */
    private val _openPedidoEvent = Channel<Unit>(Channel.BUFFERED)
    val openPedidoEvent = _openPedidoEvent.receiveAsFlow()

    private val _relatorioEvent = Channel<RelatorioPayload>(Channel.BUFFERED)
    val relatorioEvent = _relatorioEvent.receiveAsFlow()

    /**
     * Number of rows already fetched, passed as the SQL offset for the next page.
     */
    private var offset = 0
    /**
     * Kept so a new load cancels the one in flight, which stops a stale page from overwriting a
     * newer result.
     */
    private var loadJob: Job? = null

    fun load(reset: Boolean = true) {
        // Paging guard: loadMore is ignored while a load is running or once a short page has
        // cleared hasMore. A reset always proceeds.
        if (!reset && (_state.value.isLoading || !_state.value.hasMore)) return
        if (reset) {
            offset = 0
            // Clearing the list and setting hasMore back to true re-enables paging for the new
            // query.
            _state.update { it.copy(pedidos = emptyList(), hasMore = true) }
        }

        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true, error = null) } }
            try {
                val ctx = getApplication<Application>()
                val filter = _state.value.filter
                val baseWhere = buildWhereBase(Global.getEmpresa().id, filter)
                val where = if (filter.status >= 0)
                    "$baseWhere AND A.status = ${filter.status}"
                else baseWhere
                // Newest first uses numero as a tiebreaker for orders on the same date.
                val orderBy = if (filter.ordemRecente)
                    "A.data desc, A.numero desc"
                else
                    "A.numero"

                val page: List<PedidoList> = PedidoConsultaDB()
                    .selectListDetalhado(ctx, where, orderBy, PAGE_SIZE, offset)

                // With offset 0 the page replaces the list. Otherwise it is appended: after two
                // full pages offset is 200 and the third page follows those 200 rows.
                val current = if (offset == 0) page else (_state.value.pedidos + page)
                // The summary cards are recomputed only on a reset, and later pages reuse them.
                val resumoAtualizado = if (reset) loadResumo(ctx, baseWhere) else _state.value.resumo

                // hasMore stays true only for a full page. A page of 37 rows clears it, while a
                // last page of exactly 100 leads to one more fetch that returns empty and then
                // clears it.
                withContext(Dispatchers.Main) {
                    _state.update {
                        it.copy(
                            pedidos = current,
                            resumo = resumoAtualizado,
                            isLoading = false,
                            hasMore = page.size == PAGE_SIZE
                        )
                    }
                }
                // offset advances only after the state is published and only by the rows actually
                // received.
                if (page.isNotEmpty()) offset += page.size
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao carregar pedidos") }
                }
            }
        }
    }

    fun loadMore() = load(reset = false)

    fun applyFilter(filter: PedidoFilter) {
        _state.update { it.copy(filter = filter) }
        load(reset = true)
    }

    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * Loads the complete order and raises its status to at least STATUS_ENVIADO. The event carries
     * no data, so the order is handed over only through Global.pedido, which is set before the
     * event is sent.
     */
    fun openPedido(id: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true) } }
            try {
                val ctx = getApplication<Application>()
                val full = PedidoConsultaDB().selectFull(ctx, id)
                if (full.status < Pedido.STATUS_ENVIADO) full.status = Pedido.STATUS_ENVIADO
                Global.pedido = full
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false) }
                    _openPedidoEvent.send(Unit)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao abrir pedido") }
                }
            }
        }
    }

    /**
     * raw is indexed by status 0 to 4, where index 0 holds the count and index 1 holds the total.
     * Absent statuses are dropped, so rows for 0 and 2 give two cards.
     */
    private fun loadResumo(ctx: Context, whereBase: String): List<StatusCard> {
        val raw = PedidoConsultaDB().selectResumo(ctx, whereBase)
        return (0..4).mapNotNull { status ->
            raw[status]?.let { StatusCard(status = status, count = it[0].toInt(), total = it[1]) }
        }
    }

    /**
     * Uses the same filter, WHERE and ORDER BY rules as load, but without paging. The rows are
     * bundled with display-ready filter labels into one RelatorioPayload event.
     */
    fun gerarRelatorio() {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true, error = null) } }
            try {
                val ctx = getApplication<Application>()
                val filter = _state.value.filter
                val baseWhere = buildWhereBase(Global.getEmpresa().id, filter)
                val where = if (filter.status >= 0)
                    "$baseWhere AND A.status = ${filter.status}"
                else baseWhere
                val orderBy = if (filter.ordemRecente)
                    "A.data desc, A.numero desc"
                else
                    "A.numero"

                val rows = fetchRelatorio(ctx, where, orderBy)
                // Dates are printed as dd/MM/yyyy, and a blank client text becomes null.
                val payload = RelatorioPayload(
                    rows        = rows,
                    de          = DISPLAY_DATE_FMT.print(filter.de),
                    ate         = DISPLAY_DATE_FMT.print(filter.ate),
                    statusLabel = statusLabel(filter.status),
                    clienteFiltro = filter.clienteTexto?.takeIf { it.isNotBlank() }
                )
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false) }
                    _relatorioEvent.send(payload)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao gerar relatório") }
                }
            }
        }
    }

    /**
     * Correlated subqueries add up each order's item quantities, and quantity times product weight
     * with a missing weight counted as 0. The column order must match the cursor indexes read
     * below.
     */
    private fun fetchRelatorio(ctx: Context, where: String, order: String): List<RelatorioRow> {
        val rows = mutableListOf<RelatorioRow>()
        val dbHelper = DatabaseHelper(ctx)
        val db = dbHelper.readableDatabase
        val sql = "SELECT A.numero_erp, " +
                "DATE(coalesce(A.data_emissao, A.data)), " +
                "B.razao, " +
                "COALESCE(A.total, 0), " +
                "A.status, " +
                "(SELECT COALESCE(SUM(quantidade), 0) FROM peditem_consulta P " +
                " WHERE P.id_pedido_consulta = A.id_pedido_consulta) AS qtd_itens, " +
                "(SELECT COALESCE(SUM(P.quantidade * COALESCE(PR.peso, 0)), 0) " +
                " FROM peditem_consulta P " +
                " LEFT OUTER JOIN produto PR ON (PR.id_produto = P.id_produto) " +
                " WHERE P.id_pedido_consulta = A.id_pedido_consulta) AS peso_total " +
                "FROM pedido_consulta A " +
                "LEFT OUTER JOIN cliente B ON (B.id_cliente = A.id_cliente) " +
                "WHERE $where ORDER BY $order"
        // No selection arguments are passed because every value is already embedded in where.
        val cursor = db.rawQuery(sql, null)
        try {
            while (cursor.moveToNext()) {
                rows.add(RelatorioRow(
                    numero     = cursor.getInt(0),
                    data       = Util.deformatDateDB(cursor.getString(1)),
                    cliente    = cursor.getString(2) ?: "",
                    total      = cursor.getDouble(3),
                    status     = cursor.getInt(4),
                    qtdItens   = cursor.getDouble(5),
                    pesoTotal  = cursor.getDouble(6)
                ))
            }
        } finally {
            // The cursor, database and helper are closed in finally, so they are released even
            // when reading a row throws.
            cursor.close(); db.close(); dbHelper.close()
        }
        return rows
    }

    /**
     * Any status outside -1 and the five known constants is labelled with a dash.
     */
    private fun statusLabel(status: Int): String = when (status) {
        -1 -> "Todos"
        Pedido.STATUS_PENDENTE -> "Pendente"
        Pedido.STATUS_LIBERADO -> "Liberado"
        Pedido.STATUS_ENVIADO -> "Enviado"
        Pedido.STATUS_CANCELADO -> "Cancelado"
        Pedido.STATUS_EMITIDO -> "Emitido"
        else -> "—"
    }

    // Constrói o bloco WHERE base — reutilizado pelo resumo (sem filtro de status)
    // e pelo where completo usado na listagem paginada.
    private fun buildWhereBase(empresaId: Int, f: PedidoFilter): String {
        val sb = StringBuilder()
        sb.append("A.id_empresa = $empresaId")
        sb.append(" AND A.tipo = 1")
        f.clienteTexto?.takeIf { it.isNotBlank() }?.let { txt ->
            val safe = txt.trim().replace("'", "''")
            sb.append(" AND (UPPER(B.razao) LIKE UPPER('%$safe%')")
            sb.append(" OR UPPER(B.fantasia) LIKE UPPER('%$safe%')")
            sb.append(" OR B.cgcpf LIKE '%$safe%'")
            sb.append(" OR CAST(B.id_erp AS TEXT) = '$safe')")
        }
        // The range is inclusive at both ends. The emission date falls back to data, and
        // yyyy-MM-dd lets the DATE() text compare in order.
        sb.append(" AND DATE(coalesce(A.data_emissao, A.data)) BETWEEN '${DB_DATE_FMT.print(f.de)}' AND '${DB_DATE_FMT.print(f.ate)}'")
        return sb.toString()
    }

    companion object {
        /**
         * Also the size that decides hasMore: only a page of exactly this many rows allows another
         * fetch.
         */
        private const val PAGE_SIZE = 100
        /**
         * The database format is used inside SQL and the display format only for the report
         * labels.
         */
        private val DB_DATE_FMT = DateTimeFormat.forPattern("yyyy-MM-dd")
        private val DISPLAY_DATE_FMT = DateTimeFormat.forPattern("dd/MM/yyyy")
    }
}
