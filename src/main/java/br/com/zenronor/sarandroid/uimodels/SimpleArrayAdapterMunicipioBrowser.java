/*
 * Shows each Municipio of the given list as a row with its name and state. A row layout is
 * inflated only when no recycled view is offered. Its two TextViews are cached in a holder stored
 * as the view's tag.
 */
package br.com.zenronor.sarandroid.uimodels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.vo.Municipio;

import java.util.List;

/**
 * Adapter da lista de municípios do BrowseMunicipio: nome e estado de cada município.
 */
public class SimpleArrayAdapterMunicipioBrowser extends ArrayAdapter<Municipio> {

	private final Context context;

	public SimpleArrayAdapterMunicipioBrowser(Context context, List<Municipio> municipios) {
		super(context, R.layout.list_browse_municipio, municipios);
		this.context = context;
	}

	/**
	 * Keeps the row's TextViews so a reused row skips findViewById; one instance lives in each row
	 * view's tag.
	 */
	private static class ViewHolder {
		TextView txtNome;
		TextView txtEstado;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_browse_municipio, parent, false);

			holder = new ViewHolder();
			holder.txtNome = (TextView) convertView.findViewById(R.id.tvNomeBrowseMunicipio);
			holder.txtEstado = (TextView) convertView.findViewById(R.id.tvEstadoBrowseMunicipio);

			convertView.setTag(holder);
		} else {
			// Every recycled row was built in the branch above, so its tag is always a ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		Municipio m = getItem(position);
		holder.txtNome.setText(m.getNome());
		holder.txtEstado.setText(m.getUf());

		return convertView;
	}

}
