/*
 * Holds one receivable entry. Balance and due status are derived on each read from the current
 * clock, so they change over time while the object stays the same.
 */
package br.com.zenronor.sarandroid.cliente

import java.util.Date

data class CTRItem(
    val idCtr: Int,
    val numero: String,
    val emissao: Date?,
    val vencimento: Date?,
    val valor: Double,
    val recebido: Double,
    val nomeCliente: String = ""
) {
    val saldo get() = valor - recebido
    val isVencida: Boolean get() {
        // Balances of 0.01 or less count as settled and are never overdue.
        if (saldo <= 0.01) return false
        val venc = vencimento?.time ?: return false
        return venc < System.currentTimeMillis()
    }
    val diasAtraso: Int get() {
        if (!isVencida) return 0
        val venc = vencimento?.time ?: return 0
        return ((System.currentTimeMillis() - venc) / (1000L * 60 * 60 * 24)).toInt()
    }
    val diasParaVencer: Int get() {
        if (saldo <= 0.01) return 0
        val venc = vencimento?.time ?: return 0
        val diff = venc - System.currentTimeMillis()
        if (diff <= 0) return 0
        // Integer division truncates, so 47 hours remaining gives 1.
        return (diff / (1000L * 60 * 60 * 24)).toInt()
    }
}
