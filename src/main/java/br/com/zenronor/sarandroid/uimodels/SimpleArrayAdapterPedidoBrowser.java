/*
 * Lists orders as rows showing number, date, total and name from each PedidoList. getView takes
 * the order at the given position and recycles rows through a ViewHolder kept in the view tag. The
 * number goes through a zero-padding NumberFormat built once in the constructor, the date through
 * Util.formatDate, and the total through Util.formataValorMonetario.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Adapter personalizado que envolve uma lista de pedidos para que esta seja apresentada na tela
 * 
 */
public class SimpleArrayAdapterPedidoBrowser extends ArrayAdapter<String> {

	private final Context context;
	
	private final Activity activity;

    private final List<PedidoList> pedidos;
    
    /**
     * Shared by every row. It is set up in the constructor with a minimum of six integer digits
     * and no grouping separators.
     */
    NumberFormat nf;

	public SimpleArrayAdapterPedidoBrowser(Activity act, List<PedidoList> pedidos) {

		// Uses the application context. The layout id here is only kept by ArrayAdapter, since
		// getView inflates list_browse_pedido. The array fixes the row count at the size of
		// pedidos.
		super( act.getApplicationContext(), R.layout.list_browse_municipio, new String[pedidos.size()] );

		this.context = act.getApplicationContext();
		this.pedidos = pedidos;
		this.activity = act;
		
		nf = new DecimalFormat();
		// Shorter numbers are left-padded with zeros, and longer ones are printed whole, with no
		// separators.
		nf.setMinimumIntegerDigits(6);
		nf.setGroupingUsed(false);
		

	}

	private static class ViewHolder {		
		public TextView tvNumero, tvData, tvTotal, tvRazao;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;		
		
		// The order is read before the view is bound, so a position past the list end fails here.
		PedidoList ped = pedidos.get(position);
		
		if (convertView == null) {
			// Inflation uses the application context stored in the constructor, not the activity.
			convertView = LayoutInflater.from( context ).inflate( R.layout.list_browse_pedido, parent, false );
			
			viewHolder = new ViewHolder();
			
			viewHolder.tvNumero = (TextView) convertView.findViewById(R.id.tvNumeroBrowsePedido);
			viewHolder.tvData = (TextView) convertView.findViewById(R.id.tvDataBrowsePedido);
			viewHolder.tvTotal = (TextView) convertView.findViewById(R.id.tvTotalBrowsePedido);
			viewHolder.tvRazao = (TextView) convertView.findViewById(R.id.tvRazaoBrowsePedido);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// For example, order number 123 shows as "000123", and 1234567 shows as "1234567".
		viewHolder.tvNumero.setText(nf.format(ped.getNumero()));
		viewHolder.tvData.setText(Util.formatDate(ped.getData()));
		viewHolder.tvTotal.setText(Util.formataValorMonetario(ped.getTotal()));
		viewHolder.tvRazao.setText(ped.getRazao());		

		return convertView;
	}

}
