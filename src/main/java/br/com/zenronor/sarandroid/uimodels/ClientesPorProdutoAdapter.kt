/*
 * Adapter that shows a ranked list of client purchase rows: position, client name, municipality,
 * quantity with a unit, total value, last purchase date and order count. The unit is given once
 * for the whole list and repeated on every row. Rows keep the order of the list as given, so the
 * rank is simply the position plus one.
 */
package br.com.zenronor.sarandroid.uimodels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.database.PedidoConsultaDB

class ClientesPorProdutoAdapter(
    private val items: List<PedidoConsultaDB.ClienteCompraRow>,
    private val unidade: String?
) : RecyclerView.Adapter<ClientesPorProdutoAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRank: TextView = view.findViewById(R.id.tv_rank)
        val tvNome: TextView = view.findViewById(R.id.tv_nome)
        val tvMunicipio: TextView = view.findViewById(R.id.tv_municipio)
        val tvLinha1: TextView = view.findViewById(R.id.tv_linha1)
        val tvLinha2: TextView = view.findViewById(R.id.tv_linha2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cliente_compra, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context

        // Rank is 1-based: position 0 shows "#1".
        holder.tvRank.text = "#${position + 1}"

        // fantasia is used unless it is null or blank; otherwise razao, or empty text if razao is
        // null.
        holder.tvNome.text = if (!item.fantasia.isNullOrBlank()) item.fantasia else item.razao.orEmpty()

        val municipio = item.municipio
        val uf = item.uf
        // With both parts the combined format string is used, with only municipio it stands alone,
        // and a missing municipio gives empty text even when uf is set.
        holder.tvMunicipio.text = when {
            !municipio.isNullOrBlank() && !uf.isNullOrBlank() ->
                ctx.getString(R.string.clientes_por_produto_municipio, municipio, uf)
            !municipio.isNullOrBlank() -> municipio
            else -> ""
        }
        // Visibility is decided from the text just set, so an empty result takes no space.
        holder.tvMunicipio.visibility =
            if (!holder.tvMunicipio.text.isNullOrBlank()) View.VISIBLE else View.GONE

        holder.tvLinha1.text = ctx.getString(
            R.string.clientes_por_produto_linha1,
            formatQtd(item.qtdTotal),
            unidade.orEmpty(),
            Util.formataValorMonetario(item.valorTotal)
        )

        holder.tvLinha2.text = ctx.getString(
            R.string.clientes_por_produto_linha2,
            Util.formatDate(item.ultimaCompra),
            item.qtdPedidos
        )
    }

    override fun getItemCount() = items.size

    /**
     * Whole quantities drop the decimals and others keep one digit, e.g. 3.0 gives "3" and 2.46
     * gives "2.5"; String.format uses the default locale, so the separator may be a comma.
     */
    private fun formatQtd(qtd: Double): String =
        if (qtd == Math.floor(qtd)) qtd.toLong().toString()
        else String.format("%.1f", qtd)
}
