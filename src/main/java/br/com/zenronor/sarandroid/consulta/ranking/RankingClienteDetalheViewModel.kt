/*
 * Loads a client's ranking detail for a window of dias days and exposes it as a single StateFlow
 * of RankingClienteDetalheState. Each load call cancels the previous one, marks the state as
 * loading, runs every database query on Dispatchers.IO and replaces the state with the assembled
 * result, or keeps the old data and sets error on failure. openPedido loads a full order, stores
 * it in Global.pedido and signals the screen through a one-shot event flow.
 */
package br.com.zenronor.sarandroid.consulta.ranking

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.database.ClienteDB
import br.com.zenronor.sarandroid.database.PedidoConsultaDB
import br.com.zenronor.sarandroid.vo.Pedido
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.Days
import org.joda.time.LocalDate

class RankingClienteDetalheViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(RankingClienteDetalheState())
    val state: StateFlow<RankingClienteDetalheState> = _state.asStateFlow()

    /**
     * Buffered so that send does not suspend while no collector is active; receiveAsFlow hands
     * each event to one collector only.
     */
    private val _openPedidoEvent = Channel<Unit>(Channel.BUFFERED)
    val openPedidoEvent: Flow<Unit> = _openPedidoEvent.receiveAsFlow()

    private var loadJob: Job? = null

    fun load(idCliente: Int, dias: Int) {
        // Cancelling the earlier job keeps a slow, older load from overwriting the state of a
        // newer call.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Uses copy, so the previous data stays visible while loading.
            _state.update { it.copy(dias = dias, isLoading = true, error = null) }
            try {
                val app = getApplication<Application>()
                val idEmpresa = Global.getEmpresa().id
                val novo = withContext(Dispatchers.IO) {
                    val hoje = LocalDate.now()
                    // Reuses the client already held in the state and queries ClienteDB only when
                    // there is none.
                    val cliente = _state.value.cliente ?: ClienteDB().select(app, idCliente, null)

                    val historicoDesde = RankingClientesDB.historicoDesde(app, idEmpresa)
                    val pedidos = RankingClientesDB.pedidos(app, idEmpresa, idCliente, dias)
                    // The result is keyed by client id, and a missing key becomes an empty list of
                    // dates.
                    val datas = RankingClientesDB.datasCompra(app, idEmpresa, idCliente)[idCliente] ?: emptyList()
                    val ciclo = CicloCompra.calcula(datas, hoje)

                    // The previous-period total is queried only when history reaches back at least
                    // two windows; with dias = 30, historicoDesde must be 60 or more days ago,
                    // otherwise it stays null.
                    val totalAnterior = if (historicoDesde != null && !historicoDesde.isAfter(hoje.minusDays(dias * 2))) {
                        RankingClientesDB.totalJanela(app, idEmpresa, idCliente, dias, dias * 2)
                    } else null

                    // With cicloDias = 20 the limit is 40 unless LIMIAR_PARADO_MIN is larger, and
                    // a null cycle falls back to the minimum.
                    val limiteParado = maxOf(RankingClienteDetalheState.LIMIAR_PARADO_MIN, (ciclo.cicloDias ?: 0) * 2)
                    // "Produtos parados": só itens comprados em 2 ou mais pedidos
                    val produtosParados = RankingClientesDB.produtos(app, idEmpresa, idCliente, null)
                        .filter { it.qtdPedidos >= 2 && it.ultimaCompra != null }
                        .map { p -> ProdutoParado(p, Days.daysBetween(p.ultimaCompra, hoje).days) }
                        .filter { it.diasSemComprar > limiteParado }

                    // historicoParcial is true only when the historicoDesde date falls within the last
                    // dias days.
                    RankingClienteDetalheState(
                        cliente = cliente,
                        dias = dias,
                        historicoDesde = historicoDesde,
                        historicoParcial = historicoDesde != null && historicoDesde.isAfter(hoje.minusDays(dias)),
                        total = pedidos.sumOf { it.total },
                        qtdPedidos = pedidos.size,
                        ciclo = ciclo,
                        totalAnterior = totalAnterior,
                        financeiro = RankingClientesDB.financeiro(app, idEmpresa, idCliente),
                        produtos = RankingClientesDB.produtos(app, idEmpresa, idCliente, dias),
                        parados = produtosParados,
                        limiarParadoDias = limiteParado,
                        oportunidades = RankingClientesDB.oportunidades(app, idEmpresa, idCliente, dias, 10),
                        mixMarca = RankingClientesDB.mix(app, idEmpresa, idCliente, dias, "marca"),
                        mixClasse = RankingClientesDB.mix(app, idEmpresa, idCliente, dias, "classe"),
                        pedidos = pedidos,
                        isLoading = false
                    )
                }
                // Replacing the whole state also clears isLoading and error.
                _state.value = novo
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load is not caught below and reported as an error.
                throw e
            } catch (e: Exception) {
                // Keeps the existing data and shows only the message.
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    /** Carrega o pedido completo, define-o como pedido atual e dispara o evento de abertura. */
    fun openPedido(idPedidoConsulta: Int) {
        viewModelScope.launch {
            try {
                val p = withContext(Dispatchers.IO) {
                    PedidoConsultaDB().selectFull(getApplication<Application>(), idPedidoConsulta)
                }
                // Raises the status to at least STATUS_ENVIADO before the order is published
                // globally.
                if (p.status < Pedido.STATUS_ENVIADO) p.status = Pedido.STATUS_ENVIADO
                Global.pedido = p
                // Sent only after Global.pedido is set, so whoever handles the event finds the
                // order in place.
                _openPedidoEvent.send(Unit)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    /**
     * Called once the error has been shown, so it is not shown again.
     */
    fun clearError() = _state.update { it.copy(error = null) }
}
