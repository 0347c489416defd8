/*
 * Android screen that lists the current company's active products, filtered by name prefix, ERP
 * code and an optional pauta, and sorted by code or name. onStart fills the pauta and sort
 * spinners, using saved preferences and either every local pauta (consultation mode) or one fixed
 * pauta, and then calls updateListAdapter. That method builds a SQL where clause, saves the filter
 * choices and starts ThreadBuscaProduto to fill the list. Tapping a product reloads it with
 * ProdutoDB and either opens its details or opens UpdatePedItemActivity to add it to
 * Global.pedido. The static fields apenasConsulta and pauta hold the mode between launches and are
 * reset in finish.
 */
package br.com.zenronor.sarandroid.produto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.ProdutoDB;
import br.com.zenronor.sarandroid.pedido.UpdatePedItemActivity;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Produto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BrowseProduto extends GlobalActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	// lista que irá conter os registros a serem exibidos
	List<Produto> listProduto;
	// lista de pautas disponíveis para exibição
	List<Pauta> listPautas;

	// layout que contém o filtro
	LinearLayout layoutFiltro;

	ProgressBar progressBar;
	EditText etNome;
	EditText etCodigo;
	ListView listView;
	Button btFiltro;
	Spinner spPauta;
	Spinner spOrdem;

	// objeto que gerencia o teclado
	InputMethodManager imm;

	/**
	 * Set in finish to the first visible row; being static, it outlives the activity.
	 */
	public static int firstProdutoList;
	/**
	 * True selects consultation mode, where every pauta can be chosen and a tap opens details;
	 * finish and setPautaFixa set it back to false.
	 */
	public static boolean apenasConsulta = false;
	/**
	 * The selected pauta, shared by onItemSelected, updateListAdapter and onItemClick; null means
	 * no pauta filter.
	 */
	private static Pauta pauta = null;

	/**
	 * Holds the search thread started last; each search replaces the reference.
	 */
	Thread th;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the activity is already finishing after super.onCreate, the views are not set up.
		if (isFinishing())
			return;
		setContentView(R.layout.activity_browse_produto);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		layoutFiltro = (LinearLayout) findViewById(R.id.layoutFiltroBrowseProduto);
		etNome = (EditText) findViewById(R.id.etNomeBrowseProduto);
		etCodigo = (EditText) findViewById(R.id.etCodigoBrowseProduto);
		spPauta = (Spinner) findViewById(R.id.spPautaBrowseProduto);
		spOrdem = (Spinner) findViewById(R.id.spOrdemBrowseProduto);
		btFiltro = (Button) findViewById(R.id.btFiltroBrowseProduto);;
		listView = (ListView) findViewById(R.id.listBrowseProduto);
		progressBar = (ProgressBar) findViewById(R.id.pbBrowseProduto);
		
		spPauta.setOnItemSelectedListener(this);		
		
		// Any item left in progress is cleared each time the screen is created.
		Global.pedItem = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		btFiltro.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		etCodigo.setText("");
		// Runs before the spinners are filled, so a pauta passed in the intent becomes the single
		// fixed entry.
		setPautaFixa();
		
		List<String> listaPauta = new ArrayList<String>();
		
		int posicaoPauta = 0;
		
		SharedPreferences shared = getSharedPreferences("sar_preferences", 0);

		// PREENCHENDO LISTA DE PAUTAS E ADAPTER
		if (apenasConsulta) {
			// "Nenhuma" is appended after all pautas, so its position equals listPautas.size();
			// onItemSelected and updateListAdapter depend on this. With 3 pautas, positions 0 to 2
			// are pautas and 3 is "Nenhuma".
			try {
				listPautas = new PautaDB().selectAll(getApplicationContext(), Global.getEmpresa().getId());	
				for(Pauta pauta : listPautas){
					listaPauta.add(pauta.getNumero() +" - "+ pauta.getDescricao());
				}	
				listaPauta.add("Nenhuma");
				posicaoPauta = shared.getInt(Preferencia.BROWSE_PRODUTO_ULTIMA_PAUTA, 0);
			} catch (Exception e) {
				Util.sendError(this, e);
			}
		} else {
			// The list holds only the fixed pauta, which may be null, so position 0 maps back to
			// it and the spinner cannot be changed.
			listPautas = new ArrayList<Pauta>();
			listPautas.add(pauta);
			if(pauta == null){
				listaPauta.add("Nenhuma");
			} else {
				listaPauta.add(pauta.getNumero());
			}
			spPauta.setEnabled(false);
		}
		
		ArrayAdapter<String> adapterPauta = new ArrayAdapter<String>( getApplicationContext(), R.layout.spinner_model_generic, listaPauta);
		adapterPauta.setDropDownViewResource(R.layout.simple_list_item_generic);
		spPauta.setAdapter(adapterPauta);
		spPauta.setSelection(posicaoPauta);
				
		// PREENCHENDO ORDEM E ADAPTER FIxA
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model_generic, Arrays.asList(getResources().getStringArray(R.array.ordem_filtro_produto)));			
		adapter.setDropDownViewResource(R.layout.simple_list_item_generic);
		spOrdem.setAdapter(adapter);
		spOrdem.setSelection(shared.getInt("browseProdutoOrdem", 0));
		
		Boolean buscaUltimaConsulta = shared.getBoolean("buscaUltimaConsultaProdutos", false);
		Boolean filtroAvancadoPadrao = shared.getBoolean(Preferencia.OPCAO_BROWSE_PRODUTO_CLIENTE_FILTRO_PADRAO, true);		

		// The last searched name is restored only outside consultation mode, matching where
		// updateListAdapter saves it.
		if(buscaUltimaConsulta && !apenasConsulta){
			String ultimaConsulta = shared.getString(Preferencia.BROWSE_PRODUTO_ULTIMA_CONSULTA, null);
			etNome.setText(ultimaConsulta);
		}
		if(filtroAvancadoPadrao){
			layoutFiltro.setVisibility(View.VISIBLE);
			btFiltro.setText("Ok");			
		}else {
			layoutFiltro.setVisibility(View.GONE);			
			btFiltro.setText("Filtros");
		}
		updateListAdapter();
	}

	@Override
	public void finish() {
		// Clears the static mode and pauta so the next launch starts fresh, and remembers the
		// scroll position.
		apenasConsulta = false;
		pauta = null;
		if(listView != null){
			firstProdutoList = listView.getFirstVisiblePosition();
		}
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void setPautaFixa() {
		// A PAUTA extra in the intent forces order mode with that pauta.
		if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("PAUTA") != null) {
			pauta = (Pauta) getIntent().getExtras().getSerializable("PAUTA");
			apenasConsulta = false;
		}
	}

	// quando o usuário clica em um item da lista
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		
		ProdutoDB pDB = new ProdutoDB();
		
		try{
			// Reloads the full product from the local database by id, passing the current pauta.
			Produto produto = pDB.select( getApplicationContext(), "A.id_produto = "+ listProduto.get(position).getId(), null, pauta);
			
			
			if(apenasConsulta){
				Intent intent = new Intent(this, DetalhesProdutoActivity.class);
				intent.putExtra("PRODUTO", produto);
				if(pauta != null)
					intent.putExtra("PAUTA", pauta);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_out, R.anim.push_left_in);
			} else {
				
				// Without an order or its item list, the tap does nothing.
				if(Global.pedido == null || Global.pedido.getPedItens() == null)
					return;
				
				for(ItemPedido item : Global.pedido.getPedItens()){				
					// A product already in the order is refused with a message.
					if(item.getProduto().getId() == produto.getId()) {
						Toast.makeText(getApplicationContext(), "O produto selecionado já foi adicionado ao pedido", Toast.LENGTH_LONG).show();
						return;
					}				
				}			
				Intent intent = new Intent(this, UpdatePedItemActivity.class);
				intent.putExtra("PRODUTO", produto);
				startActivity(intent);
				// This screen closes after opening the item editor, so going back does not return
				// to the list.
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		} catch (Exception e) {
			Util.sendError(this, e);
		}
	
	}

	@Override
	public void onClick(View arg0) {
		// Showing the filter panel only reveals it; hiding it runs the search.
		if (arg0 == btFiltro) {
			if(layoutFiltro.getVisibility() == View.GONE){
				btFiltro.setText("OK");
				layoutFiltro.setVisibility(View.VISIBLE);
			} else {
				btFiltro.setText("Filtros");
				layoutFiltro.setVisibility(View.GONE);
				updateListAdapter();
			}				
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The position equal to listPautas.size() is the "Nenhuma" entry, which clears the pauta.
		if (spPauta != null && arg0 == spPauta) 
			if(listPautas.size() == arg2){ //significa que ele selecionou a opção 'Nenhuma'
				pauta = null;			
			} else { 
				pauta = listPautas.get(arg2);	
			}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }

	public void updateListAdapter() {
		String ordem = "";
		
		try {
			SharedPreferences.Editor editor = getSharedPreferences("sar_preferences", 0).edit();
			
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(etNome.getWindowToken(), 0);
			listProduto = new ArrayList<Produto>();

			// WHERE GERAL
			String where = " id_empresa = " + Global.getEmpresa().getId() + " AND ativo = 1";

			// WHERE APLICADO NOS FILTROS
			String nomeProduto = etNome.getText().toString().trim();
			// Non-numeric text makes parseInt throw; the catch below restores the list and reports
			// the error.
			Integer codProduto = etCodigo.getText().toString().isEmpty() ? null: Integer.parseInt(etCodigo.getText().toString());

			if (codProduto != null)
					where += " AND id_erp = " + codProduto;
			if (!nomeProduto.equals(""))
					where += " AND nome LIKE '" + nomeProduto.replace("'", "''") + "%'";
			
			// Se a pauta é null, mas no spinner tem uma pauta para utilizar
			if(pauta == null && !(listPautas.size() == spPauta.getSelectedItemPosition()) )
				pauta = listPautas.get(spPauta.getSelectedItemPosition());
			if (pauta != null)
				where += " AND b.id_pauta = " + pauta.getId();
			
			editor.putInt("browseProdutoOrdem", spOrdem.getSelectedItemPosition());
			editor.putInt(Preferencia.BROWSE_PRODUTO_ULTIMA_PAUTA, spPauta.getSelectedItemPosition());
			
			if(!apenasConsulta)
				editor.putString(Preferencia.BROWSE_PRODUTO_ULTIMA_CONSULTA, nomeProduto);
			
			// Any position other than 0 or 1 leaves ordem empty.
			switch (spOrdem.getSelectedItemPosition()) {
			case 0:
				ordem = "codigo";
				break;
			case 1:
				ordem = "nome";
				break;
			}
			
			editor.commit();
			
			// The last argument tells the thread whether a code filter was given.
			th = new ThreadBuscaProduto(this, BrowseProduto.this, where, ordem,	pauta, codProduto == null ? false : true);		
			th.start();

		} catch (Exception e) {
			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			Util.sendError(this, e);
		}
	}
}
