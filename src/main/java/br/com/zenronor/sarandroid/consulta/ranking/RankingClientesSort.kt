/*
 * Sort criteria for the client ranking; RankingClientesState starts with VALOR.
 */
package br.com.zenronor.sarandroid.consulta.ranking

enum class RankingClientesSort { VALOR, PEDIDOS, TICKET, SEM_COMPRAR }
