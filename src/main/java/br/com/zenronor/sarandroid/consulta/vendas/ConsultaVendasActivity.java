/*
 * Lets the user pick a client (by typing its ERP code or browsing for one), a date range, an order
 * status and a product class, then totals sales per order status and shows one row per status plus
 * a grand total. onCreate binds the views and fills the spinners. onStart sets the default period
 * once and wires the listeners. fillFields copies the selected client and dates into the views.
 * Both date buttons share one onDateSet callback, and dateToUpdate records which date is being
 * edited. The Relatorio thread reads the shared fields de, ate and cliente and the spinners,
 * queries the totals and posts the finished adapter back to the UI thread.
 */
package br.com.zenronor.sarandroid.consulta.vendas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.cliente.BrowseClienteActivity;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.PedidoConsultaDB;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.uimodels.ExpandedListView;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterConsultaTotalVendas;
import br.com.zenronor.sarandroid.vo.Cliente;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ConsultaVendasActivity extends GlobalActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TextView.OnEditorActionListener{

	
	Button btOk;
	EditText etCodCliente, etNomeCliente;
	ImageButton ibSearchCliente, ibDe, ibAte;
	TextView tvDe, tvAte;
	ProgressBar progress;
	ExpandedListView listView;
	
	Cliente cliente;
	
	Calendar de, ate;
	
	Spinner spSituacao, spClasse;
	
	InputMethodManager imm;
	
	String codAntes="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the activity is already finishing at this point, setup stops here, so no layout or
		// views are bound.
		if (isFinishing()){
			return;
		}
		
		setContentView(R.layout.activity_resumo_vendas);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		ibSearchCliente = (ImageButton) findViewById(R.id.ibSearchCliente_resumo_vendas);
		
		etCodCliente = (EditText) findViewById(R.id.etCodCliente_resumo_vendas);
		etNomeCliente = (EditText) findViewById(R.id.etCliente_resumo_vendas);
		
		tvDe = (TextView) findViewById(R.id.tvDateDe_resumo_vendas);
		tvAte = (TextView) findViewById(R.id.tvDateAte_resumo_vendas);
		ibDe = (ImageButton) findViewById(R.id.ibDe_resumo_vendas);
		ibAte = (ImageButton) findViewById(R.id.ibAte_resumo_vendas);
		
		progress = (ProgressBar) findViewById(R.id.progress_resumo_vendas);
		
		btOk = (Button) findViewById(R.id.btOk_resumo_vendas);
		
		spSituacao = (Spinner) findViewById(R.id.spSituaResumoVendas);
		spClasse = (Spinner) findViewById(R.id.spClasseResumoVenda);
		
		listView = (ExpandedListView) findViewById(R.id.listResult_resumo_vendas);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model_generic, 
				Arrays.asList(getResources().getStringArray(R.array.status_pedido_browse)));
		adapter.setDropDownViewResource(R.layout.simple_list_item_generic);
		spSituacao.setAdapter(adapter);
		
		ArrayAdapter<String> adapterClasse = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model_generic, 
				Arrays.asList(getResources().getStringArray(R.array.classeProduto)));
		adapterClasse.setDropDownViewResource(R.layout.simple_list_item_generic);
		spClasse.setAdapter(adapterClasse);
		
		// The progress bar and the result list stay hidden until a query is run from btOk.
		progress.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		// The client name is display only; it is filled from a client lookup and is never typed.
		etNomeCliente.setEnabled(false);
		etNomeCliente.setFocusable(false);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// default period: the whole previous month
		if (de == null || ate == null){
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			this.de = (Calendar) calendar.clone();
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			this.ate = (Calendar) calendar.clone();
		}
		
		// Refreshes the views from the fields on every start. Setting the same listeners again
		// only replaces them.
		fillFields();
		
		ibSearchCliente.setOnClickListener(this);

		etCodCliente.setOnEditorActionListener(this);
		
		btOk.setOnClickListener(this);
		ibDe.setOnClickListener(this);
		ibAte.setOnClickListener(this);
	}

	
	/**
	 * The client code and name are written only when a client is selected; otherwise they are left
	 * as they are. The dates are always formatted, so de and ate must be non-null, which onStart
	 * ensures.
	 */
	private void fillFields(){
		
		if (this.cliente != null){
			etCodCliente.setText(String.valueOf(this.cliente.getIdErp()));
			etNomeCliente.setText(this.cliente.getRazao());
		}
		
		tvDe.setText(Util.formatDate(de.getTime()));
		tvAte.setText(Util.formatDate(ate.getTime()));
	}
	
	/**
	 * dateToUpdate tells the shared onDateSet which date to change; 0 means neither.
	 */
	final int UPDATE_DE = 1, UPDATE_ATE = 2;
	int dateToUpdate;
	
	
	
	@Override
	public void onClick(View v) {
		
		if (v == ibDe){
			dateToUpdate = UPDATE_DE;
			
			// The dialog opens on the current de. Calendar and DatePicker both use 0-based months,
			// so the values pass through unchanged.
			new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, this, de.get(Calendar.YEAR), de.get(Calendar.MONTH), de.get(Calendar.DAY_OF_MONTH)).show();
			
		}else if (v == ibAte){
			dateToUpdate = UPDATE_ATE;
			
			new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, this, ate.get(Calendar.YEAR), ate.get(Calendar.MONTH), ate.get(Calendar.DAY_OF_MONTH)).show();
			
		}else if (v == btOk){
			// Hides the keyboard, shows progress and hides the old result before the thread
			// starts; Relatorio reverses this when it finishes.
			imm.hideSoftInputFromWindow(etCodCliente.getWindowToken(), 0);
			progress.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			new Relatorio(getApplicationContext()).start();
			
		}else if (v == ibSearchCliente){
			// Sets a static flag on the browser before launching it. Request code 0 must match the
			// check in onActivityResult.
			BrowseClienteActivity.consulta = false;
			startActivityForResult(new Intent(this, BrowseClienteActivity.class), 0);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK){
			// The chosen client comes back as the serializable extra "RETURN". A cancelled browse
			// leaves the current client unchanged.
			cliente = (Cliente) data.getSerializableExtra("RETURN");
		}
	}
	
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
		if (dateToUpdate == UPDATE_DE){
			// set changes only year, month and day; the time of day is kept.
			de.set(year, monthOfYear, dayOfMonth);
		}else if (dateToUpdate == UPDATE_ATE){
			ate.set(year, monthOfYear, dayOfMonth);
		}
		
		// Reset, so a later callback without a button press changes neither date.
		dateToUpdate = 0;
		
		fillFields();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == etCodCliente){
			// Looks up the client by ERP code when the user confirms the edit.
			String codAtual = etCodCliente.getText().toString();
			
			if (codAtual.equals("")){
				cliente = null;
				etNomeCliente.setText("");
				
			}else if (!codAtual.equals(codAntes)){
				try{
					// The client is cleared first, so a failed lookup leaves no client. For
					// example, "12a" throws NumberFormatException, the error is reported, and the
					// name field is cleared below.
					cliente = null;
					long idErp = Long.parseLong(codAtual.trim());
					String where = 		("A.id_empresa = "+Global.getEmpresa().getId())
								.concat(" AND A.id_erp = "+idErp);
					
					cliente = new ClienteDB().select(getApplicationContext(), where);
					
				}catch (Exception e) {
					Util.sendError(this, e);
				}
			}
			// Updated even after a failure, so the same bad code is not looked up again until it
			// changes.
			codAntes=codAtual;
			if (cliente == null){
				etNomeCliente.setText("");
			}else{
				etNomeCliente.setText(cliente.getRazao());
			}
			
			imm.hideSoftInputFromWindow(etCodCliente.getWindowToken(), 0);
		}
		// Returns true for every action, so every editor action is consumed.
		return true;
	}
	
	
	/**
	 * Runs the totals query off the UI thread. It reads the activity's fields and spinners
	 * directly.
	 */
	private class Relatorio extends Thread{
		Context context;
		
		public Relatorio(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			try{
				new PedidoDB();
				PedidoConsultaDB consultaDB = new PedidoConsultaDB();
				
				StringBuilder builder = new StringBuilder();
				
				// The period matches on data_emissao, falling back to data when that is null. Only
				// the date part is compared, and both ends are inclusive.
				builder.append("C.id_empresa = "+Global.getEmpresa().getId());
				
				builder.append(" AND DATE(coalesce(C.data_emissao,C.data)) "
							+ "BETWEEN '"+Util.formatDateDB(de.getTime())+"' AND '"+Util.formatDateDB(ate.getTime())+"'");
				
				if (cliente != null){
					builder.append(" AND C.id_cliente = "+cliente.getId());
				}
				
				// Spinner position 0 means any status; position n filters on status code n-1. For
				// example, position 2 gives "C.status = 1".
				int status = spSituacao.getSelectedItemPosition()-1;
				if (status >= 0){
					builder.append(" AND C.status = "+status);
				}
				
				// Class position 0 means all classes; any other position matches the selected
				// label against b.classe.
				if (spClasse.getSelectedItemPosition() > 0){
					builder.append(" AND b.classe = '");
					builder.append(spClasse.getSelectedItem().toString());
					builder.append("'");
				}
				
				List<TotalVendas> temp = new ArrayList<TotalVendas>();
				// The results are copied into an ArrayList because matched entries are removed
				// while the lines are built.
				temp.addAll(consultaDB.selectTotais(context, builder.toString()));
				
				String[] status_str = context.getResources().getStringArray(R.array.status_pedido);
				List<TotalVendas> itens = new ArrayList<TotalVendas>();
				TotalVendas item;
				
				double valor;
				
				double _total = 0;
				
				// one line per status, taking its value from the query result (0 when absent)
				for (String status_item : status_str) {
					item = new TotalVendas();
					item.setDescricao(status_item);
					valor = 0;
					
					for (int i = 0 ; i < temp.size() ; i++) {
						if (temp.get(i).getDescricao().equals(status_item)){
							valor = temp.get(i).getValor();
							temp.remove(i);
							break;
						}
					}
					item.setValor(valor);
					itens.add(item);
					_total += item.getValor();
				}
				
				// The Total row always comes last and is the sum of the status rows.
				item = new TotalVendas();
				item.setDescricao("Total");
				item.setValor(_total);
				itens.add(item);
				
				final SimpleArrayAdapterConsultaTotalVendas adapter = new SimpleArrayAdapterConsultaTotalVendas(context, itens);
				
				// The adapter is built on the worker thread and attached on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						listView.setAdapter(adapter);
						
						progress.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				});
				
			}catch (final Exception e) {
				// On failure the progress bar is hidden, the list stays hidden, and the error is
				// reported.
				runOnUiThread(new Runnable() {
					public void run() {
						progress.setVisibility(View.GONE);
					}
				});
				Util.sendError(ConsultaVendasActivity.this, e);
			}
		}
	}
}
