/*
 * Shows the totals of Global.pedido: quantity, weight, volume, products, discount, IPI, ICMS ST,
 * surcharge and grand total. They are refilled in onStart, in onResume and whenever the fragment
 * becomes visible. For unsent orders the discount is recalculated and the surcharge comes from the
 * payment method's rate. For sent orders the stored discount and surcharge are shown.
 */
package br.com.zenronor.sarandroid.pedido;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Pedido;

import java.util.List;

public class TotalPedidoFragment extends Fragment {
	
	private TextView tvQuantidadeTotal, tvPesoLiquido, tvTotalM3, tvTotalProdutos,
    	tvTotalDesconto, tvTotalIpi, tvTotalIcmsST, tvAcrescimo, tvTotalGeral;
    private LinearLayout llAcrescimo;
	private View rootView;
	List<ItemPedido> listPedItens;
	ListView listViewPedItens;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_total_pedido, container, false);
		tvQuantidadeTotal = (TextView) rootView.findViewById(R.id.tvQuantidadeTotalPedido);
		tvPesoLiquido = (TextView) rootView.findViewById(R.id.tvPesoLiquidoPedido);
		tvTotalM3 = (TextView)rootView.findViewById(R.id.tvTotalM3Pedido);
		tvTotalProdutos = (TextView) rootView.findViewById(R.id.tvTotalProdutosPedido);
		tvTotalDesconto = (TextView) rootView.findViewById(R.id.tvTotalDescontoPedido);
		tvTotalIpi = (TextView) rootView.findViewById(R.id.tvTotalIpiPedido);
		tvTotalIcmsST = (TextView) rootView.findViewById(R.id.tvTotalIcmsSTPedido);
		llAcrescimo = (LinearLayout) rootView.findViewById(R.id.llAcrescimoPedido);
		tvAcrescimo = (TextView) rootView.findViewById(R.id.tvAcrescimoPedido);
		tvTotalGeral = (TextView) rootView.findViewById(R.id.tvTotalGeralPedido);
		
		return rootView;
	}//onCreateView

	@Override
	public void onStart() {
		super.onStart();
		FillFields();
	}//onStart
	
	@Override
	public void onResume() {
		super.onResume();
		FillFields();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible triggers the same refresh as onResume.
		if(isVisibleToUser)
			onResume();
	}
	
	private void FillFields() {
		// A null TextView means onCreateView has not run yet, for example when the visibility hint
		// arrives first.
		if(Global.pedido == null || tvQuantidadeTotal == null)
			return;
		try {
			double totalQtd = Global.pedido.getQtdTotalProduto();
			double totalProduto = Global.pedido.getTotalProduto();
			double totalDesconto = 0.0d;
			// Only unsent orders are recalculated. Sent orders show the stored getDescontoV value.
			if(Global.pedido.getStatus() < Pedido.STATUS_ENVIADO) {
				Global.pedido.calcTotal(getActivity());
				totalDesconto = Global.pedido.getTotalDesconto();
			}
			else
				totalDesconto = Global.pedido.getDescontoV();
			double totalIPI = Global.pedido.getTotalIPI();
			double totalST = Global.pedido.getTotalIcmsST();
			// Example: products 1000.00, discount 100.00 and ST 50.00 give 950.00. If prices
			// exclude IPI, adding IPI of 80.00 gives 1030.00.
			double total = (totalProduto - totalDesconto) + totalST;
			// When prices already include IPI, the IPI is shown but not added again.
			if(!precoComIpi())
				total += totalIPI;
			// The weight is requested with 0 as its second argument.
			double totalPeso = Global.pedido.getTotalPeso(getActivity(), 0);
			double totalM3 = Global.pedido.getTotalM3();
			tvQuantidadeTotal.setText(Util.formataValor2(totalQtd));
			tvPesoLiquido.setText(Util.formataValor2(totalPeso));
			tvTotalM3.setText(Util.formataValor5(totalM3));
			tvTotalProdutos.setText(Util.formataValorMonetario(totalProduto));
			tvTotalDesconto.setText(Util.formataValorMonetario(totalDesconto));
			tvTotalIpi.setText(Util.formataValorMonetario(totalIPI));
			tvTotalIcmsST.setText(Util.formataValorMonetario(totalST));
			double acres = 0.0d;
			if(Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO)
				acres = Global.pedido.getVlAcrescimo();
			else {//status
				double tx = 0.0d;
				if(Global.pedido.getFormapag() != null)
					tx = Global.pedido.getFormapag().getTxAcrescimo();
				// The surcharge is a percentage of the total after taxes. For example, a rate of 2
				// on 1030.00 gives 20.60, and the grand total becomes 1050.60. Without a payment
				// method the rate stays 0.
				acres = tx / 100d * total;
			}//acres
			// The surcharge row is shown only when the amount is above zero.
			llAcrescimo.setVisibility(acres > 0.0d ? View.VISIBLE : View.GONE);
			tvAcrescimo.setText(Util.formataValorMonetario(acres));
			total += acres;
			tvTotalGeral.setText(Util.formataValorMonetario(total));
		}//try
		catch(Exception e) {
			//erros ao preencher os totais sao ignorados
		}//catch
	}//FillFields
	
	private boolean precoComIpi() {
		UpdatePedItemActivity pedItemAct = new UpdatePedItemActivity();
		// The IPI-in-price decision is taken from UpdatePedItemActivity.precoComIpi using this
		// fragment's activity.
		return pedItemAct.precoComIpi(getActivity());
	}//precoComIpi
}
