/*
 * Adapter listing clients with their order count and time since their last purchase, reporting
 * taps through onItemClick. Each row parses ultimaCompra as an ISO date, counts the days up to a
 * "today" fixed when the adapter was built, and reformats the date as dd/MM/yyyy. An unparseable
 * date falls back to zero days and the raw string.
 */
package br.com.zenronor.sarandroid.uimodels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.vo.ClientePositivacao

import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class PositivacaoAdapter(
    private val items: List<ClientePositivacao>,
    private val onItemClick: (ClientePositivacao) -> Unit
) : RecyclerView.Adapter<PositivacaoAdapter.ViewHolder>() {

    private val displayFormat = DateTimeFormat.forPattern("dd/MM/yyyy")
    /**
     * Captured once, so an adapter kept alive past midnight still counts days from its creation
     * date.
     */
    private val today = LocalDate.now()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNome: TextView = view.findViewById(R.id.tv_nome_positivacao)
        val tvDias: TextView = view.findViewById(R.id.tv_dias_positivacao)
        val tvMunicipio: TextView = view.findViewById(R.id.tv_municipio_positivacao_item)
        val tvPedidos: TextView = view.findViewById(R.id.tv_pedidos_positivacao)
        val tvUltimaCompra: TextView = view.findViewById(R.id.tv_ultima_compra_positivacao_item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_positivacao_cliente, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context

        holder.tvNome.text = item.nomeCliente
        holder.tvMunicipio.text = item.nomeMunicipio ?: ""
        holder.tvPedidos.text = ctx.getString(R.string.positivacao_qtd_pedidos, item.qtdPedidos)

        // Any exception from parsing, not only a format mismatch, is caught and treated as an
        // unknown date.
        val lastDate = try {
            LocalDate.parse(item.ultimaCompra)
        } catch (e: Exception) {
            null
        }

        // Counts whole days from the last purchase to today: a purchase ten days back gives 10, a
        // future date gives a negative number, and an unknown date shows 0.
        val daysMorto = if (lastDate != null) Days.daysBetween(lastDate, today).days else 0
        holder.tvDias.text = ctx.getString(R.string.positivacao_dias_sem_compra, daysMorto)

        // Without a parsed date the stored string is shown exactly as received.
        val displayDate = if (lastDate != null) displayFormat.print(lastDate) else item.ultimaCompra
        holder.tvUltimaCompra.text = ctx.getString(R.string.positivacao_ultima_compra, displayDate)

        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
