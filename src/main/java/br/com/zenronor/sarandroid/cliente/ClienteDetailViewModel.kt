package br.com.zenronor.sarandroid.cliente

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.ContasReceberDB
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import br.com.zenronor.sarandroid.uimodels.vo.HistoList
import br.com.zenronor.sarandroid.vo.Cliente
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel do detalhe do cliente.
 *
 * Carrega:
 *   - Resumo de atrasados (qtd, dias máx, valor vencido)
 *   - Total a receber (saldo em aberto)
 *   - Top produtos (janela de período escolhida pelo usuário)
 *
 * `setPeriodo(dias)` re-carrega só os produtos — sem refazer as outras 2 consultas
 * (essas não dependem do período).
 */
class ClienteDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(ClienteDetailState())
    val state: StateFlow<ClienteDetailState> = _state.asStateFlow()

    fun load(cliente: Cliente) {
        // The period is read before launching, so products load for the window active when load
        // was called.
        val periodoAtual = _state.value.dias
        _state.update { it.copy(cliente = cliente, isLoadingExtra = true) }

        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // If the company lookup throws, 0 is used as the id and loading continues.
            val empresaId = try { Global.getEmpresa().id } catch (_: Exception) { 0 }

            try {
                // 1) Resumo de atrasados (valores em double → converte as contagens com toInt)
                val resumo = ContasReceberDB().buscaResumoAtrasos(ctx, cliente)
                // The summary is read by position: 0 is the count, 1 the maximum days, 2 the
                // overdue value. toInt truncates, so 3.9 becomes 3.
                val qtdAtrasadas = resumo[0].toInt()
                val diasMaxAtraso = resumo[1].toInt()
                val valorVencido = resumo[2]

                // 2) Total a receber (todas as contas em aberto)
                val lst = ContasReceberDB().selectResume(ctx, cliente.id)
                // Negative balances count as zero, so an overpaid account does not lower the
                // total: valor 100 and recebido 120 adds 0, not -20.
                val totalReceber = lst.sumOf { r ->
                    (r.valor - r.recebido).coerceAtLeast(0.0)
                }

                // 3) Top 5 produtos só SE tiver idErp pra consultar histórico de pedidos
                val topProdutos = buscaTopProdutos(cliente, empresaId, periodoAtual)

                // Atualiza estado
                withContext(Dispatchers.Main) {
                    _state.update {
                        it.copy(
                            totalReceber = totalReceber,
                            totalVencido = valorVencido,
                            qtdVencidas = qtdAtrasadas,
                            maxDiasAtraso = diasMaxAtraso,
                            topProdutos = if (it.dias == periodoAtual) topProdutos else it.topProdutos,
                            isLoadingExtra = false,
                        )
                    }
                }
            } catch (e: Exception) {
                // On failure the loading flag is cleared and the error is set. Earlier totals stay.
                withContext(Dispatchers.Main) {
                    _state.update {
                        it.copy(isLoadingExtra = false, error = e.message ?: e.toString())
                    }
                }
            }
        }
    }

    /**
     * Atualiza a janela de período (em dias) e re-busca apenas os top produtos.
     * Os outros cálculos (atrasados, total) não dependem do período → mantém os valores.
     */
    fun setPeriodo(dias: Int) {
        // Before any client is loaded, a period change is ignored.
        val cliente = _state.value.cliente ?: return
        // The same period returns early without reloading.
        if (dias == _state.value.dias) return
        _state.update { it.copy(dias = dias, isLoadingCompras = true) }

        viewModelScope.launch(Dispatchers.IO) {
            val empresaId = try { Global.getEmpresa().id } catch (_: Exception) { 0 }
            val topProdutos = buscaTopProdutos(cliente, empresaId, dias)
            withContext(Dispatchers.Main) {
                // Aplica só se o user não mudou o período de novo durante o load
                if (_state.value.dias == dias) {
                    _state.update { it.copy(topProdutos = topProdutos, isLoadingCompras = false) }
                }
            }
        }
    }

    /**
     * Query failures give an empty list, so load never fails because of products. Only the first 5
     * rows, in query order, are kept.
     */
    private fun buscaTopProdutos(cliente: Cliente, empresaId: Int, dias: Int): List<HistoList> {
        if (cliente.idErp <= 0) return emptyList()
        return try {
            PedidoConsultaDB()
                .selectHistorico(getApplication(), cliente.id, empresaId, dias)
                .take(5)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }
}
