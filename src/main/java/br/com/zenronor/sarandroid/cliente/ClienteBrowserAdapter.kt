/*
 * Binds each Cliente to a list row with a status colour and an optional badge chosen from the
 * overdue and inactive flags. The row shows the display name with the legal name as a second line,
 * the town, and the days since the last order, coloured by age. Tap, long-press and the profile
 * icon each pass the row's Cliente to a callback, so the hosting screen decides what happens. The
 * list is fixed at construction, and the adapter has no method to replace it.
 */
package br.com.zenronor.sarandroid.cliente

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.vo.Cliente
import org.joda.time.Days
import org.joda.time.LocalDate

class ClienteBrowserAdapter(
    private val items: List<Cliente>,
    private val onItemClick: (Cliente) -> Unit,
    private val onItemLongClick: (Cliente) -> Unit,
    private val onVerCadastro: (Cliente) -> Unit
) : RecyclerView.Adapter<ClienteBrowserAdapter.ViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row repeats no
     * findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val statusBar: View       = view.findViewById(R.id.status_bar)
        val tvCodigo: TextView    = view.findViewById(R.id.tv_codigo)
        val tvBadge: TextView     = view.findViewById(R.id.tv_badge)
        val tvNome: TextView      = view.findViewById(R.id.tv_nome)
        val tvSecundario: TextView = view.findViewById(R.id.tv_secundario)
        val tvMunicipio: TextView = view.findViewById(R.id.tv_municipio)
        val tvUltimoPedido: TextView = view.findViewById(R.id.tv_ultimo_pedido)
        val btnVerCadastro: ImageView = view.findViewById(R.id.btn_ver_cadastro)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_browse_cliente, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every optional view gets its visibility set in both directions, because a recycled row may
     * still show the badge, second line or last-order text of a previous client.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cliente = items[position]
        val context = holder.itemView.context

        // Cor da barra e do código conforme status
        val (colorRes, badgeLabel) = when {
            cliente.ctr_vencido == 1 -> R.color.color_ctr_vencida to
                    context.getString(R.string.browse_cliente_badge_inadimplente)
            cliente.inativo == 1     -> R.color.color_cliente_inativo to
                    context.getString(R.string.browse_cliente_badge_inativo)
            else                     -> R.color.color_jcs_blue to null
        }

        val color = ContextCompat.getColor(context, colorRes)
        holder.statusBar.setBackgroundColor(color)
        holder.tvCodigo.text = context.getString(R.string.browse_cliente_codigo, cliente.idErp)
        holder.tvCodigo.setTextColor(color)

        if (badgeLabel != null) {
            holder.tvBadge.text = badgeLabel
            // The badge background takes the same status colour as the bar and the code.
            holder.tvBadge.backgroundTintList = ColorStateList.valueOf(color)
            holder.tvBadge.visibility = View.VISIBLE
        } else {
            holder.tvBadge.visibility = View.GONE
        }

        val fantasia = cliente.fantasia?.trim() ?: ""
        val razao    = cliente.razao?.trim()    ?: ""
        // The trade name is the main text, and the legal name appears beneath it only when it is
        // non-blank and different, so equal names are not shown twice. Without a trade name, the
        // legal name becomes the main text, even if it is empty.
        when {
            fantasia.isNotBlank() -> {
                holder.tvNome.text = fantasia
                if (razao.isNotBlank() && razao != fantasia) {
                    holder.tvSecundario.text = razao
                    holder.tvSecundario.visibility = View.VISIBLE
                } else {
                    holder.tvSecundario.visibility = View.GONE
                }
            }
            else -> {
                holder.tvNome.text = razao
                holder.tvSecundario.visibility = View.GONE
            }
        }

        val municipio = cliente.municipio
        // A missing town, or a town whose name is null or blank, shows a fixed fallback string
        // instead.
        holder.tvMunicipio.text = when {
            municipio != null && !municipio.nome.isNullOrBlank() ->
                "${municipio.nome} · ${municipio.uf}"
            else -> context.getString(R.string.browse_cliente_sem_municipio)
        }

        // A missing or unparseable date returns null, which hides the line entirely.
        val dias = calcularDias(cliente.ultimoPedido)
        when {
            dias != null -> {
                holder.tvUltimoPedido.text = when (dias) {
                    0    -> context.getString(R.string.browse_cliente_comprou_hoje)
                    1    -> context.getString(R.string.browse_cliente_dia_sem_comprar)
                    else -> context.getString(R.string.browse_cliente_dias_sem_comprar, dias)
                }
                // Age bands: 12 days is green, 45 is orange and 120 is red. The bounds 30 and 90
                // fall in the lower band.
                val textColor = when {
                    dias <= 30 -> ContextCompat.getColor(context, R.color.color_green)
                    dias <= 90 -> ContextCompat.getColor(context, R.color.color_orange)
                    else       -> ContextCompat.getColor(context, R.color.color_red)
                }
                holder.tvUltimoPedido.setTextColor(textColor)
                holder.tvUltimoPedido.visibility = View.VISIBLE
            }
            else -> holder.tvUltimoPedido.visibility = View.GONE
        }

        // Listeners are set again on every bind, so a recycled view reports the client now bound
        // to it.
        holder.btnVerCadastro.setOnClickListener { onVerCadastro(cliente) }
        holder.itemView.setOnClickListener { onItemClick(cliente) }
        // Returning true consumes the long press, so a plain click does not also fire.
        holder.itemView.setOnLongClickListener { onItemLongClick(cliente); true }
    }

    override fun getItemCount() = items.size

    /**
     * Expects year, month and day separated by hyphens. Any other number of parts returns null. A
     * non-numeric or out-of-range part also returns null, through the caught exception. The result
     * is the number of whole days from the order date to today's local date, so a later date gives
     * a negative number.
     */
    private fun calcularDias(data: String?): Int? {
        if (data.isNullOrBlank()) return null
        return try {
            val parts = data.split("-")
            if (parts.size != 3) return null
            val compra = LocalDate(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
            Days.daysBetween(compra, LocalDate.now()).days
        } catch (e: Exception) {
            null
        }
    }
}
