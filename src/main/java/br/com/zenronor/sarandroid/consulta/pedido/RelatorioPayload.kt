/*
 * Report rows plus display strings for date range, status and optional client filter.
 */
package br.com.zenronor.sarandroid.consulta.pedido

data class RelatorioPayload(
    val rows: List<RelatorioRow>,
    val de: String,
    val ate: String,
    val statusLabel: String,
    val clienteFiltro: String?
)
