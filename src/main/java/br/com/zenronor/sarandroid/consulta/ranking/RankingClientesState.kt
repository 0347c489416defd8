/*
 * Screen state for the client ranking, holding items, totals, history coverage, sort, loading and
 * error; the defaults describe an empty screen that is still loading.
 */
package br.com.zenronor.sarandroid.consulta.ranking

import org.joda.time.LocalDate

data class RankingClientesState(
    val items: List<RankingClienteItem> = emptyList(),
    val totalGeral: Double = 0.0,
    val qtdClientes: Int = 0,
    val historicoDesde: LocalDate? = null,
    val historicoParcial: Boolean = false,
    val sort: RankingClientesSort = RankingClientesSort.VALOR,
    val isLoading: Boolean = true,
    val error: String? = null
)
