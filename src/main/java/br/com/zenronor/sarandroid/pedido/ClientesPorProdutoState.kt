/*
 * Immutable snapshot that the activity renders; the defaults describe the initial loading state
 * with no rows and zero totals.
 */
package br.com.zenronor.sarandroid.pedido

import br.com.zenronor.sarandroid.database.PedidoConsultaDB

data class ClientesPorProdutoState(
    val rows: List<PedidoConsultaDB.ClienteCompraRow> = emptyList(),
    val totalClientes: Int    = 0,
    val totalQtd: Double      = 0.0,
    val totalValor: Double    = 0.0,
    val isLoading: Boolean    = true,
    val error: String?        = null
)
