/*
 * Renders client rows from a table of string rows, where columns 0 to 2 fill the code, name and
 * municipality fields and columns 3 and 4 act as flags that pick the name's colour. The superclass
 * gets a placeholder array only to set the row count, and getView reuses rows through a ViewHolder
 * kept in the view's tag.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;

public class SimpleArrayAdapterClienteBrowser extends ArrayAdapter<String> {
	Context context;
	/**
	 * Each row must have at least five entries, and entries 3 and 4 must be non-null because
	 * equals is called on them.
	 */
	String[][] values;

	LayoutInflater inflater;
	public SimpleArrayAdapterClienteBrowser(Context context, String[][] values) {
		super(context, R.layout.list_browse_cliente, new String[values.length]);
		this.context = context;
		this.values = values;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class ViewHolder {
		TextView txtCodigo;
		TextView txtRazao;
		TextView txtMunicipio;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_browse_cliente, parent, false);


			holder = new ViewHolder();
			holder.txtCodigo 	 = (TextView) convertView.findViewById(R.id.codigo_browseCliente);
			holder.txtRazao 		 = (TextView) convertView.findViewById(R.id.razao_browseCliente);
			holder.txtMunicipio   = (TextView) convertView.findViewById(R.id.municipio_browseCliente);
			
			convertView.setTag(holder);
		} else {
			// view already defined, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtRazao.setText(values[position][1]);
		holder.txtCodigo.setText(values[position][0]);
		holder.txtMunicipio.setText(values[position][2]);

		// Column 3 takes precedence, so a row with "1" in both columns 3 and 4 gets the first
		// colour; every branch sets a colour so a recycled row never keeps an earlier one.
		if(values[position][3].equals("1")) {
			holder.txtRazao.setTextColor(Color.parseColor("#A03B24"));
		} else if(values[position][4].equals("1")) {
			holder.txtRazao.setTextColor(Color.parseColor("#8B8B00"));
		} else {
			holder.txtRazao.setTextColor(Color.parseColor("#0D47A1"));
		}
		
		return convertView;
	}
	
}
