/*
 * Runs the order summary query on a worker thread and then, on the UI thread, installs a new
 * adapter, copies the rows into the parent's listPedido and swaps the progress bar for the list.
 * BrowsePedido starts it from updateListAdapter after replacing listPedido with an empty list.
 */
package br.com.zenronor.sarandroid.pedido;

import android.content.Context;
import android.view.View;

import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterPedidoBrowser;
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList;

import java.util.List;

public class ThreadBuscaPedido extends Thread {
	
	private BrowsePedido parent;
	
	Context context;
	String filtro;
	String order;
	public ThreadBuscaPedido(BrowsePedido parent, Context context, String filter, String order) {
		this.parent = parent;
		this.context = context;
		// Blank filter or order text becomes null, so the query gets no condition or ordering; the
		// trim is used only for the check, and the original text is kept.
		this.filtro = filter.trim().equals("") ? null : filter;
		this.order = order.trim().equals("") ? null : order;
	}
	
	@Override
	public void run() {
		PedidoDB pdb = new PedidoDB();
		try {
			final List<PedidoList> list = pdb.selectListResumo(this.context, this.filtro, this.order);
			final SimpleArrayAdapterPedidoBrowser adapter;
			// The adapter is built on the worker thread but attached to the list only on the UI
			// thread.
			adapter = new SimpleArrayAdapterPedidoBrowser(parent, list);
			parent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parent.listView.setAdapter(adapter);
					// Keeps listPedido in step with the adapter, so positions in the click
					// handlers point at the right order.
					parent.listPedido.addAll(list);
					parent.progressBar.setVisibility(View.GONE);
					parent.listView.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
			// On failure the error is reported, and the list and progress bar are left unchanged.
			Util.sendError(this.parent, e);
		}
	}
}
