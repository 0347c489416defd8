/*
 * Bundles the order query screen's rows, summary cards, loading and hasMore flags, optional error
 * and filter, all defaulted.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import br.com.zenronor.sarandroid.uimodels.vo.PedidoList

data class ConsultaPedidosState(
    val pedidos: List<PedidoList> = emptyList(),
    val resumo: List<StatusCard> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = true,
    val error: String? = null,
    val filter: PedidoFilter = PedidoFilter()
)
