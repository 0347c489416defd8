/*
 * Order query filter whose date defaults are computed per instance, spanning January 1 to December
 * 31 of the current year; status -1, ordemRecente true.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import org.joda.time.LocalDate

data class PedidoFilter(
    val clienteTexto: String? = null,
    val status: Int               = -1,
    val de: LocalDate             = LocalDate.now().withDayOfYear(1),
    val ate: LocalDate            = LocalDate.now().withMonthOfYear(12).withDayOfMonth(31),
    val ordemRecente: Boolean     = true
)
