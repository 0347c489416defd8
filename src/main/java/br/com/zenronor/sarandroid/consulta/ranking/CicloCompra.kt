package br.com.zenronor.sarandroid.consulta.ranking

import org.joda.time.Days
import org.joda.time.LocalDate
import kotlin.math.roundToInt

/** Métricas do ciclo de compra de um cliente, derivadas das datas das suas compras. Puro. */
data class CicloCompra(
    val ultimaCompra: LocalDate?,
    val diasSemComprar: Int?,      // dias desde a última compra até hoje
    val cicloDias: Int?,           // intervalo médio entre compras
    val proximaPrevista: LocalDate?,
    val situacao: SituacaoCiclo,
) {
    companion object {
        /**
         * Com ≥2 compras distintas: intervalo médio = (última − primeira)/(n−1). Situação
         * compara os dias parados com o ciclo: <=1.2× em dia, <=2× atrasado, senão sumido.
         * Com 1 só compra (ou nenhuma) não há ciclo → [SituacaoCiclo.SEM_CICLO].
         */
        fun calcula(datas: List<LocalDate>, hoje: LocalDate = LocalDate.now()): CicloCompra {
            // LocalDate é Comparable<ReadablePartial>, por isso o comparador explícito
            val ds = datas.distinct().sortedWith { a, b -> a.compareTo(b) }
            // Duplicate dates were removed, so several purchases on one day count once.
            val ultima = ds.lastOrNull()
            val diasSem = ultima?.let { Days.daysBetween(it, hoje).days }
            // One purchase, or none, leaves no interval to average. diasSem is still reported when
            // there is a purchase.
            if (ds.size < 2 || ultima == null || diasSem == null) {
                return CicloCompra(ultima, diasSem, null, null, SituacaoCiclo.SEM_CICLO)
            }
            // For example, 3 dates with the first and last 30 days apart give 30/2 = 15 days. The
            // cycle is never below 1.
            val ciclo = (Days.daysBetween(ds.first(), ultima).days.toDouble() / (ds.size - 1))
                .roundToInt().coerceAtLeast(1)
            val situacao = when {
                // With a 15-day cycle, up to 18 idle days is EM_DIA, up to 30 is ATRASADO, and
                // beyond that is SUMIDO.
                diasSem <= ciclo * 1.2 -> SituacaoCiclo.EM_DIA
                diasSem <= ciclo * 2 -> SituacaoCiclo.ATRASADO
                else -> SituacaoCiclo.SUMIDO
            }
            return CicloCompra(ultima, diasSem, ciclo, ultima.plusDays(ciclo), situacao)
        }
    }
}
