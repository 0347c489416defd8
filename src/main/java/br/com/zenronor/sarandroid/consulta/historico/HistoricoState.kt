/*
 * Holds one immutable snapshot of the history screen: its items and totals, the chosen sort, a
 * dias count of 31 by default, a loading flag and an optional error. It starts out loading, with
 * no items.
 */
package br.com.zenronor.sarandroid.consulta.historico

import br.com.zenronor.sarandroid.uimodels.vo.HistoList

data class HistoricoState(
    val items: List<HistoList> = emptyList(),
    val totalProdutos: Int = 0,
    val totalVolume: Double = 0.0,
    val totalValor: Double = 0.0,
    val sort: HistoricoSort = HistoricoSort.QUANTIDADE,
    val dias: Int = 31,
    val isLoading: Boolean = true,
    val error: String? = null
)
