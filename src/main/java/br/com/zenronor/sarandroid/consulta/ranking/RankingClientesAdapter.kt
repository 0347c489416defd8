/*
 * Turns a list of ranked client items into RecyclerView cards, inflating item_ranking_cliente for
 * each holder and filling rank, name, curve pill, location and orders line, total, last-order
 * text, situation pill and overdue badge. Positions index straight into the list as given, and a
 * tap passes that row's whole item to the supplied callback. Money formatting goes to Util, while
 * pill colours, labels and relative dates go to RankingUi.
 */
package br.com.zenronor.sarandroid.consulta.ranking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util

/** Adapter do card de cliente do ranking. */
class RankingClientesAdapter(
    private val items: List<RankingClienteItem>,
    private val onItemClick: (RankingClienteItem) -> Unit
) : RecyclerView.Adapter<RankingClientesAdapter.ViewHolder>() {

    /**
     * Looks up all eight TextViews once when the holder is created, so each bind only assigns
     * values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRank: TextView = view.findViewById(R.id.tv_rank)
        val tvNome: TextView = view.findViewById(R.id.tv_nome)
        val tvCurva: TextView = view.findViewById(R.id.tv_curva)
        val tvLocal: TextView = view.findViewById(R.id.tv_local)
        val tvTotal: TextView = view.findViewById(R.id.tv_total)
        val tvUltimoPedido: TextView = view.findViewById(R.id.tv_ultimo_pedido)
        val tvSituacao: TextView = view.findViewById(R.id.tv_situacao)
        val tvVencido: TextView = view.findViewById(R.id.tv_vencido)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ranking_cliente, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context
        val c = item.row

        // Set again on every bind because holders are recycled; the lambda captures this
        // position's item and replaces the previous row's listener.
        holder.itemView.setOnClickListener { onItemClick(item) }

        holder.tvRank.text = item.posicao.toString()
        holder.tvNome.text = c.nome

        // Curva + pill colorido
        holder.tvCurva.text = ctx.getString(R.string.rc_curva, item.curva.name)
        RankingUi.pill(holder.tvCurva, RankingUi.curvaCor(item.curva))

        // Local + quantidade de pedidos + ticket médio
        val ticket = Util.formataValorMonetario(item.ticketMedio)
        // Keeps only non-null, non-blank parts joined by "/", so municipio "Campinas" with uf "SP"
        // gives "Campinas/SP", uf alone gives "SP", and neither gives "", which selects the string
        // without location.
        val local = listOfNotNull(
            c.municipio?.takeIf { it.isNotBlank() },
            c.uf?.takeIf { it.isNotBlank() }
        ).joinToString("/")
        holder.tvLocal.text = if (local.isNotEmpty()) {
            ctx.getString(R.string.rc_linha_local_pedidos, local, c.qtdPedidos, ticket)
        } else {
            ctx.getString(R.string.rc_linha_pedidos, c.qtdPedidos, ticket)
        }

        // Total + último pedido (relativo)
        holder.tvTotal.text = Util.formataValorMonetario(c.total)
        // The days since the last purchase are passed as a number, and RankingUi turns them into
        // the relative text.
        holder.tvUltimoPedido.text = RankingUi.ultimoPedido(ctx, item.ciclo.diasSemComprar)

        // Situação + saúde do ciclo + vencido
        holder.tvSituacao.setText(RankingUi.situacaoLabel(item.ciclo.situacao))
        RankingUi.pill(holder.tvSituacao, RankingUi.situacaoCor(item.ciclo.situacao))

        // Visibility is set in both cases so a recycled holder never keeps a previous row's badge;
        // the pill styling is applied only when the badge is shown.
        holder.tvVencido.visibility = if (item.temVencido) View.VISIBLE else View.GONE
        if (item.temVencido) {
            RankingUi.pill(holder.tvVencido, R.color.color_red)
        }
    }

    override fun getItemCount() = items.size
}
