/*
 * Holds one immutable snapshot of a client detail view: the client, receivable and overdue totals,
 * top products, a day window, loading flags and an error.
 */
package br.com.zenronor.sarandroid.cliente

import br.com.zenronor.sarandroid.uimodels.vo.HistoList
import br.com.zenronor.sarandroid.vo.Cliente

/**
 * Defaults start with extra data marked as loading and a 31-day window.
 */
data class ClienteDetailState(
    val cliente: Cliente? = null,
    val totalReceber: Double = 0.0,
    val totalVencido: Double = 0.0,
    val qtdVencidas: Int = 0,
    val maxDiasAtraso: Int = 0,
    val topProdutos: List<HistoList> = emptyList(),
    val dias: Int = 31,
    val isLoadingExtra: Boolean = true,
    val isLoadingCompras: Boolean = false,
    val error: String? = null
)
