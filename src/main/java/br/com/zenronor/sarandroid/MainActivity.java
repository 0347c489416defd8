/*
 * Shows the app's home menu as an expandable list of six groups and sends taps on them to the
 * other screens. Each onStart rebuilds the group and child labels through prepareListData, then
 * attaches one listener for group taps and one for child taps, both keyed by position. Some target
 * screens are configured through static fields set just before launch:
 * BrowseProduto.apenasConsulta, ComunicaActivity.forcarTotal and BrowseCliente.consulta.
 * startActivity and finish are overridden to add slide animations, and finish also clears
 * Global.pedido.
 */
package br.com.zenronor.sarandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import br.com.zenronor.sarandroid.cliente.BrowseCliente;
import br.com.zenronor.sarandroid.cliente.UpdateCliente;
import br.com.zenronor.sarandroid.comunicacao.ComunicaActivity;
import br.com.zenronor.sarandroid.consulta.pedido.BrowsePedidoConsulta;
import br.com.zenronor.sarandroid.consulta.positivacao.ConsultaPositivacaoActivity;
import br.com.zenronor.sarandroid.consulta.vendas.ConsultaVendasActivity;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.pedido.BrowsePedido;
import br.com.zenronor.sarandroid.pedido.UpdatePedidoActivity;
import br.com.zenronor.sarandroid.produto.BrowseProduto;
import br.com.zenronor.sarandroid.uimodels.ExpandableListAdapter;
import br.com.zenronor.sarandroid.vo.SarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends GlobalActivity {
	
    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    
    MenuItem menuItemSettings;
	
	/**
	 * Group titles in display order; the click listeners rely on these positions, so reordering
	 * the adds changes which screen each tap opens.
	 */
	List<String> listHeader;
	/**
	 * Maps each group title to its child labels, keyed by the title text, so the titles must stay
	 * distinct.
	 */
	HashMap<String, List<String>> listChild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		expListView = (ExpandableListView) findViewById(R.id.main_menu_list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		
		return super.onCreateOptionsMenu(menu);
	}	
	
	public boolean onOptionsItemSelected (MenuItem item) {
		
		if(item.getItemId() == R.id.action_options){
			Intent intent = new Intent(this, ConfigActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Rebuilding in onStart rather than onCreate makes the "Continuar" child appear or vanish
		// when the user comes back from a screen that set or cleared Global.pedido.
		prepareListData();
		listAdapter = new ExpandableListAdapter(this,listHeader, listChild);

		expListView.setAdapter(listAdapter);
		
		
		expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				
				Intent it;
				// Positions follow prepareListData: 1 Positivação, 2 Produtos, 5 Comunicação.
				// These groups have no children, so tapping the header itself navigates; groups 0,
				// 3 and 4 are left to expand.
				switch(groupPosition){
					case 1:
						it = new Intent(MainActivity.this,ConsultaPositivacaoActivity.class);
						startActivity(it);
						break;
						
					case 2: 
						BrowseProduto.apenasConsulta = true;
						it = new Intent(MainActivity.this, BrowseProduto.class);
						startActivity(it);
						break;
						
					case 5:
						ComunicaActivity.forcarTotal = false;
						it = new Intent(MainActivity.this,ComunicaActivity.class);
						startActivity(it);
						break;
				}
				
				// Returning false lets the list still do its default expand or collapse handling
				// after navigating.
				return false;
			}
		});
		
		
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				Intent it;
				switch(groupPosition){
					
					case 0: //PEDIDOS
						
						switch(childPosition){
					
							// Child 0 nulls Global.pedido so the order screen starts empty, while
							// child 2 keeps it and reopens the order in progress; child 2 exists
							// only if Global.pedido was non-null at the last onStart.
							case 0: //PEDIDO NOVO
								Global.pedido = null;
								it = new Intent(MainActivity.this,UpdatePedidoActivity.class);
								startActivity(it);
								break;
								
							case 1: //PEDIDO BUSCAR 
								it = new Intent(MainActivity.this,BrowsePedido.class);
								startActivity(it);
								break;
								
							case 2: //PEDIDO CONTINUAR	
								it = new Intent(MainActivity.this,UpdatePedidoActivity.class);
								startActivity(it);
								break;
						}
						break;
							
					case 3: // CLIENTE
						 switch(childPosition){
						 
							 case 0: // CLIENTE NOVO
								 // Opens the client form only when the stored configuration does
								 // not block new clients; otherwise shows a toast and stays here.
								 if (permissaoNovoCliente()) {
									 it = new Intent(MainActivity.this, UpdateCliente.class);
									 startActivity(it);
								 } else
									 Toast.makeText(getApplicationContext(), getString(R.string.msg_bloq_novo_cliente), Toast.LENGTH_SHORT).show();
								 break;
							 
							 case 1: //CLIENTE BUSCAR
								 BrowseCliente.consulta = true;
								 it = new Intent(MainActivity.this,BrowseCliente.class);
								 startActivity(it);
								 break;
						 }
						 break;
						 
					// Group 4 (Consulta): child 0 lists orders for viewing, child 1 opens the
					// sales summary.
					case 4:
						switch(childPosition){
							
							case 0:
								it = new Intent(MainActivity.this, BrowsePedidoConsulta.class);
								startActivity(it);
								break;
								
							case 1: // RESUMO DE VENDAS POR PERIODO
								it = new Intent(MainActivity.this,ConsultaVendasActivity.class);
								startActivity(it);
								break;
						}
						break;
				}
				return false;
			}
		});
		
		
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Applied right after every launch from this screen, including the settings screen opened
		// from the options menu.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	
	}
	
	@Override
	public void finish() {
		super.finish();
		// Leaving the main menu drops any order in progress, so "Continuar" is gone next time.
		Global.pedido = null;
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);	
	}

	/*
	 * Preparing the list data
	 */
	private void prepareListData() {
		listHeader = new ArrayList<String>();
		listChild = new HashMap<String, List<String>>();
 
		// Adding header data
		listHeader.add("Pedidos");
		listHeader.add("Positivação");
		listHeader.add("Produtos");
		listHeader.add("Clientes");
		listHeader.add("Consulta");
		listHeader.add("Comunicação");		
 
		// Adding child data
		List<String> pedidos = new ArrayList<String>();
		pedidos.add("Novo");
		pedidos.add("Buscar");
		
		if (Global.pedido != null) 
			pedidos.add("Continuar");
		
		List<String> produtos = new ArrayList<String>();
		List<String> clientes = new ArrayList<String>();
		clientes.add("Novo");
		clientes.add("Buscar");
		
		List<String> consultas = new ArrayList<String>();
		consultas.add("Pedidos");
		consultas.add("Resumo de vendas");

		List<String> comunicacao = new ArrayList<String>();
		
		List<String> positivacao = new ArrayList<String>();
		
		// Every header gets a list, possibly empty, so a child lookup for any group finds an
		// entry; the order of the puts does not matter.
		listChild.put(listHeader.get(0), pedidos); // Header, Child data
		listChild.put(listHeader.get(2), produtos);
		listChild.put(listHeader.get(3), clientes);
		listChild.put(listHeader.get(4), consultas);
		listChild.put(listHeader.get(5), comunicacao);
		listChild.put(listHeader.get(1), positivacao);
	}
	
	private boolean permissaoNovoCliente () {
		
		// Defaults to allowed: if the read throws (reported through Util.sendError) or returns
		// null, result stays true; otherwise it is the negation of isBloqNovoCliente.
		boolean result = true;
		
		SarConfigBD bD = new SarConfigBD();
		SarConfig config = null;
		try {
			 config = bD.select(getApplicationContext());
		} catch (Exception e) {
			Util.sendError(this, e);
		}
		if (config != null)
			result = !config.isBloqNovoCliente();
		
		return result;
	}
}
