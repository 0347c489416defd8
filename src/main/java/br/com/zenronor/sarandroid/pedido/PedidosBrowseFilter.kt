package br.com.zenronor.sarandroid.pedido

import org.joda.time.LocalDate

/**
 * By default the period is the whole current year, from January 1 to December 31.
 */
data class PedidosBrowseFilter(
    val clienteId:    Int?       = null,   // null = todos os clientes
    val clienteNome:  String?    = null,
    val status:       Int        = -1,     // -1 = todos
    val de:           LocalDate  = LocalDate.now().withDayOfYear(1),
    val ate:          LocalDate  = LocalDate.now().withMonthOfYear(12).withDayOfMonth(31),
    val ordemRecente: Boolean    = true,   // true=mais recente primeiro, false=mais antigo
)
