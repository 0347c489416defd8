/*
 * Background loader for BrowseCliente: queries ClienteDB.selectAll with the given filter and
 * order, turns each client into five display strings, and posts the adapter and the client list
 * back to the screen. Blank filter or order text becomes null before the query. The result is
 * applied only if this thread is still the parent's current search, and errors go to
 * Util.sendError with the spinner left showing.
 */
package br.com.zenronor.sarandroid.cliente;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import br.com.zenronor.sarandroid.Preferencia;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterClienteBrowser;
import br.com.zenronor.sarandroid.vo.Cliente;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class ThreadBuscaCliente extends Thread {

	private BrowseCliente parent;
	
	Context context;
	
	String filtro;
	String order;
	int prefExibirCliente;
	
	public ThreadBuscaCliente (BrowseCliente parent, Context context, String filtro, String order, int prefExibirCliente) {
		this.parent     = parent;
		this.context    = context;
		
		this.filtro 	= (filtro.trim().equals(""))?null:filtro;
		this.order  	= (order.trim().equals(""))?null:order;
		
		this.prefExibirCliente = prefExibirCliente;
		
		
	}
	
	public void run () {
		try {
			
			NumberFormat format = new DecimalFormat();
			// Pads the ERP code to six digits without grouping, e.g. 42 becomes "000042".
			format.setMinimumIntegerDigits(6);
			format.setGroupingUsed(false);
		
			ClienteDB clienteDB = new ClienteDB();
			final List <Cliente> list = clienteDB.selectAll(context, filtro, order, 0);
			
			// One row per client with five columns: code, display name, address text, overdue
			// receivables and inactive flag, all as strings.
			String[][] matriz = new String[list.size()][5];
			
			Log.d("Quantidade de cliente: ", "Quantidade " + list.size());
			
			for (int i=0; i<list.size(); i++) {
				
				Cliente cliente = list.get(i);
				
				Log.d("Nome do cliente: ", cliente.getFantasia());
				
				matriz[i][0] = format.format(cliente.getIdErp());
				
				// Shows razão when the preference asks for it or when fantasia is blank; otherwise
				// fantasia.
				if (prefExibirCliente == Preferencia.OPCAO_EXIBIR_CLIENTE_RAZAO || cliente.getFantasia().trim().equals(""))
					matriz[i][1] = cliente.getRazao();
				else
					matriz[i][1] = cliente.getFantasia();
				
				// Address is "street, number", prefixed with "city, UF - " when a municipality is
				// set, e.g. "Cidade, SP - Rua A, 10".
				String municipio = cliente.getEndereco() + ", " + cliente.getNumEndereco();
				
				if (cliente.getMunicipio() != null)
					municipio = cliente.getMunicipio().getNome() + ", " +
								cliente.getMunicipio().getUf() + " - " + municipio ;
					
				matriz[i][2] = municipio;
				
				matriz[i][3] = String.valueOf(cliente.getCtr_vencido());
				
				matriz[i][4] = String.valueOf(cliente.getInativo());
				
			}
			
			final SimpleArrayAdapterClienteBrowser adapter = new SimpleArrayAdapterClienteBrowser(context, matriz);
			
			parent.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Drops the result if a newer search replaced parent.th meanwhile.
					if(parent.th == ThreadBuscaCliente.this){
						parent.listView.setAdapter(adapter);
						// Appended in the same order as the matrix rows, so a list position maps
						// to the same client in onItemClick.
						parent.listCliente.addAll(list);
						parent.progressBar.setVisibility(ProgressBar.GONE);
						parent.listView.setVisibility(LinearLayout.VISIBLE);
					}
				}
			});
		} catch (Exception ex) {
			Util.sendError(parent, ex);
		}
	}
}
