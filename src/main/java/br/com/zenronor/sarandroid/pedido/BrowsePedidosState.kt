/*
 * Holds the state of the order browse screen: the loaded orders, loading and error status, and the
 * current filter.
 */
package br.com.zenronor.sarandroid.pedido

import br.com.zenronor.sarandroid.uimodels.vo.PedidoList

data class BrowsePedidosState(
    val pedidos: List<PedidoList> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = true,
    val error: String? = null,
    val filter: PedidosBrowseFilter = PedidosBrowseFilter()
)
