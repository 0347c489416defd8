/*
 * Lists the current company's orders, filtered by customer, status and date range and sorted by a
 * chosen order. updateListAdapter turns the filter panel into an SQL condition and ORDER BY text,
 * saves the spinner choices in the "sar_preferences" store and starts ThreadBuscaPedido. That
 * thread fills listView and listPedido. A tap loads the order through ThreadAbrirPedido into
 * Global.pedido and calls abrirUpdate. A long press offers duplicate, delete and share, and
 * deletion is offered only for orders not yet sent. onStart resets the date range to the current
 * year and decides between showing the filter panel and reloading the list.
 */
package br.com.zenronor.sarandroid.pedido;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.Toast;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.cliente.BrowseCliente;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.Pedido;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BrowsePedido extends GlobalActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		DialogInterface.OnClickListener, View.OnFocusChangeListener,
		DatePickerDialog.OnDateSetListener {

	/**
	 * Request code for the customer search; onActivityResult matches on it.
	 */
	public static final int REQUEST_CLIENTE = 0;

	Spinner spOrdem;
	Spinner spSituacao;
	Button btFiltro;
	LinearLayout layoutFiltro;
	ListView listView;
	ProgressBar progressBar;

	ImageButton ibDe;
	ImageButton ibAte;
	TextView tvDe;
	TextView tvAte;
	/**
	 * Date range used by the filter; the picker callback writes into one of them, chosen by
	 * dateToUpdate.
	 */
	Calendar de;
	Calendar ate;
	final int UPDATE_DE = 1;
	final int UPDATE_ATE = 2;
	/**
	 * Holds UPDATE_DE or UPDATE_ATE while a date picker is open, and 0 otherwise.
	 */
	int dateToUpdate;

	/**
	 * Set when a customer comes back from the search, so the next onStart reopens the filter panel
	 * instead of reloading the list.
	 */
	boolean mostraFiltro;

	Thread th;

	/**
	 * Replaced with a new empty list on every reload and filled by ThreadBuscaPedido, so click
	 * positions map to the rows on screen.
	 */
	List<PedidoList> listPedido;
	Cliente cliente;
	/**
	 * Order picked by the long press; the options dialog and the delete confirmation both act on
	 * it.
	 */
	Pedido pedOpcoes;

	private EditText etCodCliente;
	EditText etCliente;
	ImageButton ibSearchCliente;

	InputMethodManager imm;

	/**
	 * Both dialogs use this activity as listener; onClick tells them apart by reference.
	 */
	AlertDialog alertOpcoes;
	AlertDialog alertExcluir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse_pedido);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		layoutFiltro = findViewById(R.id.layoutFiltroBrowsePedido);
		etCodCliente = findViewById(R.id.etCodClienteBrowsePedido);
		etCliente = findViewById(R.id.etClienteBrowsePedido);
		ibSearchCliente = findViewById(R.id.ibSearchClienteBrowsePedido);
		spSituacao = findViewById(R.id.spSituaBrowsePedido);
		spOrdem = findViewById(R.id.spOrdemBrowsePedido);
		btFiltro = findViewById(R.id.btFiltroBrowsePedido);
		listView = findViewById(R.id.listBrowsePedido);
		progressBar = findViewById(R.id.pbBrowsePedido);

		tvDe = findViewById(R.id.tvDateDe_browse_pedidos);
		tvAte = findViewById(R.id.tvDateAte_browse_pedidos);
		ibDe = findViewById(R.id.ibDe_browse_pedidos);
		ibAte = findViewById(R.id.ibAte_browse_pedidos);

		try {
			//ORDEM
			ArrayAdapter<String> adapterOrdem = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_model_generic,
					Arrays.asList(getResources().getStringArray(R.array.ordem_filtro_pedido)));
			adapterOrdem.setDropDownViewResource(R.layout.simple_list_item_generic);
			spOrdem.setAdapter(adapterOrdem);
			//STATUS
			ArrayAdapter<String> adapterStatus = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_model_generic,
					Arrays.asList(getResources().getStringArray(R.array.status_pedido_browse)));
			adapterStatus.setDropDownViewResource(R.layout.simple_list_item_generic);
			spSituacao.setAdapter(adapterStatus);

			// Restores the spinner positions saved by the last reload; both default to the first
			// entry.
			SharedPreferences preferences = getSharedPreferences("sar_preferences", Context.MODE_PRIVATE);
			spOrdem.setSelection(preferences.getInt("browsePedidoOrdem", 0));
			spSituacao.setSelection(preferences.getInt("browsePedidoStatus", 0));
		} catch (Exception e) {
			Util.sendError(this, e);
		}

		// The customer name field is display only and is filled by the code lookup or the search
		// result.
		etCliente.setFocusable(false);
		etCliente.setEnabled(false);
		cliente = null;
		mostraFiltro = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_browse_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each selected menu item clears Global.pedido before opening the order screen, while the
		// tap path sets it first.
		Global.pedido = null;
		startActivity(new Intent(BrowsePedido.this, UpdatePedidoActivity.class));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are attached here rather than in onCreate, so they are set again each time the
		// activity becomes visible.
		etCodCliente.setOnFocusChangeListener(this);
		ibSearchCliente.setOnClickListener(this);
		btFiltro.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		// Default range is 1 January to 31 December of the current year: DAY_OF_YEAR 1 gives de,
		// then month 11 and day 31 give ate. Because this runs on every onStart, dates picked
		// earlier are reset when the user returns.
		Calendar def = Calendar.getInstance();
		def.set(Calendar.DAY_OF_YEAR, 1);
		de = (Calendar) def.clone();
		def.set(Calendar.MONTH, 11);
		def.set(Calendar.DAY_OF_MONTH, 31);
		ate = (Calendar) def.clone();

		fillFields();
		ibDe.setOnClickListener(this);
		ibAte.setOnClickListener(this);

		// Shows a customer that was chosen in the search screen or kept from an earlier lookup.
		if (cliente != null) {
			etCodCliente.setText(String.valueOf(cliente.getIdErp()));
			etCliente.setText(cliente.getRazao());
		}

		// The flag is consumed here, so only the first onStart after a search skips the reload.
		if (mostraFiltro) {
			mostraFiltro = false;
			layoutFiltro.setVisibility(View.VISIBLE);
		} else {
			updateListAdapter();
		}
	}

	/**
	 * Last code looked up, so leaving the field without changing the code does not query again.
	 */
	String codAntes = "";
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == etCodCliente && !hasFocus) {
			String codDepois = etCodCliente.getText().toString();
			// An empty code removes the customer from the filter.
			if (codDepois.equals("")) {
				cliente = null;
				etCliente.setText("");
			} else {
				if (!codDepois.equals(codAntes)) {
					try {
						// Cleared first, so a failed parse or query leaves no customer selected; a
						// non-numeric code makes parseLong throw, and the error is reported.
						cliente = null;
						String filtro = "A.id_empresa = " + Global.getEmpresa().getId();
						filtro += " AND A.id_erp = " + Long.parseLong(codDepois.trim());
						cliente = new ClienteDB().select(getApplicationContext(), filtro);
					} catch (Exception e) {
						Util.sendError(this, e);
					}
				}
			}
			// Saved even when the lookup failed, so the same bad code is not retried until it
			// changes.
			codAntes = codDepois;

			if (cliente != null) {
				etCliente.setText(cliente.getRazao());
			} else {
				etCliente.setText("");
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// The list is hidden while ThreadAbrirPedido loads the full order off the UI thread.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		ThreadAbrirPedido tap = new ThreadAbrirPedido(this, listPedido.get(position).getId());
		tap.start();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int pos, long id) {
		PedidoDB pdb = new PedidoDB();
		try {
			// The full order is loaded on the UI thread because its status decides which options
			// appear.
			pedOpcoes = pdb.selectFull(getApplicationContext(), null, listPedido.get(pos).getId());

			String[] opcoes = null;
			// Sent orders lose "Excluir", which moves "Compartilhar Pedido" from index 2 to index
			// 1; onClick repeats the same status test to map the index.
			if (pedOpcoes.getStatus() >= Pedido.STATUS_ENVIADO) {
				opcoes = new String[] { "Duplicar", "Compartilhar Pedido" };
			} else {
				opcoes = new String[] { "Duplicar", "Excluir", "Compartilhar Pedido" };
			}

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BrowsePedido.this);
			alertBuilder.setItems(opcoes, BrowsePedido.this);
			alertOpcoes = alertBuilder.create();
			alertOpcoes.show();
		} catch (Exception e) {
			Util.sendError(this, e);
		}
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int option) {
		// Positive button of the delete confirmation: removes pedOpcoes and reloads the list.
		if (dialog == alertExcluir && option == DialogInterface.BUTTON_POSITIVE) {
			try {
				new PedidoDB().delete(getApplicationContext(), pedOpcoes);
				updateListAdapter();
			} catch (Exception e) {
				Util.sendError(this, e);
			}
		}
		if (dialog == alertOpcoes) {
			// Index 0 is "Duplicar" in both option arrays; a new Pedido built from pedOpcoes
			// becomes Global.pedido for the order screen.
			if (option == 0) {
				try {
					Global.pedido = new Pedido(getApplicationContext(), pedOpcoes);
					Intent it = new Intent(BrowsePedido.this, UpdatePedidoActivity.class);
					startActivity(it);
				} catch (Exception e) {
					Util.sendError(this, e);
				}
			} else if(pedOpcoes.getStatus() < Pedido.STATUS_ENVIADO && option == 1){
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BrowsePedido.this);
				alertBuilder.setTitle("Excluir pedido");
				alertBuilder.setMessage("Tem certeza que deseja excluir o pedido selecionado?\n" +
						pedOpcoes.getNumero() + "\n" + pedOpcoes.getCliente().getRazao());
				alertBuilder.setNegativeButton("Cancelar", null);
				alertBuilder.setPositiveButton("Excluir", BrowsePedido.this);
				alertExcluir = alertBuilder.create();
				alertExcluir.show();
			} else {
				try {
					// Below Android 10 the share needs the external storage write permission; when
					// it is missing, the permission is requested and this share is not sent, so
					// the user has to choose it again.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
						if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
						} else {
							Util.enviaPedidoEmail(this, pedOpcoes);
						}
					} else {
						Util.enviaPedidoEmail(this, pedOpcoes);
					}

				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"Erro ao Compartilhar Pedido", Toast.LENGTH_SHORT).show();
					Util.sendError(this, e);
				}
			}
		}
	}

	/**
	 * Called from ThreadAbrirPedido's worker thread, so the activity start is posted to the UI
	 * thread.
	 */
	public void abrirUpdate() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(BrowsePedido.this, UpdatePedidoActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The button toggles: the first press opens the panel and shows "OK", the second relabels
		// it and reloads, and updateListAdapter hides the panel.
		if (v == btFiltro) {
			if (layoutFiltro.getVisibility() == View.GONE) {
				btFiltro.setText("OK");
				layoutFiltro.setVisibility(View.VISIBLE);
			} else {
				btFiltro.setText("Filtros");
				updateListAdapter();
			}
		} else if (v == ibSearchCliente) {
			Intent i = new Intent(this, BrowseCliente.class);
			// The chosen customer arrives in onActivityResult.
			startActivityForResult(i, REQUEST_CLIENTE);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if (v == ibDe) {
			dateToUpdate = UPDATE_DE;
			// The picker opens on the current start date, and onDateSet later reads dateToUpdate
			// to know which date to change.
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					AlertDialog.THEME_HOLO_LIGHT, this, de.get(Calendar.YEAR),
					de.get(Calendar.MONTH), de.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		} else if (v == ibAte) {
			dateToUpdate = UPDATE_ATE;
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					AlertDialog.THEME_HOLO_LIGHT, this, ate.get(Calendar.YEAR),
					ate.get(Calendar.MONTH), ate.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (dateToUpdate == UPDATE_DE) {
			de.set(year, monthOfYear, dayOfMonth);
		} else if (dateToUpdate == UPDATE_ATE) {
			ate.set(year, monthOfYear, dayOfMonth);
		}
		// Reset so that a later callback without a picker opened from here changes neither date.
		dateToUpdate = 0;

		fillFields();
	}

	private void fillFields() {
		tvDe.setText(Util.formatDate(de.getTime()));
		tvAte.setText(Util.formatDate(ate.getTime()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CLIENTE) {
			// Only RESULT_OK replaces the customer; a cancelled search keeps the previous one.
			if (resultCode == RESULT_OK) {
				cliente = (Cliente) data.getSerializableExtra("RETURN");
				// Makes the following onStart show the panel with the new customer instead of
				// running the query.
				mostraFiltro = true;
			}
		}
	}

	public void updateListAdapter() {
		String filtro = "";
		String orderBy = "";
		try {
			SharedPreferences.Editor editorPref = getSharedPreferences("sar_preferences", Context.MODE_PRIVATE).edit();
			layoutFiltro.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(etCliente.getWindowToken(), 0);

			// The old list is dropped; ThreadBuscaPedido adds the new rows once the query
			// finishes.
			listPedido = new ArrayList<PedidoList>();

			// Example result: "A.id_empresa = 5 AND A.id_cliente = 12 AND A.status = 2 AND
			// DATE(A.data) BETWEEN '<de>' AND '<ate>'", with spinner position 3 giving status 2.
			filtro = "A.id_empresa = " + Global.getEmpresa().getId();
			if(cliente != null){
				filtro += " AND A.id_cliente = " + cliente.getId();
			}
			editorPref.putInt("browsePedidoStatus", spSituacao.getSelectedItemPosition());
			// the first status entry means "all statuses"
			int status = spSituacao.getSelectedItemPosition() - 1;
			// Position 0 gives -1, so no status condition is added.
			if (status >= 0) {
				filtro += " AND A.status = " + status;
			}
			if (de != null && ate != null) {
				filtro += " AND DATE(A.data) BETWEEN ";
				filtro += "'" + Util.formatDateDB(de.getTime());
				filtro += "' AND '" + Util.formatDateDB(ate.getTime()) + "'";
			}

			editorPref.putInt("browsePedidoOrdem", spOrdem.getSelectedItemPosition());
			// Only positions 0 and 1 set an order; any other position leaves orderBy empty, which
			// ThreadBuscaPedido turns into null.
			switch (spOrdem.getSelectedItemPosition()) {
			case 0:
				orderBy = "A.numero";
				break;
			case 1:
				orderBy = "A.data desc, A.numero desc";
				break;
			}
			// Written synchronously, so the choices are saved before the query thread starts.
			editorPref.commit();
			th = new ThreadBuscaPedido(this, getApplicationContext(), filtro, orderBy);
			th.start();
		} catch (Exception e) {
			Util.sendError(this, e);
		}
	}
}
