/*
 * Holds one order report row as an immutable value.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import java.util.Date

/**
 * Rows compare equal when all seven fields match; the date may be null.
 */
data class RelatorioPedidoRow(
    val numero: Int,
    val data: Date?,
    val cliente: String,
    val qtdItens: Double,
    val total: Double,
    val status: Int,
    val pesoTotal: Double
)
