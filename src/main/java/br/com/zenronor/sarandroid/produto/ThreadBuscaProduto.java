/*
 * Loads the product list for a BrowseProduto screen on a background thread. run queries ProdutoDB
 * with the filter, order and Pauta, reads the current promotion rules and the client of
 * Global.pedido when an order is open, and builds the adapter off the UI thread. Only the view
 * updates are posted back through runOnUiThread. The screen's th field marks the current search,
 * so results from a thread that has since been replaced are dropped.
 */
package br.com.zenronor.sarandroid.produto;

import android.content.Context;
import android.view.View;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.ProdutoDB;
import br.com.zenronor.sarandroid.pedido.DescPromoService;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterProdutoBrowser;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.DescPromo;
import br.com.zenronor.sarandroid.vo.Pauta;

import java.util.List;

public class ThreadBuscaProduto extends Thread {
		
	private BrowseProduto parent;
	
	Context context;
	
	String filtro, order;
	
	Pauta pauta;
	
	boolean pesquisaCodigo;
	
	public ThreadBuscaProduto(BrowseProduto parent, Context ctx, String filtro, String order, Pauta pauta, boolean pesquisaCodigo) {
		this.parent = parent;
		this.context = ctx;
		// Callers must pass non-null filter and order, since trim() is called on both. A blank or
		// whitespace-only value becomes null.
		this.filtro = filtro.trim().equals("") ? null :  filtro;
		this.order = order.trim().equals("") ? null : order;
		this.pauta = pauta;
		this.pesquisaCodigo = pesquisaCodigo;
	}
		
	@Override
	public void run() {
		try {
			final List list = new ProdutoDB().selectAll(context, filtro, order, 0, pauta);
			
			List<DescPromo> listPromos = DescPromoService.regrasVigentes(context);
			
			Cliente cliente = null;
			
			if (Global.pedido != null)
				cliente = Global.pedido.getCliente();
			
			final SimpleArrayAdapterProdutoBrowser adapter = new SimpleArrayAdapterProdutoBrowser(context, list, listPromos, cliente);
			
			parent.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// Só aplica o resultado se esta ainda for a busca corrente da tela
					if (parent.th == ThreadBuscaProduto.this) {
						parent.listView.setAdapter(adapter);
						// addAll appends to listProduto without clearing it here, so the size test
						// below counts whatever the list already held.
						parent.listProduto.addAll(list);
						
						// A code search that yields exactly one product opens it directly through
						// onItemClick at position 0. In that case the spinner and list are not
						// toggled.
						if (pesquisaCodigo && !parent.listProduto.isEmpty() && parent.listProduto.size() == 1)
							parent.onItemClick(null, null, 0, 0);
						else {
							parent.progressBar.setVisibility(View.GONE);
							parent.listView.setVisibility(View.VISIBLE);
							parent.listView.setSelection(BrowseProduto.firstProdutoList);
						}						
					}
				}
			});
		} catch (Exception e) {
			// A failure in the query, the promotion lookup or the adapter build goes to
			// Util.sendError with the screen as context, and the UI is left unchanged.
			Util.sendError(parent, e);
		}
	}

}
