package br.com.zenronor.sarandroid.consulta.ranking

/** Linha da lista do ranking de clientes. */
data class RankingClienteItem(
    val row: RankingClientesDB.ClienteRow,
    val curva: CurvaAbc,
    val ciclo: CicloCompra,
    val temVencido: Boolean,
    /** Posição do cliente no ranking. */
    val posicao: Int = 0,
) {
    /**
     * With no orders this gives 0.0 instead of dividing by zero; a total of 1500 over 3 orders
     * gives 500.
     */
    val ticketMedio: Double get() = if (row.qtdPedidos > 0) row.total / row.qtdPedidos else 0.0
}
