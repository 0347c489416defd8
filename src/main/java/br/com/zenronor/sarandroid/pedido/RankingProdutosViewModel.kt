/*
 * Loads product history over a window of days, for one customer or for all customers, and exposes
 * it as a read-only StateFlow of RankingProdutosState. Each load first resets the state to
 * loading. It then runs the database query on the IO dispatcher and publishes either the rows or
 * the exception message. The held job lets a newer load cancel an older one.
 */
package br.com.zenronor.sarandroid.pedido

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import br.com.zenronor.sarandroid.vo.Cliente

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RankingProdutosViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(RankingProdutosState())
    val state: StateFlow<RankingProdutosState> = _state.asStateFlow()

    /**
     * Handle of the most recent load; null until load is first called.
     */
    private var loadJob: Job? = null

    /** Carrega o histórico: por cliente se cliente != null, global caso contrário. */
    fun load(cliente: Cliente?, dias: Int) {
        // Each call cancels the previous job before launching a new one, so only the latest load
        // writes state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = RankingProdutosState(isLoading = true)
            try {
                val ctx = getApplication<Application>()
                val empresaId = Global.getEmpresa().id
                val items = withContext(Dispatchers.IO) {
                    val db = PedidoConsultaDB()
                    if (cliente != null) {
                        db.selectHistorico(ctx, cliente.id, empresaId, dias)
                    } else {
                        db.selectHistoricoGlobal(ctx, empresaId, dias)
                    }
                }
                _state.value = RankingProdutosState(items = items, isLoading = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Here items falls back to an empty list, and error is null when the exception has
                // no message.
                _state.value = RankingProdutosState(isLoading = false, error = e.message)
            }
        }
    }
}
