/*
 * Fetches purchase history over a window of days, for one customer or for the whole company when
 * no customer is given, and publishes it sorted through a state flow. load flags loading, runs the
 * query on the IO dispatcher, caches the unsorted rows and hands off to applySort, which builds
 * the ordered list and the totals. setSort reorders the cached rows without querying again.
 */
package br.com.zenronor.sarandroid.consulta.historico

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import br.com.zenronor.sarandroid.uimodels.vo.HistoList
import br.com.zenronor.sarandroid.vo.Cliente
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HistoricoViewModel : ViewModel() {

    private val _state = MutableStateFlow(HistoricoState())
    val state: StateFlow<HistoricoState> = _state.asStateFlow()

    /**
     * Unsorted rows from the last successful query; every sort starts from here, so switching
     * order never needs a reload.
     */
    private var rawItems: List<HistoList> = emptyList()

    /**
     * dias defaults to the window already in state, so a call without it repeats the current
     * period.
     */
    fun load(context: Context, cliente: Cliente?, dias: Int = _state.value.dias) {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                dias      = dias,
                isLoading = true,
                error     = null
            )
            try {
                val empresa = Global.getEmpresa()
                val items = withContext(Dispatchers.IO) {
                    val db = PedidoConsultaDB()
                    if (cliente != null)
                        db.selectHistorico(context, cliente.id, empresa.id, dias)
                    else
                        db.selectHistoricoGlobal(context, empresa.id, dias)
                }
                rawItems = items
                applySort(_state.value.sort)   // ordena e atualiza o state
            } catch (e: Exception) {
                // On failure only the flags and message change, so items from the previous load
                // stay visible.
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun setSort(sort: HistoricoSort) {
        applySort(sort)
    }

    private fun applySort(sort: HistoricoSort) {
        val list = when (sort) {
            HistoricoSort.QUANTIDADE -> rawItems.sortedByDescending { it.qtdade }
            // Ranks by line total, so 3 units at 10.0 (30.0) come before 5 units at 4.0 (20.0).
            HistoricoSort.VALOR      -> rawItems.sortedByDescending { it.qtdade * it.valor }
            HistoricoSort.DATA       -> rawItems.sortedByDescending { it.data }
            HistoricoSort.NOME       -> rawItems.sortedBy { it.descricao }
        }
        _state.value = _state.value.copy(
            items        = list,
            totalProdutos = list.size,
            totalVolume  = rawItems.sumOf { it.qtdade },
            totalValor   = rawItems.sumOf { it.qtdade * it.valor },
            sort         = sort,
            isLoading    = false,
            error        = null
        )
    }
}
