package br.com.zenronor.sarandroid.consulta.ranking

/** Situação do ciclo de compra de um cliente em relação a hoje. */
enum class SituacaoCiclo { EM_DIA, ATRASADO, SUMIDO, SEM_CICLO }
