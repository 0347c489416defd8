/*
 * Immutable UI snapshot holding history rows, a loading flag and an optional error.
 */
package br.com.zenronor.sarandroid.pedido

import br.com.zenronor.sarandroid.uimodels.vo.HistoList

data class RankingProdutosState(
    val items: List<HistoList> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null
)
