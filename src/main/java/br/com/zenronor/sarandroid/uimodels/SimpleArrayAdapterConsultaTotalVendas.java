/*
 * Renders each TotalVendas as a row showing its description and its value formatted as money. The
 * ArrayAdapter parent holds only an empty String array the size of the list, which fixes the row
 * count. getView reads the real data from list by position and recycles rows through the
 * ViewHolder kept in each view's tag.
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
import br.com.zenronor.sarandroid.consulta.vendas.TotalVendas;

import java.util.List;

/**
 * Adapter personalizado que envolve uma lista de totais de vendas para que esta seja apresentada na tela
 *
 */
public class SimpleArrayAdapterConsultaTotalVendas extends ArrayAdapter<String> {
	
	private final Context context;
	
	private final List<TotalVendas> list;
	
	public SimpleArrayAdapterConsultaTotalVendas( Context context, List<TotalVendas> list ){
		// The list size is read once here, so items added to list later do not become rows, and
		// removing items makes getView read past the end.
		super( context, R.layout.list_consulta_total_vendas, new String[list.size()] );
				
		this.context = context;
		this.list = list;
	}
	
	/**
	 * Controla um ViewHolder(que simboliza um layout) para a exibição dos dados
	 *
	 */
	private static class ViewHolder{				
		public TextView desc, valor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// The row is inflated, and its two TextViews are looked up, only for a new view. Recycled
		// rows get them back from the tag.
		if( convertView == null ){
			convertView = LayoutInflater.from( context ).inflate( R.layout.list_consulta_total_vendas , parent, false );
			
			holder = new ViewHolder();
			
			holder.desc = (TextView) convertView.findViewById(R.id.desc_consulta_total_vendas);
			holder.valor = (TextView) convertView.findViewById(R.id.valor_consulta_total_vendas);

			convertView.setTag( holder );
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		TotalVendas item = list.get( position );
		
		holder.desc.setText( item.getDescricao() );
		// The value is shown through Util.formataValorMonetario, while the description is shown as
		// stored.
		holder.valor.setText( Util.formataValorMonetario(item.getValor()) );
		
		return convertView;
	}

}
