/*
 * Shows purchase-history rows in a RecyclerView, one row per product, with its description,
 * quantity and unit, total value, unit price and a chip for the days since the last purchase. A
 * submitted list is diffed by DIFF, and each visible row is filled by onBindViewHolder through the
 * views cached in ViewHolder. The currency formatter and the callback live in the companion
 * object, so every adapter instance shares them.
 */
package br.com.zenronor.sarandroid.consulta.historico

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.uimodels.vo.HistoList
import com.google.android.material.chip.Chip
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

class HistoricoAdapter : ListAdapter<HistoList, HistoricoAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<HistoList>() {
            override fun areItemsTheSame(a: HistoList, b: HistoList) = a.idProd == b.idProd
            // Only quantity, price and date are compared, so a change in just the description or
            // unit does not rebind the row.
            override fun areContentsTheSame(a: HistoList, b: HistoList) =
                a.qtdade == b.qtdade && a.valor == b.valor && a.data == b.data
        }
        /**
         * Formats as Brazilian real, e.g. 10.0 becomes "R$ 10,00".
         */
        private val currencyFmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDescricao: TextView   = view.findViewById(R.id.tvHistDescricao)
        val tvQtdade: TextView      = view.findViewById(R.id.tvHistQtdade)
        val tvValorTotal: TextView  = view.findViewById(R.id.tvHistValorTotal)
        val tvPrecoMedio: TextView  = view.findViewById(R.id.tvHistPrecoMedio)
        val chipDias: Chip          = view.findViewById(R.id.chipHistDias)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_historico_produto, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item    = getItem(position)
        val context = holder.itemView.context

        holder.tvDescricao.text   = item.descricao
        holder.tvQtdade.text      = "${formatQty(item.qtdade)} ${item.unidade ?: ""}"
        // The total is quantity times unit price, e.g. 2.5 × 4.0 = 10.0, shown as "R$ 10,00".
        holder.tvValorTotal.text  = currencyFmt.format(item.qtdade * item.valor)
        holder.tvPrecoMedio.text  = "unit. ${currencyFmt.format(item.valor)}"

        if (item.data != null) {
            // Whole days elapsed since the last purchase, never negative
            val dias = ((Date().time - item.data.time) / 86_400_000L).toInt().coerceAtLeast(0)
            // The division truncates elapsed milliseconds, so 36 hours gives 1 ("ontem"), while a
            // future date is clamped to 0 ("hoje").
            val chipText = when (dias) {
                0    -> "hoje"
                1    -> "ontem"
                else -> "${dias}d"
            }
            // 0–7 days is green, 8–20 orange, and 21 or more muted; text is white in every case.
            val (bgColorRes, textColorRes) = when {
                dias <= 7  -> R.color.color_green      to android.R.color.white
                dias <= 20 -> R.color.color_orange     to android.R.color.white
                else       -> R.color.color_text_muted to android.R.color.white
            }
            // A recycled holder may have had its chip hidden by an earlier row, so the chip must
            // be made visible again.
            holder.chipDias.visibility = View.VISIBLE
            holder.chipDias.text = chipText
            holder.chipDias.chipBackgroundColor = ColorStateList.valueOf(
                ContextCompat.getColor(context, bgColorRes)
            )
            holder.chipDias.setTextColor(
                ContextCompat.getColor(context, textColorRes)
            )
        } else {
            // Hiding the chip stops a recycled view from keeping a stale day count from an earlier
            // row.
            holder.chipDias.visibility = View.GONE
        }
    }

    /**
     * Whole quantities print with no decimals (3.0 gives "3"), and any others get two decimals
     * with a comma (2.5 gives "2,50").
     */
    private fun formatQty(qty: Double): String =
        if (qty == qty.toLong().toDouble()) qty.toLong().toString()
        else String.format(Locale("pt", "BR"), "%.2f", qty)
}
