@file:JvmName("CicloCompraKt")

package br.com.zenronor.sarandroid.consulta.ranking

/** Acumula os totais na ordem dada e classifica cada um em A/B/C pela fração acumulada antes dele. */
internal fun curvaAbc(totaisOrdenadosDesc: List<Double>): List<CurvaAbc> {
    val total = totaisOrdenadosDesc.sum()
    if (total <= 0.0) return totaisOrdenadosDesc.map { CurvaAbc.C }
    var acumulado = 0.0
    return totaisOrdenadosDesc.map { v ->
        val antes = acumulado / total
        acumulado += v
        when {
            antes < 0.80 -> CurvaAbc.A
            antes < 0.95 -> CurvaAbc.B
            else -> CurvaAbc.C
        }
    }
}
