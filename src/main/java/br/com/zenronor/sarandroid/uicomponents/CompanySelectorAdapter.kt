/*
 * Adapter that lists companies in a RecyclerView, marks the one whose id equals activeEmpresaId
 * with a checkmark, and reports taps through onItemClick. The list and the active id are read-only
 * constructor values, so showing a different selection takes a new adapter.
 */
package br.com.zenronor.sarandroid.uicomponents

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.vo.Empresa

class CompanySelectorAdapter(
    private val empresas: List<Empresa>,
    private val activeEmpresaId: Int,
    private val onItemClick: (Empresa) -> Unit
) : RecyclerView.Adapter<CompanySelectorAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNome: TextView = view.findViewById(R.id.tv_empresa_nome)
        val ivCheck: ImageView = view.findViewById(R.id.iv_checkmark)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_company, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val empresa = empresas[position]
        holder.tvNome.text = empresa.nome
        // GONE rather than INVISIBLE, so rows that are not active reserve no space for the icon.
        holder.ivCheck.visibility = if (empresa.id == activeEmpresaId) View.VISIBLE else View.GONE
        // The listener is replaced on each bind, so a recycled row always reports the company it
        // now shows.
        holder.itemView.setOnClickListener { onItemClick(empresa) }
    }

    override fun getItemCount() = empresas.size
}
