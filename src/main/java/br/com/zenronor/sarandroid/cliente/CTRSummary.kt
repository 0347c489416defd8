/*
 * Holds aggregate totals for the entries, all defaulting to zero.
 */
package br.com.zenronor.sarandroid.cliente

data class CTRSummary(
    val totalReceber: Double = 0.0,
    val totalVencido: Double = 0.0,
    val qtdVencidas: Int = 0
)
