package br.com.zenronor.sarandroid.pedido

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Motor" da busca de clientes por produto.
 *
 * Roda a leitura em coroutine fora da UI e expõe o estado já pronto — lista,
 * totais e contagem — para a tela apenas desenhar. A regra de totalização fica aqui
 * e não na tela.
 */
class ClientesPorProdutoViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(ClientesPorProdutoState())
    val state: StateFlow<ClientesPorProdutoState> = _state.asStateFlow()

    private var loadJob: Job? = null

    /**
     * (Re)carrega a lista para o produto/janela informados e recalcula os totais.
     * Em caso de erro, publica um estado vazio com a mensagem.
     */
    fun load(idErpProduto: Int, dias: Int) {
        // Each call launches a new coroutine and cancels the earlier load, so only the latest
        // load sets the state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Resetting to a fresh state clears the previous list and totals, so stale rows are
            // not shown while reloading.
            _state.value = ClientesPorProdutoState(isLoading = true)
            try {
                val context = getApplication<Application>()
                val idEmpresa = Global.getEmpresa().id
                // Leitura pesada fora da thread principal.
                val itens: List<PedidoConsultaDB.ClienteCompraRow> = withContext(Dispatchers.IO) {
                    PedidoConsultaDB().selectClientesPorProduto(context, idEmpresa, idErpProduto, dias)
                }
                // An empty result gives totals of 0.0 and a count of 0, not an error.
                var totalQtd = 0.0
                for (i in itens) totalQtd += i.qtdTotal
                var totalValor = 0.0
                for (i in itens) totalValor += i.valorTotal

                _state.value = ClientesPorProdutoState(
                    rows = itens,
                    totalClientes = itens.size,
                    totalQtd = totalQtd,
                    totalValor = totalValor,
                    isLoading = false
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The error state carries no rows and zero totals; the message is null when the
                // exception has none.
                _state.value = ClientesPorProdutoState(isLoading = false, error = e.message)
            }
        }
    }
}
