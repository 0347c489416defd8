/*
 * Stores and reads the payments (date, value, discount, interest) of one accounts-receivable
 * entry. The caller supplies the open database and owns any transaction around these calls.
 */
package br.com.zenronor.sarandroid.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.Recebimento;

import java.util.ArrayList;
import java.util.List;

public class RecebimentoDB {

	/**
	 * Replaces the whole payment set: existing rows for the account are deleted first, then the
	 * list is inserted. The id is checked before the DELETE runs, so an id of 0 removes nothing.
	 */
	public void insertAll(List<Recebimento> recebimentos, SQLiteDatabase sqlite, int idContasReceber) throws Exception {
		if (idContasReceber == 0)
			throw new Exception("ID do contas a receber está vazio");

		sqlite.execSQL("DELETE FROM recebimento WHERE id_conta_receber = " + idContasReceber);

		// A null or empty list leaves the account with no payments at all.
		if (recebimentos != null && recebimentos.size() > 0) {
			for (Recebimento recebimento : recebimentos) {
				insert(recebimento, sqlite, idContasReceber);
			}
		}
	}

	private void insert(Recebimento recebimento, SQLiteDatabase sqlite, int idContasReceber) throws Exception {
		StringBuilder sql = new StringBuilder("INSERT INTO recebimento(id_conta_receber, data, valor, desconto, juros) VALUES(");
		sql.append(idContasReceber + ",");
		sql.append("julianday('" + Util.formatDateDB(recebimento.getData()) + "'),");
		sql.append(recebimento.getValor() + ",");
		sql.append(recebimento.getDesconto() + ",");
		sql.append(recebimento.getJuros() + ");");
		Log.d("qwe", sql.toString());
		sqlite.execSQL(sql.toString());
	}

	/**
	 * `where` is required and is added verbatim after WHERE. The `id` of each result is filled
	 * with `id_conta_receber`, not with a per-payment key.
	 */
	public List<Recebimento> selectAll(SQLiteDatabase sqlite, String where) throws Exception {
		List<Recebimento> recebimentos = new ArrayList<Recebimento>();
		Cursor c = sqlite.rawQuery("SELECT id_conta_receber, data, valor, desconto, juros FROM recebimento WHERE " + where, null);
		while (c.moveToNext()) {
			Recebimento recebimento = new Recebimento();
			recebimento.setId(c.getInt(0));
			recebimento.setData(Util.deformatDateDB(c.getString(1)));
			recebimento.setValor(c.getDouble(2));
			recebimento.setDesconto(c.getDouble(3));
			recebimento.setJuros(c.getDouble(4));
			recebimentos.add(recebimento);
		}
		c.close();
		return recebimentos;
	}
}
