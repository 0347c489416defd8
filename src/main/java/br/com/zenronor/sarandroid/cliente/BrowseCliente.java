/*
 * Client search screen: a filter panel (company name, trade name, city, state, sort order) is
 * turned into SQL WHERE and ORDER BY text, and ThreadBuscaCliente runs the query and fills the
 * list. The static consulta flag decides what tapping a client does: when true it opens the client
 * form, otherwise it returns the client to the caller under the "RETURN" extra. Long-press offers
 * deletion only for clients whose idErp is 0, and the options menu opens the new-client form
 * unless the configuration blocks it.
 */
package br.com.zenronor.sarandroid.cliente;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.Preferencia;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.SarConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseCliente extends GlobalActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Set by the caller before launching this screen; finish resets it to false, so it never
	 * carries over to the next launch.
	 */
	public static boolean consulta = false;
	
	InputMethodManager imm;
	
	//FILTRO
	LinearLayout layoutFiltro;
	EditText etRazao;
	EditText etFantasia;
	EditText etMunicipio;
	Spinner spOrdem, spEstado;
	Button btFiltro;
	
	//LISTA
	ListView listView;
	ProgressBar progressBar;
	
	List<Cliente> listCliente;
	
	/**
	 * Most recent search thread; ThreadBuscaCliente compares itself to this field before touching
	 * the views, so a slower, older search cannot overwrite a newer result.
	 */
	Thread th;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_browse_cliente);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		layoutFiltro = (LinearLayout)findViewById(R.id.layoutFiltroBrowseCliente);
		etRazao   	 = (EditText)findViewById(R.id.etRazaoBrowseCliente);
	    etFantasia 	 = (EditText)findViewById(R.id.etFantasiaBrowseCliente);
		etMunicipio  = (EditText)findViewById(R.id.etMunicipioBrowseCliente);
		spEstado     = (Spinner)findViewById(R.id.spEstadoBrowseCliente);
		spOrdem  	 = (Spinner)findViewById(R.id.spOrdemBrowseCliente);
		btFiltro 	 = (Button)findViewById(R.id.btFiltroBrowseCliente);
		
		listView 	 = (ListView)findViewById(R.id.listBrowseCliente);
		progressBar  = (ProgressBar)findViewById(R.id.pbBrowseCliente);
		
		//SPINNER ORDEM
		ArrayAdapter <String> adapterOrdem = new ArrayAdapter<String>(getApplicationContext(), 
																	  R.layout.spinner_model_generic, 
																	  Arrays.asList(getResources().getStringArray(R.array.ordem_filtro_cliente)));
		adapterOrdem.setDropDownViewResource(R.layout.simple_list_item_generic);
		spOrdem.setAdapter(adapterOrdem);
		// Position 1 is the name ordering, which uses razão or fantasia according to the display
		// preference.
		spOrdem.setSelection(1);
		
		//SPINNER UF
		ArrayAdapter <String> adapterEstado = new ArrayAdapter<String>(getApplicationContext(), 
																	  R.layout.spinner_model_generic, 
																	  Arrays.asList(getResources().getStringArray(R.array.estados)));
		adapterEstado.setDropDownViewResource(R.layout.simple_list_item_generic);
		spEstado.setAdapter(adapterEstado);
		spEstado.setSelection(28);
		
		listView.setScrollingCacheEnabled(false);
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
			
			getMenuInflater().inflate(R.menu.activity_browse_actions, menu);
			
			return super.onCreateOptionsMenu(menu);
		}
	
	
	/**
	 * The item id is not compared, so any action in this menu runs the new-client check; a null
	 * configuration, from no row or a failed read, counts as allowed.
	 */
	public boolean onOptionsItemSelected (MenuItem item){

		SarConfigBD bD = new SarConfigBD();
		SarConfig config = null;
		
		try {
			 config = bD.select(getApplicationContext());
		} catch (Exception e) {
			Util.sendError(this, e);
		}
		
		if (config != null) {
			if (!config.isBloqNovoCliente()) {
				openUpdateCliente();	
			} else {
				Toast.makeText(getApplicationContext(), "Não é permitido o cadastro de clientes.", Toast.LENGTH_SHORT).show();
			}
		} else {
			openUpdateCliente();
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void openUpdateCliente () {
		Intent it = new Intent(BrowseCliente.this,UpdateCliente.class);
		startActivity(it);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		btFiltro.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		listView.setOnItemLongClickListener(this);;
		
		SharedPreferences pref = getSharedPreferences("sar_preferences", MODE_PRIVATE);
		// The preference defaults to true, keeping the filter panel open with an "Ok" button.
		boolean isFixa = pref.getBoolean(Preferencia.OPCAO_BROWSE_PRODUTO_CLIENTE_FILTRO_PADRAO, true);
		
		if(isFixa){
			layoutFiltro.setVisibility(View.VISIBLE);
			btFiltro.setText("Ok");
		}else{
			layoutFiltro.setVisibility(View.GONE);
			btFiltro.setText("Filtros");
		}
		
		// Rerunning the search on every onStart refreshes the list after returning from the client
		// form.
		updateListAdapter();
	}
	
	@Override
	public void finish() {
		super.finish();
	
		consulta = false;
		
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// position indexes listCliente, which the search thread fills in the same order as the
		// adapter rows; the list is hidden while a search runs, so taps cannot land on a
		// half-filled list.
		Cliente cliente = listCliente.get(position);
		
		if(consulta){ 
			Intent it = new Intent(BrowseCliente.this,UpdateCliente.class);
			it.putExtra("CLIENTE", cliente);
			startActivity(it);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			
		}else{
			Intent it = new Intent();
			it.putExtra("RETURN", cliente);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if(v==btFiltro ){
			// The button toggles the panel: opening it only shows the fields, and closing it runs
			// the search with whatever was typed.
			if(layoutFiltro.getVisibility() == View.GONE){
				btFiltro.setText("OK");
				layoutFiltro.setVisibility(View.VISIBLE);
			}else{
				btFiltro.setText("Filtros");
				layoutFiltro.setVisibility(View.GONE);
				updateListAdapter();
			}
		}
	}
	
	
	public void updateListAdapter(){
		
		// Shows the spinner in place of the list; ThreadBuscaCliente reverses this when its result
		// is applied.
		listView.setVisibility(LinearLayout.GONE);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		imm.hideSoftInputFromWindow(etRazao.getWindowToken(), 0);
		
		// A fresh empty list, filled on the UI thread when the search finishes, so a stale list
		// never pairs with new rows.
		listCliente = new ArrayList<Cliente>();
		
		
		try {
			
			// Starts from the current company's active clients; each non-empty field adds a LIKE
			// with wildcards on both sides, e.g. razão "ana" appends " AND A.razao like '%ana%'".
			String where = " A.id_empresa = " + Global.getEmpresa().getId() + " AND A.ativo = 1";
			// Single quotes are doubled so the typed text stays inside the SQL literal
			String razao      = etRazao.getText().toString().trim().replace("'", "''");
			String fantasia   = etFantasia.getText().toString().trim().replace("'", "''");
			String municipio  = etMunicipio.getText().toString().trim().replace("'", "''");
			String uf         = spEstado.getSelectedItem().toString();
			String order      = "";
			
			if(!razao.equals("")) 
				where += " AND A.razao like '%"+razao+"%'";
			
			if(!fantasia.equals("")) 
				where += " AND A.fantasia like '%"+fantasia+"%'";
			
			if(!municipio.equals("")) 
				where += " AND B.nome like '%"+municipio+"%'";
			
			if(!uf.equals("Todos")) 
				where += " AND B.uf = '"+uf+"'";
			
			SharedPreferences pref = getSharedPreferences("sar_preferences", MODE_PRIVATE);
			int opcao = pref.getInt("opcaoExibirCliente", Preferencia.OPCAO_EXIBIR_CLIENTE_RAZAO);
			
			// Positions: 0 ERP code, 1 name, 2 city. Under the trade-name preference, the CASE
			// falls back to razão when fantasia is empty, matching how the thread picks the
			// displayed name.
			switch (spOrdem.getSelectedItemPosition()) {
			
				case 0: order = "A.id_erp"; 					
					    break;
				
				case 1:
					if (opcao == Preferencia.OPCAO_EXIBIR_CLIENTE_RAZAO) {
						order = "A.razao";
					} else {
						order = "CASE WHEN A.fantasia = '' THEN A.razao ELSE A.fantasia END";
					}
				
				   	    break;
				
				case 2: order = "B.nome"; 
					    break;
			} 
			
			// Assigning th before start makes any earlier search thread stale from this point on.
			th = new ThreadBuscaCliente(BrowseCliente.this, getApplicationContext(), where, order, opcao);
			
			th.start();
			
		} catch (Exception e) {
			Util.sendError(this, e);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		try {
			
			final Cliente cliExcluir = listCliente.get(position);
			
			if (cliExcluir != null) {
				
				// Only clients with idErp 0 can be deleted; for others the long-press shows
				// nothing but still returns true, consuming the event.
				if (cliExcluir.getIdErp() == 0) {
			
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Excluir cliente");
					builder.setMessage("Tem certeza que deseja excluir o cliente selecionado?\n" + cliExcluir.getRazao());
					builder.setNegativeButton("Cancelar", null);
					builder.setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							try {
								ClienteDB dB = new ClienteDB();
								dB.delete(getApplicationContext(), cliExcluir); // EXCLUINDO O CLIENTE SEM CONSISTENCIA
								Toast.makeText(BrowseCliente.this, "Cliente excluído", Toast.LENGTH_SHORT).show();
								// Runs a new search so the deleted client disappears from the
								// list.
								updateListAdapter();
							} catch (Exception ex) {
								Util.sendError(BrowseCliente.this, ex);
							}
						}
					});
						
					builder.show();
					
				}
				
			}
			
			return true;
			
		} catch (Exception e) {
			Util.sendError(this, e);
			return false;
		}
	}
}
