/*
 * Adapter for a three-slot list of price suggestions. The constructor copies the given strings
 * into orig, and getCount and getItem read from orig. The filter ignores the typed text: it labels
 * each value as "Preço n: value" in itens and always reports a non-empty result, so the list is
 * refreshed.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

public class AutoCompleteValorAdapter extends ArrayAdapter<String> implements Filterable{
	
	/**
	 * Both arrays have a fixed length of 3. The constructor's copy loop therefore accepts at most
	 * three values.
	 */
	String itens[] = new String[3];
	
	String orig[] = new String[3];

	public AutoCompleteValorAdapter(Context context, int resource,
			String[] objects) {
		super(context, resource, objects);
		
		for (int i = 0; i < objects.length; i++)
			orig[i] = objects[i];
	}
	
	@Override
	public int getCount() {
		// orig is assigned once and never set to null, so the count is always 3. Slots are null
		// when fewer values were given.
		return orig != null ? orig.length : 0;
	}
	
	@Override
	public String getItem(int position) {
		return orig[position];
	}
	
	@Override
	public Filter getFilter() {
		Filter filtro = new Filter() {
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults ret = new FilterResults();
				
				if (orig != null && orig.length > 0) {
					for (int i = 0; i < orig.length; i++) {
						// For example, orig {"10,00", "12,50", "15,00"} yields "Preço 1: 10,00",
						// "Preço 2: 12,50" and "Preço 3: 15,00".
						itens[i] = "Preço " + (i + 1) + ": " + orig[i];
					}
				}
				
				ret.values = itens;
				ret.count = itens.length;
				
				return ret;				
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// count is itens.length, which is 3, so notifyDataSetChanged runs on every filter
				// pass.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else  {
					notifyDataSetInvalidated();
				}
			}
		};
		return filtro;
	}

}
