/*
 * Immutable report row, compared field by field; its date field may be null.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import java.util.Date

data class RelatorioRow(
    val numero: Int,
    val data: Date?,
    val cliente: String,
    val total: Double,
    val status: Int,
    val qtdItens: Double,
    val pesoTotal: Double,
)
