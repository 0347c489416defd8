package br.com.zenronor.sarandroid.consulta.ranking

/** Produto que um cliente comprava e parou de comprar, com os dias sem comprar. */
data class ProdutoParado(
    val produto: RankingClientesDB.ProdutoRow,
    val diasSemComprar: Int,
)
