/*
 * Binds PedidoList items to item_pedido_consulta rows and diffs submitted lists with
 * PedidoAdapter.DIFF. Each bind formats the number, total and date with shared pt-BR formatters.
 * It paints a status chip from the status constant, shows the bonificação tag only for that type,
 * and forwards taps to onClick.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.pedido.PedidoAdapter
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList
import br.com.zenronor.sarandroid.vo.Pedido

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class PedidoConsultaAdapter(
    private val onClick: (PedidoList) -> Unit
) : ListAdapter<PedidoList, PedidoConsultaAdapter.ViewHolder>(PedidoAdapter.DIFF) {

    /**
     * Looks up the six TextViews once per holder, so each later bind only sets values.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNumero: TextView = view.findViewById(R.id.tv_numero)
        val tvTotal: TextView = view.findViewById(R.id.tv_total)
        val tvRazao: TextView = view.findViewById(R.id.tv_razao)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
        val tvTipo: TextView = view.findViewById(R.id.tv_tipo)
        val tvData: TextView = view.findViewById(R.id.tv_data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pedido_consulta, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val p = getItem(position)
        val ctx = holder.itemView.context

        // Pads to six digits, so 42 shows as "Nº 000042"; longer numbers print unpadded.
        holder.tvNumero.text = "Nº %06d".format(p.numero)
        holder.tvTotal.text = currencyFmt.format(p.total)
        holder.tvRazao.text = p.razao ?: "—"

        // Status chip
        val (statusTxt, statusColor) = when (p.status) {
            // Each known status yields a label and colour pair; any other value gets a muted "?"
            // chip.
            Pedido.STATUS_PENDENTE -> "Pendente"  to ContextCompat.getColor(ctx, R.color.color_orange)
            Pedido.STATUS_LIBERADO -> "Liberado"  to ContextCompat.getColor(ctx, R.color.color_jcs_blue)
            Pedido.STATUS_ENVIADO -> "Enviado"   to ContextCompat.getColor(ctx, R.color.color_purple)
            Pedido.STATUS_EMITIDO -> "Emitido"   to ContextCompat.getColor(ctx, R.color.color_green)
            Pedido.STATUS_CANCELADO -> "Cancelado" to ContextCompat.getColor(ctx, R.color.color_red)
            else -> "?"         to ContextCompat.getColor(ctx, R.color.color_text_muted)
        }
        holder.tvStatus.text = statusTxt
        holder.tvStatus.background = GradientDrawable().apply {
            // 4dp converted to pixels, e.g. 8px at density 2.0. A fresh drawable per bind keeps
            // recycled chips from sharing a colour.
            cornerRadius = 4f * ctx.resources.displayMetrics.density
            setColor(statusColor)
        }

        // Tipo bonificação
        if (p.tipo == Pedido.TIPO_BONIFICACAO) {
            holder.tvTipo.text = ctx.getString(R.string.tipo_pedido_bonificacao)
            holder.tvTipo.visibility = View.VISIBLE
        } else {
            // Hiding is explicit because a recycled holder may still show the tag from an earlier
            // bonificação row.
            holder.tvTipo.visibility = View.GONE
        }

        // Data
        holder.tvData.text = p.data?.let { dateFmt.format(it) } ?: "—"

        // Re-set on every bind so a recycled row reports the order it currently shows.
        holder.itemView.setOnClickListener { onClick(p) }
    }

    companion object {
        /**
         * Shared by all instances, so no formatter is built per row; pt-BR output looks like R$
         * 1.234,50.
         */
        private val currencyFmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
        /**
         * Day, month, then four-digit year, each zero-padded.
         */
        private val dateFmt     = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
    }
}
