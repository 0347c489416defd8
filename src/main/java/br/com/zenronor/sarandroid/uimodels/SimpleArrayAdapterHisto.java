/*
 * Displays history entries, one row each, with description, money value, quantity with unit, and
 * formatted date. The parent ArrayAdapter holds an empty String array whose length, taken from the
 * list at construction, sets the row count. getView fetches the HistoList at that position and
 * reuses rows through the ViewHolder stored in the view tag.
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
import br.com.zenronor.sarandroid.uimodels.vo.HistoList;

import java.util.List;

/**
 * Adapter personalizado que envolve uma lista de histórico para que esta seja apresentada na tela
 *
 */
public class SimpleArrayAdapterHisto extends ArrayAdapter<String> {
	
	private final Context context;
	
	private final List<HistoList> histoList;
	
	public SimpleArrayAdapterHisto( Context context, List<HistoList> histos ){
		// The placeholder array fixes the count at construction, so later changes to histos do not
		// change the number of rows.
		super( context, R.layout.list_browse_historico2, new String[histos.size()] );
				
		this.context = context;
		this.histoList = histos;
	}
	
	/**
	 * Controla um ViewHolder(que simboliza um layout) para a exibição dos dados
	 *
	 */
	private static class ViewHolder{				
		public TextView textDesc,  textValor, textQtd, textData;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// A row is inflated and its four TextViews are looked up only when no recycled view is
		// offered.
		if( convertView == null ){
			convertView = LayoutInflater.from( context ).inflate( R.layout.list_browse_historico2 , parent, false );
			
			holder = new ViewHolder();
			
            holder.textDesc = (TextView) convertView.findViewById(R.id.descricao_list_item);
            holder.textValor = (TextView) convertView.findViewById(R.id.valor_list_item);
            holder.textQtd = (TextView) convertView.findViewById(R.id.quantidade_list_item);
            holder.textData = (TextView) convertView.findViewById(R.id.data_list_item);

			convertView.setTag( holder );
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		HistoList hist = histoList.get(position);

        double qtdade = hist.getQtdade();

        holder.textDesc.setText(hist.getDescricao());
        holder.textValor.setText(Util.formataValorMonetario(hist.getValor()));
        // The quantity uses Java's default double-to-string conversion, not a Util formatter. For
        // example, 3 units with unit "UN" shows "3.0 UN".
        holder.textQtd.setText(qtdade + " " + hist.getUnidade());
        // The date goes through Util.formatDate, and the value through Util.formataValorMonetario
        // above.
        holder.textData.setText(Util.formatDate(hist.getData()));

		return convertView;
	}
	
}
