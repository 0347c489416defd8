/*
 * Adapter for a ranked product list built from HistoList items: each row shows its position,
 * description, product code with unit, and a detail line joining quantity, unit, formatted value
 * and date. Tapping a row hands its item to onItemClick, and the ranking follows the order of the
 * list as given.
 */
package br.com.zenronor.sarandroid.uimodels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.uimodels.vo.HistoList

class RankingProdutosAdapter(
    private val items: List<HistoList>,
    private val onItemClick: (HistoList) -> Unit
) : RecyclerView.Adapter<RankingProdutosAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRank: TextView = view.findViewById(R.id.tv_rank)
        val tvNome: TextView = view.findViewById(R.id.tv_nome)
        val tvCodigoUnidade: TextView = view.findViewById(R.id.tv_codigo_unidade)
        val tvDetalhe: TextView = view.findViewById(R.id.tv_detalhe)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ranking_produto, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context
        // Set again on each bind because a recycled view would otherwise report the item it showed
        // before.
        holder.itemView.setOnClickListener { onItemClick(item) }

        holder.tvRank.text = "#${position + 1}"
        holder.tvNome.text = item.descricao
        holder.tvCodigoUnidade.text = ctx.getString(
            R.string.ranking_cod_unidade,
            item.idProd,
            item.unidade.orEmpty()
        )

        val qtd = formatQtd(item.qtdade)
        // A null unit becomes empty text, so the detail line still formats without it.
        val unidade = item.unidade.orEmpty()
        val valor = Util.formataValorMonetario(item.valor)
        val data = Util.formatDate(item.data)
        holder.tvDetalhe.text = ctx.getString(R.string.ranking_detalhe_item, qtd, unidade, valor, data)
    }

    override fun getItemCount() = items.size

    /**
     * Whole quantities print without decimals and others with one digit: 12.0 prints as "12" while
     * 0.74 prints as "0.7", using the default locale's decimal separator.
     */
    private fun formatQtd(qtd: Double): String =
        if (qtd == Math.floor(qtd)) qtd.toLong().toString()
        else String.format("%.1f", qtd)
}
