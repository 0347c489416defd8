/*
 * Shows a list of PedidoList rows in a RecyclerView. ListAdapter compares each submitted list
 * against the old one through DIFF. onCreateViewHolder inflates item_pedido_consulta, and
 * ViewHolder keeps its six TextViews. onBindViewHolder fills those views with the formatted values
 * and wires the two constructor callbacks to the bound item.
 */
package br.com.zenronor.sarandroid.pedido

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList
import br.com.zenronor.sarandroid.vo.Pedido
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class PedidoAdapter(
    private val onClick:     (PedidoList) -> Unit,
    private val onLongClick: (PedidoList) -> Unit,
) : ListAdapter<PedidoList, PedidoAdapter.ViewHolder>(DIFF) {

    companion object {
        // PedidoConsultaAdapter lists the same rows and uses this callback too.
        internal val DIFF = object : DiffUtil.ItemCallback<PedidoList>() {
            // Rows are matched by id alone, so an item whose fields change keeps its row and is
            // redrawn in place rather than removed and reinserted.
            override fun areItemsTheSame(a: PedidoList, b: PedidoList) = a.id == b.id
            // Only the six fields shown on screen are compared, so a change to any other
            // PedidoList field does not trigger a rebind.
            override fun areContentsTheSame(a: PedidoList, b: PedidoList) =
                a.numero == b.numero && a.total == b.total && a.razao == b.razao &&
                    a.status == b.status && a.tipo == b.tipo && a.data == b.data
        }
        private val currencyFmt = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
        private val dateFmt     = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNumero: TextView = view.findViewById(R.id.tv_numero)
        val tvTotal:  TextView = view.findViewById(R.id.tv_total)
        val tvRazao:  TextView = view.findViewById(R.id.tv_razao)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
        val tvTipo:   TextView = view.findViewById(R.id.tv_tipo)
        val tvData:   TextView = view.findViewById(R.id.tv_data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pedido_consulta, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val ctx  = holder.itemView.context

        // Pads to six digits, so numero 42 shows as "Nº 000042"; longer numbers print in full.
        holder.tvNumero.text = "Nº %06d".format(item.numero)
        holder.tvTotal.text  = currencyFmt.format(item.total)
        holder.tvRazao.text  = item.razao ?: "—"

        // Any status code not listed falls through to "?" in the muted color.
        val (statusText, statusColor) = when (item.status) {
            Pedido.STATUS_PENDENTE  -> Pair("Pendente",  ContextCompat.getColor(ctx, R.color.color_orange))
            Pedido.STATUS_LIBERADO  -> Pair("Liberado",  ContextCompat.getColor(ctx, R.color.color_jcs_blue))
            Pedido.STATUS_ENVIADO   -> Pair("Enviado",   ContextCompat.getColor(ctx, R.color.color_purple))
            Pedido.STATUS_CANCELADO -> Pair("Cancelado", ContextCompat.getColor(ctx, R.color.color_red))
            Pedido.STATUS_EMITIDO   -> Pair("Emitido",   ContextCompat.getColor(ctx, R.color.color_green))
            else -> Pair("?",         ContextCompat.getColor(ctx, R.color.color_text_muted))
        }
        holder.tvStatus.text = statusText
        // A new drawable is built on each bind so rows never share one mutable background. The
        // radius is 4 dp in pixels, so a density of 2.0 gives 8 px.
        val badgeDrawable = GradientDrawable().apply {
            cornerRadius = 4 * ctx.resources.displayMetrics.density
            setColor(statusColor)
        }
        holder.tvStatus.background = badgeDrawable

        // tipo 2 = bonificação
        if (item.tipo == Pedido.TIPO_BONIFICACAO) {
            holder.tvTipo.text = ctx.getString(R.string.tipo_pedido_bonificacao)
            holder.tvTipo.visibility = View.VISIBLE
        } else {
            // Views are recycled, so GONE must be set explicitly or a reused row would keep an
            // earlier bonificação label.
            holder.tvTipo.visibility = View.GONE
        }

        holder.tvData.text = item.data?.let { dateFmt.format(it) } ?: "—"

        // Listeners are reset on every bind so they capture the item now shown. The long-click
        // handler returns true to consume the event, so no plain click follows it.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener { onLongClick(item); true }
    }
}
