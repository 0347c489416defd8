/*
 * Keys for ordering the history list; HistoricoState defaults to QUANTIDADE.
 */
package br.com.zenronor.sarandroid.consulta.historico

enum class HistoricoSort { QUANTIDADE, VALOR, DATA, NOME }
