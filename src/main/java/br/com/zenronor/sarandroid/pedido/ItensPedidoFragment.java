/*
 * Lists the items of the shared order Global.pedido and handles adding, removing and repricing
 * them. onStart and onResume hide the editing controls for sent orders, register listeners and
 * rebuild the list from the order's item list. A tap stores the item in Global.pedItem and opens
 * UpdatePedItemActivity. A long press confirms removal, and the add button opens BrowseProduto
 * with the order's pauta. The update button reapplies the pauta's progressive discount. After a
 * removal or repricing, verificaItens locks or unlocks the client fields of MainPedidoFragment
 * depending on whether items remain.
 */
package br.com.zenronor.sarandroid.pedido;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.produto.BrowseProduto;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterPedItens;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Pedido;
import br.com.zenronor.sarandroid.vo.SarConfig;

import java.util.List;

public class ItensPedidoFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	/**
	 * After updateAdapter this is the order's own item list, so list positions index it directly.
	 */
	List<ItemPedido> listPedItens;
	SimpleArrayAdapterPedItens adapter;
	ImageButton ibNovo;
	ListView listViewPedItens;
	TextView tvExcluirTip;
	Button btAtualizar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_itens_pedido,
				container, false);
		listViewPedItens = (ListView) rootView
				.findViewById(R.id.listViewPedItens);
		ibNovo = (ImageButton) rootView.findViewById(R.id.ibNovo_pedItem);
		tvExcluirTip = (TextView) rootView.findViewById(R.id.etExcluirTip);
		btAtualizar = (Button) rootView.findViewById(R.id.btAtual_desc);
		return rootView;
	} // onCreateView

	@Override
	public void onStart() {
		super.onStart();
		if (Global.pedido == null)
			return;
		// Any status at or above STATUS_ENVIADO counts as sent. Add, update and the delete hint
		// are hidden for such orders.
		if (Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
			ibNovo.setVisibility(View.GONE);
			btAtualizar.setVisibility(View.GONE);
			tvExcluirTip.setVisibility(View.GONE);
		}
		// Listeners are set even for sent orders. onItemLongClick checks the status itself and
		// does nothing for them.
		ibNovo.setOnClickListener(this);
		btAtualizar.setOnClickListener(this);
		listViewPedItens.setOnItemLongClickListener(this);
		listViewPedItens.setOnItemClickListener(this);
		updateAdapter();
	} // onStart

	@Override
	public void onResume() {
		// Repeats the onStart setup, so the list is rebuilt from Global.pedido every time the
		// fragment resumes.
		super.onResume();
		if (Global.pedido == null)
			return;
		if (Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
			ibNovo.setVisibility(View.GONE);
			btAtualizar.setVisibility(View.GONE);
			tvExcluirTip.setVisibility(View.GONE);
		}
		ibNovo.setOnClickListener(this);
		btAtualizar.setOnClickListener(this);
		listViewPedItens.setOnItemLongClickListener(this);
		listViewPedItens.setOnItemClickListener(this);
		updateAdapter();
	} // onResume

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before onCreateView has run. The btAtualizar null check covers
		// that, and the method only acts when the fragment becomes visible.
		if (Global.pedido == null || btAtualizar == null || !isVisibleToUser)
			return;
		if (Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO) {
			btAtualizar.setVisibility(View.GONE);
			return;
		}
		// botao de atualizar so aparece para pauta com desconto progressivo
		if (Global.pedido.getPauta() != null
				&& new PautaDB().validaDescPauta(getActivity().getApplicationContext(),
						Global.pedido.getPauta().getId()) == 1)
			btAtualizar.setVisibility(View.VISIBLE);
		else
			btAtualizar.setVisibility(View.GONE);
	}

	/**
	 * Builds a new adapter over the live item list on each call instead of notifying the existing
	 * one.
	 */
	public void updateAdapter() {
		if (Global.pedido == null)
			return;
		listPedItens = Global.pedido.getPedItens();
		SimpleArrayAdapterPedItens adapter = new SimpleArrayAdapterPedItens(
				getActivity(), listPedItens);
		listViewPedItens.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opening an item requires a chosen client. Global.pedido is assumed to be non-null here.
		if (Global.pedido.getCliente() == null) {
			Toast.makeText(getActivity().getApplicationContext(), "Por favor, selecione um cliente",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The selected item is handed to UpdatePedItemActivity through the shared Global.pedItem
		// field, not through the Intent.
		Global.pedItem = listPedItens.get(position);
		startActivity(new Intent(getActivity(), UpdatePedItemActivity.class));
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so a normal item click does not follow it.
		if (Global.pedido.getStatus() >= Pedido.STATUS_ENVIADO)
			return true;
		final ItemPedido pedItem = listPedItens.get(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Confirmação de exclusão");
		builder.setMessage("Tem certeza que deseja remover o produto ("
				+ pedItem.getProduto().getDescrDet() + ") deste pedido?");
		builder.setNegativeButton("Cancelar", null);
		builder.setPositiveButton("Confirmar",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The item leaves the order's item list and is appended to
						// getPedItensExcluir. Both steps happen before the list is rebuilt.
						Global.pedido.getPedItens().remove(pedItem);
						Global.pedido.getPedItensExcluir().add(pedItem);
						updateAdapter();
						verificaItens();
					}
				});
		builder.show();
		return true;
	}

	/**
	 * The client search and code field in MainPedidoFragment are disabled while the order has at
	 * least one item. Removing the last item enables them again.
	 */
	private void verificaItens() {
		if (Global.pedido != null && Global.pedido.getPedItens() != null
				&& Global.pedido.getPedItens().size() > 0) {
			MainPedidoFragment.ibSearchCliente.setEnabled(false);
			MainPedidoFragment.etCodCliente.setEnabled(false);
		} else {
			MainPedidoFragment.ibSearchCliente.setEnabled(true);
			MainPedidoFragment.etCodCliente.setEnabled(true);
		}
	}

	/**
	 * Returns true only when the configuration loads and isProdPauta is set. A failed select is
	 * reported and counts as false.
	 */
	private boolean ativaApenasPauta() {
		SarConfigBD bd = new SarConfigBD();
		SarConfig sarConfig = null;
		try {
			sarConfig = bd.select(getActivity().getApplicationContext());
		} catch (Exception e) {
			Util.sendError(getActivity(), e);
		}
		return sarConfig != null && sarConfig.isProdPauta();
	}

	@Override
	public void onClick(View v) {
		if (v == ibNovo) {
			if (Global.pedido.getCliente() == null) {
				Toast.makeText(getActivity().getApplicationContext(), "Por favor, selecione um cliente",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// When the configuration requires pauta products, a pauta must be chosen before
			// products can be browsed.
			if (ativaApenasPauta() && Global.pedido.getPauta() == null) {
				Toast.makeText(getActivity().getApplicationContext(), "Por favor, selecione uma pauta",
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(getActivity(), BrowseProduto.class);
			// When no pauta is required, the extra can be null. It is still passed to
			// BrowseProduto.
			intent.putExtra("PAUTA", Global.pedido.getPauta());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}// Botão Incluir Item

		else if (v == btAtualizar) { // atualizar Descontos Pauta Desconto
										// Progressivo
			if (Global.pedido.getPauta() == null) {
				Toast.makeText(getActivity().getApplicationContext(), "Por favor, selecione uma pauta!",
						Toast.LENGTH_SHORT).show();
				return;
			}

			PautaDB bd = new PautaDB();
			// The progressive-discount check is repeated at click time, independent of the
			// visibility set in setUserVisibleHint.
			int descProg = bd.validaDescPauta(getActivity().getApplicationContext(),
					Global.pedido.getPauta().getId());

			if (descProg != 1) {
				Toast.makeText(getActivity().getApplicationContext(), "Pauta sem Desconto Progressivo!",
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (Global.pedido.getPedItens().size() <= 0) {
				Toast.makeText(getActivity().getApplicationContext(), "Pedido sem Itens Cadastrados!",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// A null pauta was already ruled out above. For a sent order this branch shows no
			// dialog and nothing happens.
			if (Global.pedido.getStatus() < Pedido.STATUS_ENVIADO
					&& Global.pedido.getPauta() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Atualização de Preços");
				builder.setMessage("Confirma Atualizar o Preço de todos os Produtos?");
				builder.setNegativeButton("Cancelar", null);
				builder.setPositiveButton("Confirmar",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// calcDescPauta reprices the items of Global.pedido. The list is
								// rebuilt afterwards so the new prices appear.
								Global.pedido.calcDescPauta(getActivity());
								Toast.makeText(getActivity(), "Preços Atualizados!",
										Toast.LENGTH_LONG).show();
								updateAdapter();
								verificaItens();

							}
						});
				builder.show();
			}
		}
	}
}// ItensPedidoFragment
