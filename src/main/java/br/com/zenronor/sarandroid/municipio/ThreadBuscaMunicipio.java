/*
 * Runs a municipality query off the UI thread, builds the list adapter there, and then posts the
 * results to the BrowseMunicipio views on the UI thread. A static counter numbers every search, so
 * only the most recent one may change the screen.
 */
package br.com.zenronor.sarandroid.municipio;

import android.content.Context;
import android.view.View;

import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.database.MunicipioDB;
import br.com.zenronor.sarandroid.uimodels.SimpleArrayAdapterMunicipioBrowser;
import br.com.zenronor.sarandroid.vo.Municipio;

import java.util.List;

public class ThreadBuscaMunicipio extends Thread
{
	Context context;
	String filtro;
	private BrowseMunicipio parent;
	/**
	 * Incremented in the constructor and compared in the posted Runnable; both run on the UI
	 * thread when the thread is created from BrowseMunicipio.
	 */
	private static int ultimaBusca;
	private final int busca;

	public ThreadBuscaMunicipio(BrowseMunicipio parent, Context context, String filtro)
	{
		this.busca = ++ultimaBusca;
		this.parent = parent;
		this.context = context;
		// A blank filter is passed to MunicipioDB as null.
		this.filtro = filtro.trim().equals("") ? null : filtro;
	}

	@Override
	public void run()
	{
		try
		{
			MunicipioDB mdb = new MunicipioDB();
			final List<Municipio> list = mdb.selectAll(context, filtro);
			final SimpleArrayAdapterMunicipioBrowser adapter = new SimpleArrayAdapterMunicipioBrowser(context, list);

			parent.runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					// Skips the update when the activity is closing, so views of a finished
					// activity are not touched, or when a newer search has been created.
					if (busca == ultimaBusca && !parent.isFinishing() && !parent.isDestroyed())
					{
						parent.listView.setAdapter(adapter);
						parent.listMunicipio.addAll(list);
						parent.progressBar.setVisibility(View.GONE);
						parent.listView.setVisibility(View.VISIBLE);
					}
				}});

		} catch (final Exception e)
		{
			// On failure only the progress bar is hidden; the list stays hidden until a new search
			// succeeds.
			escondeProgresso();
			Util.sendError(parent, e);
		}
	}

	private void escondeProgresso()
	{
		parent.runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				if (!parent.isFinishing() && !parent.isDestroyed())
				{
					parent.progressBar.setVisibility(View.GONE);
				}
			}});
	}
}
