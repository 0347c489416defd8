/*
 * Immutable value pairing an integer status with a count and a total.
 */
package br.com.zenronor.sarandroid.consulta.pedido

data class StatusCard(
    val status: Int,
    val count: Int,
    val total: Double,
)
