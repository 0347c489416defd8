/*
 * Shows a list of receivable entries as rows inflated from item_ctr, each ViewHolder caching its
 * six text views. onBindViewHolder reads the item's derived balance and due-date properties, then
 * sets the row's texts and colours. Rows are recycled, so both status branches set the colour of
 * the status, due date and balance. A row that showed an overdue entry therefore does not keep the
 * overdue colour. The client name appears only when the adapter was built with showCliente.
 */
package br.com.zenronor.sarandroid.cliente

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util

class CTRAdapter(
    private val items: List<CTRItem>,
    private val showCliente: Boolean
) : RecyclerView.Adapter<CTRAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCliente: TextView = view.findViewById(R.id.tv_cliente)
        val tvNumero: TextView = view.findViewById(R.id.tv_numero)
        val tvSaldo: TextView = view.findViewById(R.id.tv_saldo)
        val tvEmissao: TextView = view.findViewById(R.id.tv_emissao)
        val tvVencimento: TextView = view.findViewById(R.id.tv_vencimento)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ctr, parent, false)
        return ViewHolder(view)
    }

    /**
     * The status branch depends on CTRItem's getters, which read the clock. A row bound just
     * before its due time and again just after will change from the not-yet-due branch to the
     * overdue one.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val ctx: Context = holder.itemView.context
        val colorPositivo = ContextCompat.getColor(ctx, R.color.color_produto_destaque)
        val colorNegativo = ContextCompat.getColor(ctx, R.color.color_ctr_vencida)

        // Nome do cliente (apenas quando showCliente)
        holder.tvCliente.apply {
            // A blank name is hidden even when showCliente is true. GONE collapses the row's space
            // instead of leaving a gap.
            if (showCliente && item.nomeCliente.isNotBlank()) {
                visibility = View.VISIBLE
                text = item.nomeCliente
            } else {
                visibility = View.GONE
            }
        }

        // Número
        holder.tvNumero.text = item.numero

        // Saldo (valor restante)
        holder.tvSaldo.text = Util.formataValorMonetario(item.saldo)

        // Datas
        holder.tvEmissao.text = ctx.getString(R.string.ctr_emissao, Util.formatDate(item.emissao))
        holder.tvVencimento.text = Util.formatDate(item.vencimento)

        // Status / dias
        if (item.isVencida) {
            // This count is truncated to whole elapsed days. An entry 47 hours past due shows 1,
            // and one under 24 hours late shows 0.
            val dias = item.diasAtraso
            holder.tvStatus.text = ctx.getString(R.string.ctr_vencida_ha, dias)
            holder.tvStatus.setTextColor(colorNegativo)
            holder.tvVencimento.setTextColor(colorNegativo)
            holder.tvSaldo.setTextColor(colorNegativo)
        } else {
            val dias = item.diasParaVencer
            // Zero means less than a full day remains, because diasParaVencer truncates. A settled
            // balance or a missing due date also gives zero, so those are labelled first.
            holder.tvStatus.text = when {
                // This uses the same 0.01 threshold as CTRItem, so a floating-point remainder such
                // as 0.004 is labelled settled.
                item.saldo <= 0.01 -> ctx.getString(R.string.ctr_quitada)
                item.vencimento == null -> ""
                dias == 0 -> ctx.getString(R.string.ctr_vence_hoje)
                else -> ctx.getString(R.string.ctr_vence_em, dias)
            }
            holder.tvStatus.setTextColor(colorPositivo)
            holder.tvVencimento.setTextColor(ContextCompat.getColor(ctx, R.color.color_on_surface_60))
            holder.tvSaldo.setTextColor(colorPositivo)
        }
    }

    override fun getItemCount() = items.size
}
