/*
 * Shows the flex balance figures of the company's representative next to the current order.
 * onCreateView inflates the layout and caches the five TextViews. onStart reads two pending
 * amounts from RepresentanteDB on a worker thread and then fills the fields on the UI thread.
 * FillFields combines those amounts with the representative's balance and the flex value of
 * Global.pedido.
 */
package br.com.zenronor.sarandroid.pedido;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.database.RepresentanteDB;
import br.com.zenronor.sarandroid.vo.Representante;

public class FlexPedidoFragment extends Fragment {

	private static final String TAG = "FlexPedidoFragment";
	private TextView tvSaldoFlexEmpresa;
	private TextView tvFlexOutrosPedidosDebitos;
	private TextView tvSaldoFlexDisponivel;
	private TextView tvFlexPedido;
	private TextView tvFlexOutrosPedidosCredito;

	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_flex_pedido, container,false);
		
		tvSaldoFlexEmpresa = (TextView) rootView.findViewById(R.id.tvSaldo_flex_empresa);
		tvFlexOutrosPedidosDebitos = (TextView) rootView.findViewById(R.id.tvFlexOutrosPedidos_debitos);
		tvSaldoFlexDisponivel = (TextView) rootView.findViewById(R.id.tvSaldo_flex_disponivel);
		tvFlexPedido = (TextView) rootView.findViewById(R.id.tvFlexPedido);
		tvFlexOutrosPedidosCredito = (TextView) rootView.findViewById(R.id.tvFlexOutrosPedidos_credito);
		return rootView;
	}//onCreateView
	
	@Override
	public void onStart() {
		super.onStart();
		// The activity is captured before the thread starts, so the worker and the UI callback use
		// one reference even if getActivity() later returns null. If the fragment is not attached,
		// nothing is loaded.
		final Activity act = getActivity();
		if(act == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				RepresentanteDB bd = new RepresentanteDB();
				try {
					// The returned array is read by index: [0] is the pending debit and [1] is the
					// pending credit.
					final double[] valores = bd.consultaFlex(act.getApplicationContext());
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The result can arrive after the screen closed or the fragment was
							// removed. In that case the views are left untouched.
							if(act.isFinishing() || act.isDestroyed() || !isAdded())
								return;
							try {
								FillFields(valores);
							} catch (WarningException e) {
								// A WarningException from FillFields is only logged as a warning
								// and is not sent through Util.sendError.
								Log.w(TAG, "flex sem sessao: " + e.getMessage());
							}
						}
					});
				} catch (Exception e) {
					// Query failures are reported with the activity captured before the thread
					// started.
					Util.sendError(act, e);
				}
			}
		}).start();
	}//onStart

	private void FillFields(double[] valores) throws WarningException {
		Representante representante = Global.getEmpresa().getRepresentante();
		// If either the representative or the in-memory order is missing, the fields keep their
		// layout defaults.
		if(representante == null || Global.pedido == null) {
			Log.w(TAG, "flex sem representante ou sem pedido em memoria");
			return;
		}
		double saldoFlex = representante.getSaldoFlex();
		tvSaldoFlexEmpresa.setText(Util.formataValorMonetario(saldoFlex));//flexDisponivelEmpresa
		tvFlexOutrosPedidosDebitos.setText(Util.formataValorMonetario(valores[0]));//pendenteDebito
		// The available balance is the flex balance plus the pending debit. For example, a balance
		// of 500.00 with valores[0] of -120.00 shows 380.00.
		tvSaldoFlexDisponivel.setText(Util.formataValorMonetario(saldoFlex + valores[0]));//flexDisponivel
		tvFlexPedido.setText(Util.formataValorMonetario(Global.pedido.getVlFlex()));//vlFlex
		tvFlexOutrosPedidosCredito.setText(Util.formataValorMonetario(valores[1]));//pendenteCredito
	}//FillFields
}//FlexPedidoFragment
