/*
 * Backs a paged list of orders with row actions. load reads pages of detailed orders from PedidoDB
 * for the current company and filter, and merges them into one immutable BrowsePedidosState
 * exposed as a StateFlow. openPedido, duplicar, excluirById and compartilhar each do their
 * database work on the IO dispatcher, switch isLoading on the main thread, and report back through
 * one-shot SharedFlow events or the state's error field. openPedido and duplicar pass their result
 * through Global.pedido before emitting navigateToEdit, so a collector should read that global
 * only after the event arrives.
 */
package br.com.zenronor.sarandroid.pedido

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.PedidoDB
import br.com.zenronor.sarandroid.vo.Pedido
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.joda.time.format.DateTimeFormat

class BrowsePedidosViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(BrowsePedidosState())
    val state: StateFlow<BrowsePedidosState> = _state.asStateFlow()

    /**
     * These flows have no replay or buffer, so an event emitted while nothing is collecting is
     * dropped.
     */
    private val _navigateToEdit = MutableSharedFlow<Unit>()
    val navigateToEdit: SharedFlow<Unit> = _navigateToEdit.asSharedFlow()

    private val _compartilharEvent = MutableSharedFlow<Pedido>()
    val compartilharEvent: SharedFlow<Pedido> = _compartilharEvent.asSharedFlow()

    private val _pedidoExcluido = MutableSharedFlow<Unit>()
    val pedidoExcluido: SharedFlow<Unit> = _pedidoExcluido.asSharedFlow()

    /**
     * Counts the rows already fetched under the current filter and is used as the query offset for
     * the next page. A reset sets it back to 0.
     */
    private var offset = 0
    /**
     * Holds the running page load so that a newer call can cancel it.
     */
    private var loadJob: Job? = null

    companion object {
        private const val PAGE_SIZE = 100
        private val DB_DATE_FMT = DateTimeFormat.forPattern("yyyy-MM-dd")
    }

    /**
     * With reset false, it returns at once if a load is running or the last page came back short.
     * Example with PAGE_SIZE 100: a first page of 100 rows sets hasMore true and offset to 100. A
     * second page of 37 rows gives a list of 137 and sets hasMore false, so later loadMore calls
     * return early.
     */
    fun load(reset: Boolean = true) {
        if (!reset && (_state.value.isLoading || !_state.value.hasMore)) return
        if (reset) {
            offset = 0
            _state.update { it.copy(pedidos = emptyList(), hasMore = true) }
        }
        // Cancelling the earlier job keeps a page fetched under an old filter from landing after a
        // reset.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true, error = null) } }
            try {
                val app = getApplication<Application>()
                // The filter is read inside the coroutine, so the query uses whatever filter is
                // current when the job starts.
                val filter = _state.value.filter
                val where = buildWhere(Global.getEmpresa().id, filter)
                // Recent order sorts by date, then by number, both descending. Otherwise the list
                // sorts by number, ascending.
                val order = if (filter.ordemRecente) "A.data desc, A.numero desc" else "A.numero"
                val pedidosDB = PedidoDB()
                val novos = pedidosDB.selectListDetalhado(app, where, order, PAGE_SIZE, offset)
                // At offset 0 the page replaces the list. Otherwise the page is appended to the
                // list held in state at that moment.
                val todos = if (offset == 0) novos else _state.value.pedidos + novos
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(pedidos = todos, isLoading = false, hasMore = novos.size == PAGE_SIZE) }
                }
                // The offset moves only after the state is published, so a failed query leaves it
                // unchanged and the same page is retried.
                if (novos.isNotEmpty()) offset += novos.size
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao carregar pedidos") }
                }
            }
        }
    }

    fun loadMore() = load(reset = false)

    /**
     * The new filter is stored before the reload starts, because load reads the filter from state.
     */
    fun applyFilter(f: PedidosBrowseFilter) {
        _state.update { it.copy(filter = f) }
        load(reset = true)
    }

    fun clearError() = _state.update { it.copy(error = null) }

    fun openPedido(id: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true) } }
            try {
                val app = getApplication<Application>()
                Global.pedido = PedidoDB().selectFull(app, null, id)
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false) }
                    _navigateToEdit.emit(Unit)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao abrir pedido") }
                }
            }
        }
    }

    fun duplicar(id: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true) } }
            try {
                val app = getApplication<Application>()
                val origem = PedidoDB().selectFull(app, null, id)
                // The loaded order goes through the Pedido(app, origem) constructor, and the
                // result becomes the order opened for editing.
                Global.pedido = Pedido(app, origem)
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false) }
                    _navigateToEdit.emit(Unit)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao duplicar pedido") }
                }
            }
        }
    }

    fun excluirById(id: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true) } }
            try {
                val app = getApplication<Application>()
                PedidoDB().deleteById(app, id)
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false) }
                    _pedidoExcluido.emit(Unit)
                }
                // This runs on the IO coroutine. load launches its own job, clears the list and
                // starts again from offset 0.
                load(reset = true)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao excluir pedido") }
                }
            }
        }
    }

    fun compartilhar(id: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { _state.update { it.copy(isLoading = true) } }
            try {
                val app = getApplication<Application>()
                val pedido = PedidoDB().selectFull(app, null, id)
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false) }
                    _compartilharEvent.emit(pedido)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = e.message ?: "Erro ao compartilhar pedido") }
                }
            }
        }
    }

    /**
     * Every clause always includes the company and an inclusive date range on DATE(A.data). The
     * client clause is added only when clienteId is non-null, and the status clause only when
     * status is 0 or more, so a negative status matches every status. Example: company 3, no
     * client, status -1 gives "A.id_empresa = 3 AND DATE(A.data) BETWEEN" followed by the two
     * formatted dates.
     */
    private fun buildWhere(empresaId: Int, f: PedidosBrowseFilter): String {
        return buildString {
            append("A.id_empresa = $empresaId")
            if (f.clienteId != null) append(" AND A.id_cliente = ${f.clienteId}")
            if (f.status >= 0) append(" AND A.status = ${f.status}")
            append(" AND DATE(A.data) BETWEEN '${DB_DATE_FMT.print(f.de)}' AND '${DB_DATE_FMT.print(f.ate)}'")
        }
    }
}
