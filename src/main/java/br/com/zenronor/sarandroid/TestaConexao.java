/*
 * Checks the database configuration on a background thread. It opens a connection from the given
 * Config and runs EmpresaPGSQL.test(). It then shows a long Toast with a success or failure
 * message. Any exception goes to Util.sendError, and the connection is closed either way.
 */
package br.com.zenronor.sarandroid;

import android.content.Context;
import android.widget.Toast;

import br.com.zenronor.sarandroid.postgres.ConnectionManager;
import br.com.zenronor.sarandroid.postgres.EmpresaPGSQL;
import br.com.zenronor.sarandroid.vo.Config;

import java.sql.Connection;
import java.sql.SQLException;

public class TestaConexao extends Thread
{
	Context context;
	ConfigActivity configActivity;

	Config config;
	
	public TestaConexao(Context context, ConfigActivity configActivity, Config config)
	{
		this.configActivity = configActivity;
		this.context = context;
		this.config = config;
	}
	
	@Override
	public void run()
	{
		Connection con = null;

		try
		{
			con = ConnectionManager.getConnection(context, config);

			final EmpresaPGSQL empresaPGSQL = new EmpresaPGSQL(con);

			// Declared final so the anonymous Runnable below can capture it.
			final String retorno;
			
			if (empresaPGSQL.test())
				retorno = "Consulta realizada com sucesso!";
			else
				retorno = "Erro ao realizar consulta. Conexão ao banco de dados indisponível.";
				
			// run() executes off the UI thread, so the Toast is posted through the activity.
			configActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(context, retorno, Toast.LENGTH_LONG).show();
				}
			});
		}
		catch (Exception e)
		{
			Util.sendError(configActivity, e);
		}
		finally
		{
			try
			{
				// con stays null if getConnection threw, so close only when it was opened.
				if (con != null)
					con.close();
			}
			catch (SQLException e)
			{
				Util.sendError(configActivity, e);
			}
		}
	}
}
