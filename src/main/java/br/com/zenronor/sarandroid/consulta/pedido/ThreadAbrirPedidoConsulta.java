/*
 * Loads one order in full by id off the UI thread and stores it in Global.pedido. It raises the
 * status to at least STATUS_ENVIADO, then opens the update screen through abrirUpdate on the UI
 * thread. If the order is not found or the load throws, restauraLista undoes the progress state
 * that onItemClick set.
 */
package br.com.zenronor.sarandroid.consulta.pedido;

import android.util.Log;
import android.view.View;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.PedidoConsultaDB;
import br.com.zenronor.sarandroid.vo.Pedido;

public class ThreadAbrirPedidoConsulta extends Thread {

	private static final String TAG = "ThreadAbrirPedidoConsulta";
	private BrowsePedidoConsulta brwPedido;
	private int id;
	
	protected ThreadAbrirPedidoConsulta(BrowsePedidoConsulta brwPedido, int id){
		this.brwPedido = brwPedido;
		this.id = id;
	}
	
	public void run(){
		try {
			PedidoConsultaDB pedidoDB = new PedidoConsultaDB();
			Pedido ped =  pedidoDB.selectFull(brwPedido, id);
			
			if(ped == null){
				Log.w(TAG,"pedido "+id+" nao encontrado na consulta");
				this.restauraLista();
				return;
			}
			
			// Any status below STATUS_ENVIADO is raised to STATUS_ENVIADO on the loaded object
			// before it is stored.
			if(ped.getStatus() < Pedido.STATUS_ENVIADO)
				ped.setStatus(Pedido.STATUS_ENVIADO);
			
			Global.pedido = ped;
			
			brwPedido.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The activity may have closed while the query ran; in that case nothing is
					// opened.
					if(brwPedido.isFinishing() || brwPedido.isDestroyed()) return; 
					
					brwPedido.abrirUpdate();
				}
			});
		} catch (Exception e) {
			// The list is restored before the error is reported, so the screen does not stay on
			// the progress bar.
			this.restauraLista();
			Util.sendError(brwPedido, e);
		}
	}
	
	private void restauraLista(){
		brwPedido.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(brwPedido.isFinishing() || brwPedido.isDestroyed()) return; 
				
				brwPedido.progressBar.setVisibility(View.GONE);
				brwPedido.listView.setVisibility(View.VISIBLE);
			}
		});
	}
}
