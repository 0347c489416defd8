/*
 * Shows the share of the current company's active customers counted as positivados and lists the
 * ones that are not, with the current date. onCreate needs a company id before anything else. It
 * then builds the views, an adapter over listaNaoPositivados and a click handler. Last, it starts
 * CarregarPositivacaoTask. The task reads the counts and the list in the background and, on the UI
 * thread, fills the header or an empty-state message. Tapping a listed customer loads its full
 * record and opens UpdateCliente.
 */
package br.com.zenronor.sarandroid.consulta.positivacao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.cliente.UpdateCliente;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.PedidoConsultaDB;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterPositivacao;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.ClientePositivacao;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class ConsultaPositivacaoActivity extends GlobalActivity {

	ListView listView;
	/**
	 * Backing list handed to the adapter; it is only mutated in place, so the adapter and the
	 * click handler always see the same rows at the same positions.
	 */
	List<ClientePositivacao> listaNaoPositivados;
	SimpleArrayAdapterPositivacao adapter;
	TextView tvIndice;
	TextView tvData;
	TextView tvEmpty;
	ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consulta_positivacao);

		// The company id is needed by the background query; if Global.getEmpresa throws, the error
		// is reported and the screen closes, and the return stops the views and the task from
		// being set up.
		int idEmpresa = 0;
		try {
			idEmpresa = Global.getEmpresa().getId();
		} catch (WarningException e) {
			Util.sendError(this, e);
			finish();
			return;
		}

		tvIndice = findViewById(R.id.tv_indice_positivacao);
		tvData = findViewById(R.id.tv_data_positivacao);
		progressBar = findViewById(R.id.progress_positivacao);
		tvEmpty = findViewById(R.id.tv_empty_positivacao);
		listView = findViewById(R.id.lv_clientes_positivacao);

		listaNaoPositivados = new ArrayList<>();
		adapter = new SimpleArrayAdapterPositivacao(this, listaNaoPositivados);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position comes from the list view, so it indexes the same list the adapter
				// displays.
				ClientePositivacao clientePositivacao = listaNaoPositivados.get(position);
				try {
					// Only the customer id is kept in ClientePositivacao, so the full Cliente is
					// read again from the database before it is passed to the edit screen.
					Cliente cliente = new ClienteDB().select(ConsultaPositivacaoActivity.this,
							clientePositivacao.getIdCliente(), null);
					if (cliente != null) {
						Intent i = new Intent(ConsultaPositivacaoActivity.this, UpdateCliente.class);
						i.putExtra("CLIENTE", cliente);
						startActivity(i);
					} else {
						// A customer id with no matching record is reported as an error instead of
						// being ignored silently.
						Util.sendError(ConsultaPositivacaoActivity.this,
								new Exception("Cliente não encontrado."));
					}
				} catch (Exception e) {
					Util.sendError(ConsultaPositivacaoActivity.this, e);
				}
			}
		});

		// Started only after the views and adapter exist, because onPostExecute writes to all of
		// them.
		new CarregarPositivacaoTask().execute(idEmpresa);
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the slide-right animation on every close, including the finish call after a
		// missing company.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Carries the background results to the UI thread in one object.
	 */
	static class ResultadoPositivacao {
		int positivados;
		int ativos;
		List<ClientePositivacao> lista;
	}

	private class CarregarPositivacaoTask extends AsyncTask<Integer, Void, ResultadoPositivacao> {

		@Override
		protected ResultadoPositivacao doInBackground(Integer... params) {
			// params[0] is the company id passed to execute in onCreate.
			int idEmpresa = params[0];
			ResultadoPositivacao resultado = new ResultadoPositivacao();
			PedidoConsultaDB pdb = new PedidoConsultaDB();
			// The metrics array holds positivados at index 0 and active customers at index 1.
			int[] metricas = pdb.getMetricasPositivacao(ConsultaPositivacaoActivity.this, idEmpresa);
			resultado.positivados = metricas[0];
			resultado.ativos = metricas[1];
			resultado.lista = pdb.getClientesNaoPositivados(ConsultaPositivacaoActivity.this, idEmpresa);
			return resultado;
		}

		@Override
		protected void onPostExecute(ResultadoPositivacao resultado) {
			// Hidden before any branch, so the spinner disappears whatever the outcome.
			progressBar.setVisibility(View.GONE);
			if (resultado == null) {
				return;
			}

			// The percentage stays 0 when there are no active customers, which avoids dividing by
			// zero; for example, 30 positivados of 120 active gives 30 * 100 / 120 = 25.0.
			float indice = 0f;
			if (resultado.ativos != 0) {
				indice = (resultado.positivados * 100f) / resultado.ativos;
			}
			tvIndice.setText(
					getString(R.string.positivacao_indice, indice, resultado.positivados, resultado.ativos));
			// The date shown is the device date when the results arrive, formatted as
			// day/month/year.
			tvData.setText(DateTimeFormat.forPattern("dd/MM/yyyy").print(LocalDate.now()));

			// Checked before the list, so a company with no active customers gets the no-history
			// message rather than the empty-list one.
			if (resultado.ativos == 0) {
				tvEmpty.setText(R.string.positivacao_sem_historico);
				tvEmpty.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				return;
			}

			// All active customers are positivados, so a different message replaces the list.
			if (resultado.lista.isEmpty()) {
				tvEmpty.setText(R.string.positivacao_lista_vazia);
				tvEmpty.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				return;
			}

			tvEmpty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Clear and addAll keep the adapter's list reference, and notifyDataSetChanged redraws
			// it.
			listaNaoPositivados.clear();
			listaNaoPositivados.addAll(resultado.lista);
			adapter.notifyDataSetChanged();
		}
	}
}
