/*
 * Shows a sync screen where the user picks the external or internal config, a sync type and, for
 * the Total type, a month interval, then starts an AtualizaDados thread. The thread reports back
 * through postUserFeedback, which hops to the UI thread: the START message locks the controls and
 * takes the wake lock, and DONE or ERROR unlocks them, releases the lock and, on DONE, returns to
 * HomeActivity. onPause and finish both call stopThread, which interrupts the thread, releases the
 * lock and resets the static forcarTotal flag that onStart reads.
 */
package br.com.zenronor.sarandroid.comunicacao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import br.com.zenronor.sarandroid.ConfigActivity;
import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.HomeActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.vo.Config;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public class ComunicaActivity extends GlobalActivity implements ComunicaCallback {
	public static final String EXTRA_AUTO_TOTAL = "extra_auto_total";
	/**
	 * postUserFeedback compares messages to these three strings with equals, so the thread must
	 * send exactly these texts to lock, unlock or finish the screen.
	 */
	public static final String START = "Conectando...";
	public static final String DONE = "\nComunicação concluída";
	public static final String ERROR = "\nComunicação abortada.\nOcorreram erros durante a comunicação. Tente se conectar novamente, se "
			+ "o problema persistir entre em contato com o suporte técnico.";

	NestedScrollView scroller;
	RadioButton rbExterna;
	RadioButton rbInterna;
	AutoCompleteTextView spTipoConexao;
	AutoCompleteTextView spMeses;
	MaterialButton btComunicar;
	LinearProgressIndicator progress;
	LinearLayout layoutFeedback;
	TextView tvResult;
	/**
	 * Minimum milliseconds between shown update messages; an update arriving sooner after the last
	 * shown message is dropped.
	 */
	int feedBackDelay = 50;
	long lastFeedback;
	/**
	 * Index into the tipo_conexao array; onSincronizarClick maps 0 to send orders, 1 to partial, 2
	 * to complete and 3 to total, so the default 1 starts as partial.
	 */
	int spTipoConexaoPos = 1;
	/**
	 * Index into the meses array; item 0 means no interval, so the default 3 starts with an
	 * interval selected.
	 */
	int spMesesPos = 3;
	String[] tipoConexaoItems;
	String[] mesesItems;
	AtualizaDados threadAtualizaDados;
	PowerManager.WakeLock wakeLock;

	public static boolean forcarTotal = false;/* identifica que é preciso forçar uma comuniacao total ao abrir a tela de comunicacao */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isFinishing())
			return;
		setContentView(R.layout.activity_comunica);

		MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar_comunica);
		toolbar.setNavigationOnClickListener(v -> finish());
		toolbar.setOnMenuItemClickListener(item -> {
			startActivity(new Intent(this, ConfigActivity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			return true;
		});

		scroller = (NestedScrollView) findViewById(R.id.scrollViewConexao);
		rbExterna = (RadioButton) findViewById(R.id.rbConexaoExternaConexao);
		rbInterna = (RadioButton) findViewById(R.id.rbConexaoInternaConexao);
		spTipoConexao = (AutoCompleteTextView) findViewById(R.id.spTipoConexao);
		spMeses = (AutoCompleteTextView) findViewById(R.id.spMesesConexao);
		btComunicar = (MaterialButton) findViewById(R.id.btConectarConexao);
		layoutFeedback = (LinearLayout) findViewById(R.id.layoutResultConexao);
		tvResult = (TextView) findViewById(R.id.tvResultConexao);
		progress = (LinearProgressIndicator) findViewById(R.id.progressConexao);

		tipoConexaoItems = getResources().getStringArray(R.array.tipo_conexao);
		mesesItems = getResources().getStringArray(R.array.meses);
		ArrayAdapter<String> tipoAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, tipoConexaoItems);
		spTipoConexao.setAdapter(tipoAdapter);
		// Passing false as the filter argument sets the text without filtering or opening the
		// dropdown.
		spTipoConexao.setText(tipoConexaoItems[spTipoConexaoPos], false);

		ArrayAdapter<String> mesesAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, mesesItems);
		spMeses.setAdapter(mesesAdapter);
		spMeses.setText(mesesItems[spMesesPos], false);

		// The chosen position drives the switch in onSincronizarClick and the month card
		// visibility.
		spTipoConexao.setOnItemClickListener((parent, view, position, id) -> {
			spTipoConexaoPos = position;
			updateMesesVisibility();
		});

		spMeses.setOnItemClickListener((parent, view, position, id) -> {
			spMesesPos = position;
		});

		btComunicar.setOnClickListener(ComunicaActivity.this::onSincronizarClick);

		progress.setIndeterminate(true);

		// The lock is only created here; it is acquired on the START message and released on DONE,
		// ERROR or stopThread.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(   PowerManager.PARTIAL_WAKE_LOCK    /* mantem a cpu em execucao */
				, "SAR Wakelock");
	}

	private void updateMesesVisibility(){
		// Matches the item text, not its index, so the month card shows only when the selected
		// label is "Total" in any letter case.
		boolean isTotal = tipoConexaoItems[spTipoConexaoPos].equalsIgnoreCase("Total");
		findViewById(R.id.cardMeses).setVisibility(isTotal ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		tvResult.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);

		//if a comunicacao total for forcada, posiciona no tipo total, bloqueia o spinner, exibe uma mensagem de aviso pra comunicacao total ser realizada
		if(forcarTotal) {
			// The last item is taken as Total; with four items length-1 is 3, which
			// onSincronizarClick maps to TIPO_TOTAL.
			spTipoConexaoPos = tipoConexaoItems.length-1;
			spTipoConexao.setText(tipoConexaoItems[spTipoConexaoPos], false);
			spTipoConexao.setEnabled(false);
			updateMesesVisibility();
			Toast.makeText(getApplicationContext(), "Realize uma comunicação total antes de começar a utilizar o SAR", Toast.LENGTH_SHORT).show();
		}

		/* Auto-start TOTAL sync when launched with extra */
		if (getIntent().getBooleanExtra(EXTRA_AUTO_TOTAL, false)) {
			// Removing the extra keeps a later onStart on the same intent from starting the sync
			// again.
			getIntent().removeExtra(EXTRA_AUTO_TOTAL);
			rbExterna.setChecked(true);
			spTipoConexaoPos = tipoConexaoItems.length - 1;
			spTipoConexao.setText(tipoConexaoItems[spTipoConexaoPos], false);
			updateMesesVisibility();
			// Posting defers the click until the view is ready, and performClick goes through
			// onSincronizarClick with its running and connection checks.
			btComunicar.post(() -> btComunicar.performClick());
		}

		// The preference defaults to false, so the pending orders dialog shows only when it was
		// saved as true.
		if(getPreferenciaAvisoPedidosConsulta()){
			try {
				avisaPedidosPendentes();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void finish() {
		stopThread();
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onPause() {
		// Leaving the screen stops the sync, so a sync runs only while this screen is in the
		// foreground.
		stopThread();
		super.onPause();
	}

	private void stopThread() {
		try {
			if(wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
			if(threadAtualizaDados != null) {
				// Clearing the reference lets the next click create a fresh thread.
				threadAtualizaDados.interrupt();
				threadAtualizaDados = null;
			}
			// Resetting here means a forced Total is asked for only until the screen is left.
			forcarTotal = false;
		}
		catch (Exception e) { Util.sendError(this, e); }
	}

	private void onSincronizarClick(View v) {
		try {
			// Blocks a second sync while one is still running.
			if(threadAtualizaDados != null && threadAtualizaDados.isAlive())
				return;
			// Without a connection the click does nothing: no thread, no progress bar and no
			// message.
			if (Util.isConnectedToInternet(getApplicationContext())) {
				Config config = rbExterna.isChecked() ? Global.getEmpresa().getConfigExterna() : Global.getEmpresa().getConfigInterna();
				switch (spTipoConexaoPos) {
					case 0:
						threadAtualizaDados = new AtualizaDados(getApplicationContext(), this, AtualizaDados.TIPO_ENVIAR_PEDIDOS, config);
						break;
					case 1:
						threadAtualizaDados = new AtualizaDados(getApplicationContext(), this, AtualizaDados.TIPO_PARCIAL, config);
						break;
					case 2:
						threadAtualizaDados = new AtualizaDados(getApplicationContext(), this, AtualizaDados.TIPO_COMPLETA, config);
						break;
					case 3:
						String intervalo = null;
						// Month item 0 means no interval, so null is passed. Other items pass their
						// text.
						if(spMesesPos>0){
							intervalo = mesesItems[spMesesPos];
						}
						threadAtualizaDados = new AtualizaDados(getApplicationContext(), this, AtualizaDados.TIPO_TOTAL, config, intervalo);
						break;
				}
				progress.setVisibility(View.VISIBLE);
				// threadAtualizaDados stays unassigned by the switch for positions outside 0 to 3,
				// so the null check decides whether start runs.
				if(threadAtualizaDados != null)
					threadAtualizaDados.start();
			}
		}
		catch (Exception e) { Util.sendError(this, e);	}
	}

	/**
	 * identifica via preference se e pra avisar sobre os pedidos pendentes no sistema
	 */
	private boolean getPreferenciaAvisoPedidosConsulta(){
		return getSharedPreferences("sar_preferences", MODE_PRIVATE).getBoolean("avisaPedidosPendentes", false);
	}

	/**
	 * avisa sobre a quantidade de pedidos pendentes no sistema
	 */
	private void avisaPedidosPendentes() throws Exception{
		// Counts pending orders in the local database; the dialog appears only for a count above
		// zero.
		int quantidade = new PedidoDB().getPedidosPendentes(getApplicationContext());
		if(quantidade>0){
			AlertDialog.Builder builder = new AlertDialog.Builder(ComunicaActivity.this);
			builder.setTitle("Aviso de pedidos pendentes");
			String frase = "Existe(m) "+quantidade+" pedido(s) pendente(s) no sistema.";
			builder.setMessage(frase);
			builder.setPositiveButton("Fechar", null);
			builder.show();
		}
	}

	@Override
	public void postUserFeedback(String msg, boolean update, boolean quiet) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// Only update messages are throttled; for example, with the last message shown at
				// 1000 ms, an update at 1030 ms is dropped and one at 1060 ms is shown.
				if(update && now - lastFeedback < feedBackDelay)
					return;
				if(msg.equals(START)) {
					//Preparar para comunicar
					layoutFeedback.removeAllViews();
					spTipoConexao.setEnabled(false);
					spMeses.setEnabled(false);
					btComunicar.setEnabled(false);
					rbExterna.setEnabled(false);
					rbInterna.setEnabled(false);
					// The screen flag and the partial wake lock together keep the device running
					// for the whole sync.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if(wakeLock != null)
						wakeLock.acquire();
				}
				else if (msg.equals(DONE) || msg.equals(ERROR)) {
					//Limpar referências
					progress.setVisibility(View.GONE);
					spTipoConexao.setEnabled(true);
					spMeses.setEnabled(true);
					btComunicar.setEnabled(true);
					rbExterna.setEnabled(true);
					rbInterna.setEnabled(true);
					// Clearing the reference here allows a new sync after this one ends.
					threadAtualizaDados = null;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if(wakeLock != null && wakeLock.isHeld())
						wakeLock.release();
					// The delay lets the new text lay out before scrolling to the bottom of the
					// feedback list.
					scroller.postDelayed(() -> scroller.smoothScrollTo(0, layoutFeedback.getBottom()), 300);

					/* feedback por vibracao baseado na operacao */
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (v.hasVibrator()) {
						// Vibration length grows with the sync type: position 0 gives 120 ms and
						// position 3 gives 480 ms.
						v.vibrate(120 * (spTipoConexaoPos + 1));
					}

					if(msg.equals(DONE)) {
						// On success the task is cleared and HomeActivity starts fresh; on ERROR
						// the screen stays so the message can be read.
						Intent it = new Intent(ComunicaActivity.this, HomeActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(it);
						ComunicaActivity.this.finish();
					}
				}
				// A quiet message gets its own new TextView that keeps the current color and
				// typeface, so earlier lines stay visible; otherwise the current TextView's text
				// is replaced.
				if(quiet) {
					//Cria um novo textview para a próxima mensagem
					int currentTextColor = tvResult.getCurrentTextColor();
					Typeface tf = tvResult.getTypeface();
					tvResult = new TextView(getApplicationContext());
					tvResult.setPadding(0,0,0,0);
					tvResult.setTextColor(currentTextColor); /* preserva a cor do textview */
					tvResult.setTypeface(tf); /* preserva a tipologia do textview */
					tvResult.setTextSize(14);
					tvResult.setLineSpacing(0, 1.4f);
					layoutFeedback.addView(tvResult);
					scroller.scrollTo(0, layoutFeedback.getBottom());
				}
				tvResult.setVisibility(View.VISIBLE);
				tvResult.setText(msg);
				// The time is recorded only for shown messages, so dropped updates do not push the
				// throttle window forward.
				lastFeedback = now;
			}
		});
	}

}
