/*
 * Loads receivable summaries on the IO dispatcher, turns them into CTRItem rows with totals, and
 * publishes everything through one StateFlow of CTRState. load must finish before setFilter has
 * anything to work on, because setFilter only narrows the allItems that load stored. clearError
 * resets the message that a failed load leaves behind.
 */
package br.com.zenronor.sarandroid.cliente

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.database.ContasReceberDB
import br.com.zenronor.sarandroid.uimodels.vo.CTRList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CTRViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(CTRState())
    val state = _state.asStateFlow()

    /**
     * A null clienteId loads the summaries of every client, with names. A non-null one loads only
     * that client's rows.
     */
    fun load(clienteId: Int?) {
        // This runs before the coroutine starts, so the UI sees loading at once and any earlier
        // error disappears.
        _state.update { it.copy(isLoading = true, error = null) }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val db = ContasReceberDB()

                val resumos: List<CTRList> = if (clienteId != null) {
                    db.selectResume(getApplication(), clienteId)
                } else {
                    db.selectResumeAllComNome(getApplication())
                }

                val items = resumos.map { vo ->
                    CTRItem(
                        idCtr       = vo.idCtr,
                        numero      = vo.numero,
                        emissao     = vo.emissao,
                        vencimento  = vo.vencimento,
                        valor       = vo.valor,
                        recebido    = vo.recebido,
                        nomeCliente = vo.nomeCliente
                    )
                }

                // Total considers only open balances; overdue totals consider every item
                val total    = items.filter { it.saldo > 0.01 }.sumOf { it.saldo }
                // The overdue sum and the count use the same isVencida test. Three overdue items
                // with saldo 10, 20 and 0 give a count of 3 and a sum of 30.
                val vencido  = items.filter { it.isVencida }.sumOf { it.saldo }
                val count    = items.count  { it.isVencida }
                val summary  = CTRSummary(total, vencido, count)

                withContext(Dispatchers.Main) {
                    // This replaces the whole state, so a filter picked earlier resets to TODAS
                    // and filteredItems becomes the full list.
                    _state.value = CTRState(
                        allItems = items,
                        filteredItems = items,
                        summary  = summary,
                        activeFilter = CTRFilter.TODAS,
                        isLoading = false
                    )
                }
            } catch (e: Exception) {
                // After a failure the previous items, summary and filter stay. Only loading stops
                // and an error message is set.
                withContext(Dispatchers.Main) {
                    _state.update { it.copy(isLoading = false, error = "Erro ao carregar contas a receber") }
                }
            }
        }
    }

    /**
     * Filters in memory from allItems, so it yields an empty list until a load completes. In
     * A_VENCER, balances of 0.01 or less count as settled.
     */
    fun setFilter(filter: CTRFilter) {
        val all = _state.value.allItems
        val filtered = when (filter) {
            CTRFilter.TODAS      -> all
            CTRFilter.VENCIDAS   -> all.filter { it.isVencida }
            CTRFilter.A_VENCER   -> all.filter { !it.isVencida && it.saldo > 0.01 }
        }
        _state.update { it.copy(activeFilter = filter, filteredItems = filtered) }
    }

    fun clearError() = _state.update { it.copy(error = null) }
}
