/*
 * Shows products as selectable cards in a RecyclerView and tracks a multi-selection by product id.
 * Each bind reads selectionMode and selectedIds to decide whether the checkbox and checked card
 * state appear. It fills the text fields from the Produto, hiding optional rows when their value
 * is blank or the literal "null". The selection methods change the shared mode and id set first
 * and then notify the adapter, so the rows are redrawn with the new state. updateItems swaps the
 * list and drops any selected ids that are no longer present.
 */
package br.com.zenronor.sarandroid.produto

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.vo.Produto
import com.google.android.material.card.MaterialCardView

/**
 * onItemClick fires for every tap in both modes, so the caller chooses whether a tap toggles
 * selection or does something else.
 */
class ProdutoBrowserAdapter(
    private var items: List<Produto>,
    private val onItemClick: (Produto) -> Unit
) : RecyclerView.Adapter<ProdutoBrowserAdapter.ViewHolder>() {

    var selectionMode = false
        private set

    /**
     * Keyed by id rather than by position, so a selection survives reordering, and products
     * sharing an id are selected together.
     */
    private val selectedIds = mutableSetOf<Int>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view as MaterialCardView
        val cbSelect: CheckBox = view.findViewById(R.id.cb_select)
        val tvCodigo: TextView = view.findViewById(R.id.tv_codigo)
        val tvUnidade: TextView = view.findViewById(R.id.tv_unidade)
        val tvNome: TextView = view.findViewById(R.id.tv_nome)
        val tvRefClasse: TextView = view.findViewById(R.id.tv_ref_classe)
        val tvPrecos: TextView = view.findViewById(R.id.tv_precos)
        val tvEstoque: TextView = view.findViewById(R.id.tv_estoque)
        val tvMarca: TextView = view.findViewById(R.id.tv_marca)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_browse_produto, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val produto = items[position]
        val ctx = holder.itemView.context
        val isSelected = produto.id in selectedIds

        // Set again on each bind because holders are recycled, so the listener captures this
        // position's product.
        holder.itemView.setOnClickListener { onItemClick(produto) }

        // Both branches set checkable and checked, so a recycled holder never keeps another row's
        // selection look.
        if (selectionMode) {
            holder.cbSelect.visibility = View.VISIBLE
            holder.cbSelect.isChecked = isSelected
            holder.card.isCheckable = true
            holder.card.isChecked = isSelected
        } else {
            holder.cbSelect.visibility = View.GONE
            holder.card.isCheckable = false
            holder.card.isChecked = false
        }

        // The promotional color marks both the code and the prices.
        val corNome = if (produto.isPrecoPromocional)
            ContextCompat.getColor(ctx, R.color.color_preco_promocional)
        else
            ContextCompat.getColor(ctx, R.color.color_produto_destaque)

        holder.tvCodigo.text = produto.codigo.orEmpty()
        holder.tvCodigo.setTextColor(corNome)

        // A blank value or the literal text "null" counts as absent, and this same unidade is
        // reused in the stock line.
        val unidade = produto.unidade?.takeIf { it.isNotBlank() && it != "null" }
        if (unidade != null) {
            holder.tvUnidade.text = ctx.getString(R.string.browse_produto_unidade, unidade)
            holder.tvUnidade.visibility = View.VISIBLE
        } else {
            holder.tvUnidade.visibility = View.GONE
        }

        // A non-blank descrDet wins, then nome, then an empty string.
        holder.tvNome.text = produto.descrDet?.takeIf { it.isNotBlank() } ?: produto.nome.orEmpty()

        // Referência e classe (A, B ou C) na mesma linha
        val referencia = produto.referencia?.takeIf { it.isNotBlank() && it != "null" }
        // Only exactly "A", "B" or "C" is shown, so a value such as "D" or "a" is dropped.
        val classe = produto.classe?.takeIf { it.isNotBlank() && it != "null" && it in listOf("A", "B", "C") }
        holder.tvRefClasse.text = when {
            referencia != null && classe != null ->
                ctx.getString(R.string.browse_produto_ref_classe, referencia, classe)
            referencia != null -> ctx.getString(R.string.browse_produto_ref, referencia)
            classe != null -> ctx.getString(R.string.browse_produto_classe, classe)
            else -> ""
        }
        // Hides the row in the else case, where the text is empty.
        holder.tvRefClasse.visibility = if (holder.tvRefClasse.text.isNotBlank()) View.VISIBLE else View.GONE

        val vista  = Util.formataValorMonetario(produto.valor1)
        val prazo1 = Util.formataValorMonetario(produto.valor2)
        val prazo2 = Util.formataValorMonetario(produto.valor3)
        holder.tvPrecos.text = ctx.getString(R.string.produto_precos, vista, prazo1, prazo2)
        holder.tvPrecos.setTextColor(corNome)

        val qtd = formatQtd(produto.qtdEstoque)
        holder.tvEstoque.text = ctx.getString(R.string.browse_produto_estoque, qtd, unidade.orEmpty())

        val marca = produto.marca?.takeIf { it.isNotBlank() && it != "null" }
        if (marca != null) {
            holder.tvMarca.text = ctx.getString(R.string.browse_produto_marca, marca)
            holder.tvMarca.visibility = View.VISIBLE
        } else {
            holder.tvMarca.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = items.size

    // ─── Seleção múltipla ────────────────────────────────────────────────────

    fun enterSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    fun exitSelectionMode() {
        selectionMode = false
        selectedIds.clear()
        notifyDataSetChanged()
    }

    fun toggleSelection(produto: Produto) {
        if (produto.id in selectedIds) selectedIds.remove(produto.id)
        else selectedIds.add(produto.id)
        // Linear search, and if the product is not in items, the set still changes but no row is
        // redrawn.
        val idx = items.indexOfFirst { it.id == produto.id }
        if (idx >= 0) notifyItemChanged(idx)
    }

    fun selectAll() {
        // Adds to the existing set without clearing it.
        items.forEach { selectedIds.add(it.id) }
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedIds.clear()
        notifyDataSetChanged()
    }

    /**
     * The result follows the order of items, not the order in which products were selected.
     */
    fun getSelectedProducts(): List<Produto> = items.filter { it.id in selectedIds }
    fun getSelectedCount(): Int = selectedIds.size

    fun updateItems(newItems: List<Produto>) {
        items = newItems
        // Prunes selections whose product vanished, so getSelectedCount matches what
        // getSelectedProducts can return.
        selectedIds.retainAll(newItems.map { it.id }.toSet())
        notifyDataSetChanged()
    }

    /**
     * Whole numbers drop the decimals, so 5.0 gives "5" and 2.5 gives "2.50", with the separator
     * set by the default locale.
     */
    private fun formatQtd(qtd: Double): String =
        if (qtd == Math.floor(qtd)) qtd.toLong().toString() else String.format("%.2f", qtd)
}
