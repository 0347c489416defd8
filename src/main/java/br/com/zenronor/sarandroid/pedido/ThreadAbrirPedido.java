/*
 * Loads one full order by id on a worker thread, places it in Global.pedido and then asks
 * BrowsePedido to open the order screen through abrirUpdate.
 */
package br.com.zenronor.sarandroid.pedido;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.PedidoDB;

public class ThreadAbrirPedido extends Thread {

	private BrowsePedido brwPedido;
	private int id;

	protected ThreadAbrirPedido(BrowsePedido brwPedido, int id) {
		this.brwPedido = brwPedido;
		this.id = id;
	}

	@Override
	public void run() {
		try {
			PedidoDB pdb = new PedidoDB();
			// The browse activity serves as the database context; the loaded order becomes the
			// shared Global.pedido.
			Global.pedido = pdb.selectFull(this.brwPedido, null, this.id);

			// The first item is logged only when the order has items.
			if (!Global.pedido.getPedItens().isEmpty()) {
			Log.d("ThreadAbrirPedido.java COMISSÃO: ", Global.pedido.getPedItens().get(0).getPercComissao()+"");
			Log.d("ThreadAbrirPedido.java VL IPI: ", Global.pedido.getPedItens().get(0).getVlIpi()+"");
			}

			// Reached only after a successful load; any exception skips opening the screen and is
			// reported.
			brwPedido.abrirUpdate();
		} catch (Exception e) {
			Util.sendError(this.brwPedido, e);
		}
	}
}
