package br.com.zenronor.sarandroid.consulta.ranking

import br.com.zenronor.sarandroid.vo.Cliente
import org.joda.time.LocalDate

/**
 * Estado da tela de detalhe de um cliente no ranking.
 */
data class RankingClienteDetalheState(
    val cliente: Cliente? = null,
    /** Janela de análise em dias (padrão 31). */
    val dias: Int = 31,
    /** Data inicial do histórico considerado. */
    val historicoDesde: LocalDate? = null,
    /** Indica que o histórico disponível é parcial. */
    val historicoParcial: Boolean = false,
    val total: Double = 0.0,
    val qtdPedidos: Int = 0,
    val ciclo: CicloCompra? = null,
    // Comparação opcional com o período anterior.
    val totalAnterior: Double? = null,
    val financeiro: RankingClientesDB.Financeiro? = null,
    val produtos: List<RankingClientesDB.ProdutoRow> = emptyList(),
    val parados: List<ProdutoParado> = emptyList(),
    /** Dias mínimos para um item ser considerado parado. */
    val limiarParadoDias: Int = LIMIAR_PARADO_MIN,
    val oportunidades: List<RankingClientesDB.OportunidadeRow> = emptyList(),
    val mixMarca: List<RankingClientesDB.GrupoRow> = emptyList(),
    val mixClasse: List<RankingClientesDB.GrupoRow> = emptyList(),
    val pedidos: List<RankingClientesDB.PedidoRow> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null
) {
    /**
     * Average order value; with no orders it returns 0.0 instead of dividing, since 0.0 / 0 would
     * give NaN. Example: total 300.0 over 4 orders gives 75.0.
     */
    val ticketMedio: Double get() = if (qtdPedidos > 0) total / qtdPedidos else 0.0

    /**
     * The constant is also the default of limiarParadoDias, so changing it changes new states that
     * set no threshold.
     */
    companion object {
        /** Limiar padrão (em dias) para um item ser considerado parado. */
        const val LIMIAR_PARADO_MIN = 45
    }
}
