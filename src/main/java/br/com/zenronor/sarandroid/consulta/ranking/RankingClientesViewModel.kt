package br.com.zenronor.sarandroid.consulta.ranking

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.zenronor.sarandroid.Global
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.joda.time.LocalDate

/**
 * ViewModel do ranking de clientes.
 *
 * Mantém a lista "todos" (ordenada por valor) e, ao trocar o critério de
 * ordenação ou a busca, re-numera as posições e re-filtra sem re-consultar o
 * banco.
 */
class RankingClientesViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(RankingClientesState())
    val state: StateFlow<RankingClientesState> = _state.asStateFlow()

    /** Ranking completo ordenado por valor, base para ordenar/filtrar. */
    private var todos: List<RankingClienteItem> = emptyList()
    /**
     * Always holds text already passed through normaliza; an empty value means no filter is
     * applied.
     */
    private var busca: String = ""

    fun load(dias: Int) {
        viewModelScope.launch {
            // Clears any earlier error before the query; if it fails, the catch below leaves items
            // empty with the exception message.
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                val context = getApplication<Application>()
                val empresaId = Global.getEmpresa().id
                // The pair destructures into the built item list and the date the history starts,
                // which may be null.
                val (itens, historicoDesde) = withContext(Dispatchers.IO) {
                    val ranking = RankingClientesDB.ranking(context, empresaId, dias)
                        .sortedByDescending { it.total }   // garante ordem por valor
                    val datasPorCliente = RankingClientesDB.datasCompra(context, empresaId)
                    val comVencido = RankingClientesDB.clientesComVencido(context, empresaId)

                    // curvas[i] is matched by index with ranking, which is sorted by total
                    // descending just above.
                    val curvas = curvaAbc(ranking.map { it.total })
                    val hoje = LocalDate.now()
                    val lista = ranking.mapIndexed { i, row ->
                        RankingClienteItem(
                            row = row,
                            curva = curvas[i],
                            ciclo = CicloCompra.calcula(datasPorCliente[row.idCliente] ?: emptyList(), hoje),
                            temVencido = row.idCliente in comVencido,
                        )
                    }
                    lista to RankingClientesDB.historicoDesde(context, empresaId)
                }
                todos = itens
                // Verdadeiro quando o histórico começa depois do início do período consultado.
                val historicoParcial = historicoDesde != null && historicoDesde.isAfter(LocalDate.now().minusDays(dias))
                _state.update {
                    it.copy(
                        isLoading = false,
                        qtdClientes = itens.size,
                        totalGeral = itens.sumOf { item -> item.row.total },
                        historicoDesde = historicoDesde,
                        historicoParcial = historicoParcial,
                    )
                }
                publicar()
            } catch (e: Exception) {
                todos = emptyList()
                _state.update { it.copy(isLoading = false, items = emptyList(), error = e.message) }
            }
        }
    }

    /**
     * The sort is stored in state first because publicar reads it from _state.value.
     */
    fun setSort(sort: RankingClientesSort) {
        _state.update { it.copy(sort = sort) }
        publicar()
    }

    fun setBusca(texto: String) {
        // The search text is normalized once here, so publicar only normalizes each row's fields.
        busca = normaliza(texto)
        publicar()
    }

    /** Reordena pelo critério atual, re-numera (n° = novas posições) e aplica a busca. */
    private fun publicar() {
        val ordenada = when (_state.value.sort) {
            RankingClientesSort.VALOR -> todos.sortedByDescending { it.row.total }
            RankingClientesSort.PEDIDOS -> todos.sortedWith(
                compareByDescending<RankingClienteItem> { it.row.qtdPedidos }.thenByDescending { it.row.total }
            )
            RankingClientesSort.TICKET -> todos.sortedByDescending { it.ticketMedio }
            RankingClientesSort.SEM_COMPRAR ->
                todos.sortedByDescending { it.ciclo.diasSemComprar ?: -1 }
        }
        // Positions are assigned before filtering, so a matching row keeps its rank in the full
        // order; a search may show positions 3 and 7 only.
        val renumerada = ordenada.mapIndexed { i, item -> item.copy(posicao = i + 1) }
        val filtrada = if (busca.isEmpty()) renumerada else renumerada.filter {
            // A match in either the name or the municipio is enough; a null municipio becomes
            // empty, leaving only the name able to match.
            normaliza(it.row.nome).contains(busca) ||
                normaliza(it.row.municipio.orEmpty()).contains(busca)
        }
        _state.update { it.copy(items = filtrada) }
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, the \p{M} regex drops
     * the marks, then case and surrounding spaces go; "  Ávila " becomes "avila".
     */
    private fun normaliza(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}".toRegex(), "")
            .lowercase()
            .trim()
}
