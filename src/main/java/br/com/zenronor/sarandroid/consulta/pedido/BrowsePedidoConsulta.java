/*
 * Browses orders filtered by customer, status and date range, loading them one page at a time in
 * background threads. onStart clears the list and the paging state, then calls updateListAdapter.
 * That method builds the SQL filter and ordering from the widgets, saves the spinner choices in
 * preferences and starts ThreadBuscaPedidoConsulta, which appends the page to listPedido.
 * Scrolling to the bottom advances the static offset by limit and fetches again, until an empty
 * page sets stop. Tapping a row starts ThreadAbrirPedidoConsulta, which loads the full order and
 * calls abrirUpdate.
 */
package br.com.zenronor.sarandroid.consulta.pedido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.cliente.BrowseClienteActivity;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.pedido.UpdatePedidoActivity;
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.Pedido;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BrowsePedidoConsulta extends GlobalActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
View.OnFocusChangeListener, AbsListView.OnScrollListener, DatePickerDialog.OnDateSetListener {

	/**
	 * The two constants are distinct and nonzero, so onDateSet can reset dateToUpdate to 0 to mean
	 * that no picker is pending.
	 */
	public BrowsePedidoConsulta(){
		UPDATE_DE = 1;
		UPDATE_ATE = 2;
	}
	Pedido pedExcluir;

	/**
	 * Offset is static, so every instance shares it. It is reset to 0 in onStart and when the
	 * filter is confirmed, and it grows by limit on each scroll-triggered page.
	 */
	private static int offset;
	/**
	 * Page size. onCreate sets it to 100 and passes it to each fetch thread.
	 */
	private static int limit;

	LinearLayout layoutFiltro;
	EditText etCodCliente, etCliente;
	ImageButton ibSearchCliente, ibDe, ibAte;
	Spinner spSituacao, spOrdem;
	TextView tvDe, tvAte;
	Button btFiltro;
	Cliente cliente;

	int dateToUpdate;
	final int UPDATE_DE, UPDATE_ATE;
	Calendar de, ate;
	List<PedidoList> listPedido;
	ProgressBar progressBar;
	InputMethodManager imm;
	ListView listView;
	public static final int REQUEST_CLIENTE = 0;

	AlertDialog alertExcluir;
	/**
	 * The code seen when the field last lost focus, so leaving the field without changing it does
	 * not query again.
	 */
	String codAntes = "";

	Thread th;
	/**
	 * Set by the fetch thread when a page comes back empty. It blocks further paging until onStart
	 * clears it.
	 */
	public boolean stop;
	/**
	 * The visible row count when a page load was triggered; the fetch thread uses it to restore
	 * the scroll position.
	 */
	public static int listVisibleItemCount;
	/**
	 * Set when the customer picker returns a customer, so onStart reopens the filter panel after
	 * updateListAdapter has hidden it.
	 */
	boolean mostraFiltro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// When the activity is already finishing, no layout is inflated and the rest of setup is
		// skipped.
		if(isFinishing()) return;

		setContentView(R.layout.activity_browse_pedido);

		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		SharedPreferences prefs = getSharedPreferences("sar_preferences", Context.MODE_PRIVATE);

		layoutFiltro = (LinearLayout) findViewById(R.id.layoutFiltroBrowsePedido);
		etCodCliente = (EditText) findViewById(R.id.etCodClienteBrowsePedido);
		etCliente = (EditText) findViewById(R.id.etClienteBrowsePedido);
		ibSearchCliente = (ImageButton) findViewById(R.id.ibSearchClienteBrowsePedido);
		spSituacao = (Spinner) findViewById(R.id.spSituaBrowsePedido);
		spOrdem = (Spinner) findViewById(R.id.spOrdemBrowsePedido);
		tvDe = (TextView) findViewById(R.id.tvDateDe_browse_pedidos);
		tvAte = (TextView) findViewById(R.id.tvDateAte_browse_pedidos);
		ibDe = (ImageButton) findViewById(R.id.ibDe_browse_pedidos);
		ibAte = (ImageButton) findViewById(R.id.ibAte_browse_pedidos);
		btFiltro = (Button) findViewById(R.id.btFiltroBrowsePedido);
		listView = (ListView) findViewById(R.id.listBrowsePedido);
		progressBar = (ProgressBar) findViewById(R.id.pbBrowsePedido);

		ArrayAdapter<String> adapterOrdem = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model_generic, 
				Arrays.asList(getResources().getStringArray(R.array.ordem_filtro_pedido)) );
		adapterOrdem.setDropDownViewResource(R.layout.simple_list_item_generic);
		spOrdem.setAdapter(adapterOrdem);
		// Restores the ordering position that updateListAdapter saved on the last query.
		spOrdem.setSelection(prefs.getInt("browsePedidoOrdem", 0));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_model_generic, 
				Arrays.asList(getResources().getStringArray(R.array.status_pedido_browse)) );
		adapter.setDropDownViewResource(R.layout.simple_list_item_generic);
		spSituacao.setAdapter(adapter);
		spSituacao.setSelection(prefs.getInt("browsePedidoStatus", 0));

		// The name field is display-only; it is filled from the code lookup or from the customer
		// picker.
		etCliente.setFocusable(false);
		etCliente.setEnabled(false);

		cliente = null;

		mostraFiltro = false;

		limit = 100;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default range is set only on the first start: from the 1st of the current month to
		// 31 December of the current year.
		if(de == null || ate == null){

			Calendar cal = Calendar.getInstance();

			cal.set(Calendar.DAY_OF_MONTH, 1);
			de = (Calendar) cal.clone();

			// The day is already 1 here, so changing the month first cannot roll the date. Setting
			// day 31 before the month could overflow in a shorter month.
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
			cal.set(Calendar.DAY_OF_MONTH, 31);
			ate = (Calendar) cal.clone();
			fillFields();
		}

		btFiltro.setText("Filtros");

		etCodCliente.setOnFocusChangeListener(this);
		ibSearchCliente.setOnClickListener(this);
		btFiltro.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		progressBar.setVisibility(View.GONE);
		// The list stays hidden until the first page arrives.
		listView.setVisibility(View.GONE);

		ibDe.setOnClickListener(this);
		ibAte.setOnClickListener(this);

		// The customer may have been set by onActivityResult, which runs before onStart.
		if(this.cliente != null){
			etCodCliente.setText(String.valueOf(cliente.getIdErp()));
			etCliente.setText(cliente.getRazao());
		}

		listView.setOnScrollListener(this);

		// Each start reloads from the first page with a fresh list and paging re-enabled.
		offset = 0;
		stop = false;
		listPedido = new ArrayList<PedidoList>();
		updateListAdapter();

		// updateListAdapter hides the filter panel at offset 0, so the panel is reopened here
		// after it, and the flag is consumed.
		if(mostraFiltro){
			btFiltro.setText("OK");
			layoutFiltro.setVisibility(View.VISIBLE);
			mostraFiltro = false;
		}
	}

	@Override
	public void onFocusChange(View view, boolean gotFocus) {

		// When the code field loses focus, the customer is looked up by ERP code. An empty code
		// clears the customer, and an unchanged code skips the query.
		if(view == etCodCliente && !gotFocus){

			String cod = etCodCliente.getText().toString();

			if(cod.equals(""))
			{
				this.cliente = null;
				this.etCliente.setText("");
			}
			else{
				if(!cod.equals(codAntes))
				{
					try {

						// The customer is cleared first, so a failed parse or lookup leaves no
						// customer in the filter.
						this.cliente = null;

						// only a numeric code goes into the filter
						String filtro = "A.id_empresa = "+Global.getEmpresa().getId();
						// A non-numeric code makes parseLong throw. The catch below reports it and
						// the customer stays null.
						filtro += " AND A.id_erp = "+Long.parseLong(cod.trim());

						ClienteDB clienteDB = new ClienteDB();
						this.cliente = clienteDB.select(getApplicationContext(), filtro);
					} catch (Exception e) {
						Util.sendError(this, e);
					}
				}
			}
			// This is updated even after a failed lookup, so the same bad code is not retried on
			// the next focus loss.
			codAntes = cod;

			if(cliente != null)
				this.etCliente.setText(cliente.getRazao());
		}
	}

	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The progress bar shows while the order loads; the thread restores the list if the load
		// fails.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		// The position indexes listPedido, which is the adapter's backing list.
		new ThreadAbrirPedidoConsulta(this, listPedido.get(position).getId()).start();

	}

	/**
	 * Called on the UI thread by ThreadAbrirPedidoConsulta after it has stored the loaded order in
	 * Global.pedido.
	 */
	public void abrirUpdate(){
		startActivity(new Intent(this, UpdatePedidoActivity.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		if(v == ibDe){

			dateToUpdate = UPDATE_DE;
			// The picker opens on the current start date, and the chosen date is returned to
			// onDateSet.
			DatePickerDialog datePickerD = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, this, de.get(Calendar.YEAR), de.get(Calendar.MONTH), de.get(Calendar.DAY_OF_MONTH));
			datePickerD.show();
		}
		else if(v == ibAte){

			dateToUpdate = UPDATE_ATE;
			DatePickerDialog datePickerD = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, this, ate.get(Calendar.YEAR), ate.get(Calendar.MONTH), ate.get(Calendar.DAY_OF_MONTH));
			datePickerD.show();
		}

		else if(v == btFiltro){
			// The button toggles. The first press shows the panel; the second hides it and reruns
			// the query from the first page with the current filters.
			if(layoutFiltro.getVisibility() == View.GONE)
			{
				btFiltro.setText("OK");
				layoutFiltro.setVisibility(View.VISIBLE);
			}
			else{
				btFiltro.setText("Filtros");
				layoutFiltro.setVisibility(View.GONE);
				offset = 0;
				listPedido = new ArrayList<PedidoList>();
				updateListAdapter();
			}
		}
		else if(v == ibSearchCliente){
			BrowseClienteActivity.consulta = false;
			Intent it = new Intent(this, BrowseClienteActivity.class);
			// The chosen customer comes back through onActivityResult under REQUEST_CLIENTE.
			startActivityForResult(it, REQUEST_CLIENTE);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {

		// DatePicker gives a 0-based month, which Calendar.set expects, so the values pass through
		// unchanged.
		if(dateToUpdate == UPDATE_DE){
			de.set(year, month, day);
		}
		else if(dateToUpdate == UPDATE_ATE){
			ate.set(year, month, day);
		}

		// Resetting the flag means a later callback without a picker click changes neither date.
		dateToUpdate = 0;

		fillFields();
	}


	/**
	 * Refreshes the date labels and the customer name. It is called on the first start and after
	 * each date pick.
	 */
	public void fillFields(){

		if(cliente != null)
			etCliente.setText(cliente.getRazao());
		tvDe.setText(Util.formatDate(de.getTime()));
		tvAte.setText(Util.formatDate(ate.getTime()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
		case (REQUEST_CLIENTE) :{
			if (resultCode == Activity.RESULT_OK) {

				// The selected customer arrives in the "RETURN" extra. onStart then shows it and
				// reopens the filter panel.
				cliente = (Cliente) data.getSerializableExtra("RETURN");
				mostraFiltro = true;
			}
			break;
		}
		}
	}

	public void updateListAdapter(){

		try {
			SharedPreferences prefs = getSharedPreferences("sar_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();

			String order = "";
			String filtro;

			// Offset 0 means a new query, so the panel and the stale list are hidden. Later pages
			// keep the list visible while loading.
			if(offset == 0){
				layoutFiltro.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
			}

			progressBar.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(etCliente.getWindowToken(), 0);

			// The company condition is always present, so the filter string is never empty.
			StringBuilder filters = new StringBuilder("A.id_empresa = " + Global.getEmpresa().getId());

			if(cliente != null)
				filters.append(" AND A.id_cliente = " + cliente.getId());

			edit.putInt("browsePedidoStatus", spSituacao.getSelectedItemPosition());

			// Spinner position 0 means any status; position n maps to status n-1. For example,
			// position 3 gives A.status = 2.
			int status = spSituacao.getSelectedItemPosition() - 1;
			if(status >= 0){
				filters.append(" AND A.status = "+ status);
			}

			// BETWEEN is inclusive, so orders on both boundary dates are included.
			filters.append(" AND DATE(A.data) BETWEEN '"+Util.formatDateDB(de.getTime())
					+"' AND '"+Util.formatDateDB(ate.getTime())+"'");

			edit.putInt("browsePedidoOrdem", spOrdem.getSelectedItemPosition());

			// Only positions 0 and 1 set an ordering. Any other position leaves "", which the
			// fetch thread turns into null.
			switch (spOrdem.getSelectedItemPosition()) {
			case 0:
				order = "A.numero";
				break;
			case 1:
				order = "A.data desc, A.numero desc";
				break;
			}

			filtro = filters.toString();

			// commit writes synchronously, so the saved positions are available to onCreate next
			// time.
			edit.commit();

			// The thread receives the current limit and offset as values, so later scroll changes
			// do not affect this request.
			th = new ThreadBuscaPedidoConsulta(this, getApplicationContext(), filtro, order, limit, offset);
			th.start();

		} catch (Exception e) {
			Util.sendError(this, e);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * arg1 is the first visible row, arg2 the visible count and total the row count. A visible
	 * progress bar means a load is already running, which stops a second page request. Example:
	 * with 100 rows, first visible 92 and 8 visible, 92+8 equals 100, so offset goes from 0 to
	 * 100.
	 */
	@Override
	public void onScroll(AbsListView view, int arg1, int arg2, int total) {

		// loads the next page when the end of the list is reached
		if(view == this.listView)
		{
			if(listPedido != null)
			{
				if(listPedido.size() > 0)
				{
					if(!stop)
					{
						if(arg1 + arg2 == total)
							if(progressBar.getVisibility() != View.VISIBLE)
							{
								Log.d("qwe", "ENTROU / "+BrowsePedidoConsulta.offset+" += "+BrowsePedidoConsulta.limit);
								BrowsePedidoConsulta.offset += BrowsePedidoConsulta.limit;
								// Stored so the fetch thread can select row offset minus this
								// count after rebuilding the adapter.
								BrowsePedidoConsulta.listVisibleItemCount = arg2;
								updateListAdapter();
							}
					}
				}
			}
		}
	}
}
