/*
 * Shows the order history for one client, or for the whole current company when no client is
 * passed. onCreate binds the list view and reads the optional "CLIENTE" extra. Every onStart
 * queries the database on a worker thread, builds the adapter there, and hands it to the UI thread
 * to attach. Any failure goes to Util.sendError.
 */
package br.com.zenronor.sarandroid.pedido;

import android.os.Bundle;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.PedidoConsultaDB;
import br.com.zenronor.sarandroid.uimodels.ExpandedListView;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterHisto;
import br.com.zenronor.sarandroid.uimodels.vo.HistoList;
import br.com.zenronor.sarandroid.vo.Cliente;

import java.util.List;

public class BrowseHistorico extends GlobalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base activity is already finishing, setup stops here and listView and cliente
		// are left unset.
		if(isFinishing())
			return;
		setContentView(R.layout.activity_browse_historico);
		listView = (ExpandedListView) findViewById(R.id.listHisto);
		// cliente is null when the intent has no "CLIENTE" extra. onStart then loads the
		// company-wide history instead.
		cliente = (Cliente) getIntent().getSerializableExtra("CLIENTE");
	}

	ExpandedListView listView;
	List<HistoList> listHisto;
	Cliente cliente;
	
	@Override
	protected void onStart() {
		super.onStart();

		// The query runs off the main thread. Only the setAdapter call is posted back with
		// runOnUiThread, because views may only be touched on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PedidoConsultaDB bd = new PedidoConsultaDB();
					// Needs Global.getEmpresa() to be set. A null there throws inside the try and
					// is reported through sendError.
					int idEmpresa = Global.getEmpresa().getId();
					listHisto = cliente != null ?
							bd.selectHistorico(getApplicationContext(), cliente.getId(), idEmpresa) :
							bd.selectHistoricoGlobal(getApplicationContext(), idEmpresa);
					final SimpleArrayAdapterHisto adapter = new SimpleArrayAdapterHisto(getApplicationContext(), listHisto);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.setAdapter(adapter);
						}
					});
				} catch (Exception e) {
					Util.sendError(BrowseHistorico.this, e);
				}
			}
		}).start();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit animation with the push-right pair once the activity is
		// finishing.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
