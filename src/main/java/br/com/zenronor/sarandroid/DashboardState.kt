package br.com.zenronor.sarandroid

import java.math.BigDecimal

/**
 * Estado do Dashboard
 */
data class DashboardState(
    val pedidosHoje: Int = 0,
    val valorHoje: BigDecimal = BigDecimal.ZERO,
    val faturadoMes: BigDecimal? = null,
    val ultimaAtualizacao: String? = null,

    val positivados: Int = 0,
    val clientesAtivos: Int = 0,
    val isLoading: Boolean = true,
    val error: String? = null,

    // Empresa
    val empresaNome: String? = null,
    val empresaCount: Int = 0,
    val comissaoEstimada: BigDecimal? = null,
    val ticketMedio: BigDecimal? = null,

    // Comunicação pendente
    val pedidosPendentes: Int = 0,
    val valorPendentes: BigDecimal = BigDecimal.ZERO,
    val representanteNome: String? = null,
    val ultimaSincronizacao: String? = null,
)
