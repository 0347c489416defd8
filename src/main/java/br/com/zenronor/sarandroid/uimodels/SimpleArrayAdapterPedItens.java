/*
 * Builds the rows of an order's items, showing product description, unit price, quantity with
 * unit, and line total after discount. Unlike the other adapters, the ItemPedido list itself backs
 * the ArrayAdapter, so the count and getItem follow that list. getView inflates a fresh row on
 * every call, fills it from the item at that position and returns it.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.ItemPedido;

import java.util.List;

/**
 * Adapter personalizado que envolve uma lista de itens do pedido para que esta seja apresentada na tela
 *
 */
public class SimpleArrayAdapterPedItens extends ArrayAdapter<ItemPedido> {
	
	private final Context context;
	
	private final List<ItemPedido> pedItens;
	
	public SimpleArrayAdapterPedItens( Context context, List<ItemPedido> itens ){
		
		// ArrayAdapter keeps this same list object, so pedItens and the parent adapter see the
		// same items.
		super( context, R.layout.list_browse_peditens, itens );
				
		this.context = context;
		this.pedItens = itens;
	}
	
	/**
	 * Controla um ViewHolder(que simboliza um layout) para a exibição dos dados
	 *
	 */
	private class ViewHolder{				
		public TextView textDesc,  textValor, textQtd, textTotal;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// convertView is not used and no holder is stored in a tag, so every call inflates and
		// looks up a new row.
		View ret = inflater.inflate(R.layout.list_browse_peditens, parent, false);
		
		ViewHolder holder;
				
		holder = new ViewHolder();
		
        holder.textDesc = (TextView) ret.findViewById(R.id.descricao_list_peditem);
        holder.textValor = (TextView) ret.findViewById(R.id.valor_list_peditem);
        holder.textQtd = (TextView) ret.findViewById(R.id.quantidade_list_peditem);
        holder.textTotal = (TextView) ret.findViewById(R.id.total_list_peditem);
		
		ItemPedido pedItem = pedItens.get(position);

        double qtd = pedItem.getQuantidade();
        double valor = pedItem.getValor();
        double desconto = pedItem.getDescontoV();

        // The gross total is quantity times unit price. The item's discount is then subtracted
        // from it once. For example, quantity 2 at 10 with discount 1.5 shows 20, minus 1.5,
        // equals 18.5, each formatted by Util.formataValorMonetario.
        double total = qtd * valor;

        // Each item must have a Produto, because its description and unit are read here.
        holder.textDesc.setText(pedItem.getProduto().getDescrDet());
        holder.textValor.setText(Util.formataValorMonetario(valor));
        holder.textQtd.setText(qtd + " " + pedItem.getProduto().getUnidade());
        holder.textTotal.setText(Util.formataValorMonetario(total) + " (-" + Util.formataValorMonetario(desconto) + ") = " + Util.formataValorMonetario(total - desconto));
		
        return ret;
	}
	
}
