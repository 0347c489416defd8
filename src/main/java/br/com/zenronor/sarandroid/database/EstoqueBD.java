/*
 * Writes a list of stock quantities into the produto rows of the current company inside a single
 * transaction. Progress messages are sent to a ComunicaCallback on the UI thread.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.vo.Produto;

import java.util.List;

public class EstoqueBD
{
	/**
	 * Receives the progress messages; it must be non-null because every salvar call posts through
	 * it.
	 */
	ComunicaCallback parent;

	public EstoqueBD(ComunicaCallback parent)
	{
		this.parent = parent;
	}

	/**
	 * Each product is matched by id_erp and the global company's id; a product with no matching
	 * row updates nothing. setTransactionSuccessful runs only after the last update, so any
	 * exception makes endTransaction roll back every update in the batch.
	 */
	public void salvar(Context ctx, List<Produto> estoqueLista) throws Exception
	{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		try
		{
			// Várias atualizações em "produto", então começa transação...
			db.beginTransaction();

			postUserFeedback("Atualizando Estoques: 0/" + estoqueLista.size(),false,false);

			int itens = 0;

			for (Produto estoque : estoqueLista)
			{
				StringBuilder comando = new StringBuilder();
				comando.append("UPDATE produto");
				comando.append("   SET qtd_estoque = "    + estoque.getQtdEstoque());

				comando.append(" WHERE id_erp = "    + estoque.getIdErp());
				comando.append("   AND id_empresa = " + Global.getEmpresa().getId());

				db.execSQL(comando.toString());

				// Per-item messages are marked skipable, while the start and final messages are
				// not. The counter is incremented before display, so the first message shows 1/N.
				postUserFeedback("Atualizando Estoques: "+(++itens)+"/" + estoqueLista.size() + " estoques",true,false);
			}

			postUserFeedback("Foram atualizados "+estoqueLista.size()+" estoques.",false,false);
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			db.endTransaction();
			db.close();
			helper.close();
		}
	}

	/**
	 * Captures the arguments as finals so the Runnable can hand them to parent on the UI thread
	 * through runOnUiThread.
	 */
	private void postUserFeedback(final String mensagem, final boolean skipable,final boolean novo) throws Exception
	{
		parent.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				parent.postUserFeedback(mensagem,skipable,novo);
			}
		});
	}
}
