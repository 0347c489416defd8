/*
 * Lists the accounts-receivable summary of the client passed in the "CLIENTE" intent extra.
 * onCreate reads the extra, and each onStart starts a background thread that queries
 * ContasReceberDB.selectResume by the client's id and builds the adapter off the UI thread. If the
 * extra is absent, nothing is loaded and the list stays empty; query failures go to
 * Util.sendError.
 */
package br.com.zenronor.sarandroid.cliente;

import android.os.Bundle;

import br.com.zenronor.sarandroid.GlobalActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.ContasReceberDB;
import br.com.zenronor.sarandroid.uimodels.ExpandedListView;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterCTR;
import br.com.zenronor.sarandroid.uimodels.vo.CTRList;
import br.com.zenronor.sarandroid.vo.Cliente;

import java.util.List;

public class BrowseCTR extends GlobalActivity { 
	
	ExpandedListView listView;
	
	Cliente cliente;
	
	List <CTRList> listCtr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_browse_ctr);
		
		listView = (ExpandedListView)findViewById(R.id.listCtr);
		
		cliente = (Cliente)this.getIntent().getSerializableExtra("CLIENTE");
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if (cliente != null) {
					try {
						ContasReceberDB ctrDB = new ContasReceberDB();
						listCtr = ctrDB.selectResume(getApplicationContext(), cliente.getId()); 
					 
						final SimpleArrayAdapterCTR adapter = new SimpleArrayAdapterCTR(getApplicationContext(), listCtr);
						
						// Views may only be touched on the UI thread, so only setAdapter is posted
						// back.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								listView.setAdapter(adapter);
							}
						});		
					} catch (Exception e) {
						Util.sendError(BrowseCTR.this, e);
					}
					
				}
			}
		}).start();
	}
	
	
	@Override
	public void finish() {
		super.finish();
		
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
