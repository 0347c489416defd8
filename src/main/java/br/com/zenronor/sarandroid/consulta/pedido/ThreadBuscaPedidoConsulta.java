/*
 * Fetches one page of order summaries for the given filter, ordering, limit and offset on a worker
 * thread. On the UI thread it appends the page to the parent's listPedido, sets a new adapter over
 * the whole list and hides the progress bar. An empty page sets the parent's stop flag, which ends
 * scroll paging.
 */
package br.com.zenronor.sarandroid.consulta.pedido;

import android.content.Context;
import android.util.Log;
import android.view.View;

import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.PedidoConsultaDB;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterPedidoBrowser;

import java.util.List;

public class ThreadBuscaPedidoConsulta extends Thread{

	String filtro;
	String order;
	int limit;
	int offset;
	Context context;
	private BrowsePedidoConsulta parent;

	public ThreadBuscaPedidoConsulta(BrowsePedidoConsulta parent, Context ctx, String filtro, String order, int limit, int offset) {

		this.parent = parent;
		this.context = ctx;
		// A blank filter or ordering becomes null before it is passed to the query.
		this.filtro = filtro.trim().equals("")? null: filtro;
		this.order = order.trim().equals("")? null: order;

		// A limit or offset of zero or less leaves the field at its default of 0.
		if(limit > 0) this.limit = limit;
		if(offset > 0) this.offset = offset;
	}

	@Override
	public void run() {

		Log.i("qwe", "iniciou");
		PedidoConsultaDB dataSource = new PedidoConsultaDB();
		try {

			final List pedidos = dataSource.selectListResumo(context, filtro, order, limit, offset);
			Log.i("qwe", "trouxe list: "+pedidos.size());

			if(pedidos.size() == 0)
				this.parent.stop = true;

			this.parent.runOnUiThread(new Runnable() {
				public void run() {

					// The list is changed on the UI thread, the same thread the ListView reads it
					// from.
					parent.listPedido.addAll(pedidos);

					// A new adapter over the whole list resets the scroll position, which is why
					// the selection is restored below.
					final SimpleArrayAdapterPedidoBrowser adapter = new SimpleArrayAdapterPedidoBrowser(parent, parent.listPedido);
					Log.i("qwe", "criou adapter");

					parent.listView.setAdapter(adapter);
					parent.progressBar.setVisibility(View.GONE);
					parent.listView.setVisibility(View.VISIBLE);

					// For example, with offset 100 and 8 rows visible at the trigger, row 92 is
					// selected, which is the first row that was showing when the load started.
					if(offset > 0)
						parent.listView.setSelection(offset - BrowsePedidoConsulta.listVisibleItemCount);

					Log.i("qwe", "terminou");
				}
			});
		}
		catch(Exception e){
			Util.sendError(this.parent, e);
		}
	}
}
