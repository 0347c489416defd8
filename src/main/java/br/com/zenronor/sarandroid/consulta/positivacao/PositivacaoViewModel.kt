/*
 * Loads positivation metrics and the non-positivated clients of the current company off the main
 * thread, publishing each outcome as a new PositivacaoState through a read-only StateFlow. load()
 * emits a loading snapshot first, then either the loaded data or an error snapshot.
 */
package br.com.zenronor.sarandroid.consulta.positivacao

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Carrega as métricas de positivação e a lista de clientes não positivados, em IO.
 */
class PositivacaoViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(PositivacaoState())
    val state: StateFlow<PositivacaoState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // A fresh default snapshot clears any list or error left by an earlier load.
            _state.value = PositivacaoState(isLoading = true)
            try {
                val context = getApplication<Application>()
                val empresaId = Global.getEmpresa().id
                val result = withContext(Dispatchers.IO) {
                    val db = PedidoConsultaDB()
                    // Both queries run in sequence on the IO dispatcher; an exception from either
                    // reaches the catch below.
                    db.getMetricasPositivacao(context, empresaId) to db.getClientesNaoPositivados(context, empresaId)
                }
                val (metricas, naoPositivados) = result
                // Index 0 of the metrics becomes positivados and index 1 ativos, from which indice
                // is derived.
                _state.value = PositivacaoState(
                    positivados = metricas[0],
                    ativos = metricas[1],
                    clientes = naoPositivados,
                    isLoading = false,
                )
            } catch (e: Exception) {
                _state.value = PositivacaoState(isLoading = false, error = e.message)
            }
        }
    }
}
