/*
 * Stores the receivables pulled from the ERP in the local SQLite table conta_receber and reads
 * them back for screens. saveAll loads the stored id_erp→md5 pairs of the current company and, per
 * incoming record, inserts it, updates it or skips it when the hash is unchanged, all inside one
 * transaction. Reports progress through the callback given to the constructor. The read methods
 * each open their own helper and database, copy the rows into plain objects and close everything
 * before returning.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.uimodels.vo.CTRList;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.ContaReceber;

import java.util.ArrayList;
import java.util.List;

public class ContasReceberDB {
	/**
	 * Receives progress messages; saveAll uses it, so that method needs the constructor that sets
	 * it.
	 */
	ComunicaCallback parent;

	public ContasReceberDB(ComunicaCallback parent) {
		super();
		this.parent = parent;
	}

	public ContasReceberDB() {
		super();
	}

	/**
	 * Inserts new records, updates ones whose md5 differs and skips matching ones, committing only
	 * if the whole loop finishes; an exception leaves the transaction unmarked, so endTransaction
	 * rolls every change back.
	 */
	public void saveAll(Context context, List<ContaReceber> contasReceber) throws Exception {
		SQLiteDatabase db = null;
		DatabaseHelper helper = null;
		boolean update;
		// Counters by outcome: index 0 new, 1 unchanged, 2 changed.
		int creCont[] = new int[3];
		int currCre = 0;
		String md5;

		try {
			parent.postUserFeedback("Atualizando contas a receber: 0/" + contasReceber.size(), false, false);

			helper = new DatabaseHelper(context);
			db = helper.getWritableDatabase();
			db.beginTransaction();

			// Read once before the loop; the map is not updated as rows are inserted, so two
			// incoming records with the same id_erp would both be inserted.
			SparseArray<String> mapIdErpMd5 = selectIdErpMd5(db);
			for (ContaReceber cre : contasReceber) {
				md5 = mapIdErpMd5.get(cre.getIdErp());

				if (md5 == null) {
					update = false;
					creCont[0]++;
				} else if (md5.equals(cre.getMd5())) {
					creCont[1]++;
					continue;
				} else {
					update = true;
					creCont[2]++;
				}

				if (update) {
					updateErp(cre, db);
				} else {
					insert(cre, db);
				}
				// Counts only inserted or updated records; skipped ones do not advance the
				// progress number.
				parent.postUserFeedback("Atualizando contas a receber: " + (++currCre) + "/" + contasReceber.size(), true, false);
			}

			db.setTransactionSuccessful();
			// Example: 5 incoming, 2 new, 1 changed, 2 unchanged gives "1 contas a receber
			// atualizadas. Novas: 2".
			parent.postUserFeedback(creCont[2] + " contas a receber atualizadas. Novas: " + creCont[0], false, false);
		} finally {
			// db stays null if opening failed, so the transaction is ended only when it was begun.
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			if (helper != null) {
				helper.close();
			}
		}
	}

	// Doubles single quotes so a text value stays inside its SQL literal.
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Builds the new key as current maximum plus one; with an empty table COALESCE turns the NULL
	 * max into 0, giving id 1. Running inside saveAll's transaction keeps the next call seeing
	 * this row, so ids keep rising.
	 */
	private int insert(ContaReceber cre, SQLiteDatabase db) throws Exception {
		String sql;
		int id;
		// Left as the SQL word null when the record has no client, so the column gets NULL.
		String idClie = "null";
		Cursor cursor;

		sql = "SELECT COALESCE(MAX(id_conta_receber),0)+1 FROM conta_receber";
		cursor = db.rawQuery(sql, null);

		if (cursor.moveToNext()) {
			id = cursor.getInt(0);
		} else {
			id = 1;
		}
		cursor.close();

		if (cre.getCliente() != null) {
			idClie = String.valueOf(cre.getCliente().getId());
		}

		sql = "INSERT INTO conta_receber";
		sql += "(id_conta_receber, id_empresa, id_erp, prefixo, numero, documento, id_cliente, id_pedido_consulta, ";
		sql += "emissao, vencimento, valor,";
		sql += "saldo, desp_cartorio, md5) ";
		sql += "VALUES(";
		sql += id + ",";
		sql += Global.getEmpresa().getId() + ",";
		sql += cre.getIdErp() + ",";
		sql += "'" + escapeSql(cre.getPrefixo()) + "',";
		sql += "'" + escapeSql(cre.getNumero()) + "',";
		sql += "'" + escapeSql(cre.getDocumento()) + "',";
		sql += idClie + ",";
		sql += "null,";
		// Dates are stored as Julian day numbers; the date() calls in the selects turn them back
		// into text.
		sql += "julianday('" + Util.formatDateDB(cre.getEmissao()) + "'),";
		sql += "julianday('" + Util.formatDateDB(cre.getVencimento()) + "'),";
		sql += cre.getValor() + ",";
		sql += cre.getSaldo() + ",";
		sql += cre.getDespesaCartorio() + ",";
		sql += "'" + escapeSql(cre.getMd5()) + "'";
		sql += ");";
		Log.d("qwe", sql);

		db.execSQL(sql);

		return id;
	}

	/**
	 * Matches the row by company and ERP id, so the local id_conta_receber is kept while every
	 * other column is overwritten.
	 */
	private void updateErp(ContaReceber cre, SQLiteDatabase db) throws Exception {
		String sql;
		String idClie = "null";

		if (cre.getCliente() != null) {
			idClie = String.valueOf(cre.getCliente().getId());
		}
		String set = "";

		set += " prefixo = '" + escapeSql(cre.getPrefixo()) + "',";
		set += " numero = '" + escapeSql(cre.getNumero()) + "',";
		set += " documento = '" + escapeSql(cre.getDocumento()) + "',";
		set += " id_cliente = " + idClie + ",";
		set += " id_pedido_consulta = null,";
		set += " emissao = julianday('" + Util.formatDateDB(cre.getEmissao()) + "'),";
		set += " vencimento = julianday('" + Util.formatDateDB(cre.getVencimento()) + "'),";
		set += " valor = " + cre.getValor() + ",";
		set += " saldo = " + cre.getSaldo() + ",";
		set += " desp_cartorio = " + cre.getDespesaCartorio() + ",";
		set += " md5 = '" + escapeSql(cre.getMd5()) + "'";

		sql = "UPDATE conta_receber SET";
		sql += set + " WHERE id_empresa = " + Global.getEmpresa().getId();
		sql += "   AND id_erp = " + cre.getIdErp();
		db.execSQL(sql);
	}

	/**
	 * Keyed by id_erp for the current company only; if two rows share an id_erp, the one read last
	 * wins.
	 */
	private SparseArray<String> selectIdErpMd5(SQLiteDatabase db) throws Exception {
		String sql;
		SparseArray<String> mapIdErpMd5;
		Cursor cursor;

		mapIdErpMd5 = new SparseArray<>();
		sql = "SELECT id_erp, md5 FROM conta_receber WHERE id_empresa = " + Global.getEmpresa().getId();
		cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			mapIdErpMd5.put(cursor.getInt(0), cursor.getString(1));
		}

		cursor.close();
		return mapIdErpMd5;
	}

	/**
	 * Removes only the current company's rows and runs outside any transaction.
	 */
	public void deleteAll(Context c) throws Exception {
		SQLiteDatabase db;
		DatabaseHelper helper;

		helper = new DatabaseHelper(c);
		db = helper.getWritableDatabase();

		String sql = "DELETE FROM conta_receber";
		sql += " WHERE id_empresa =" + Global.getEmpresa().getId();

		db.execSQL(sql);

		db.close();
		helper.close();
	}

	/**
	 * Returns {count, max days overdue, total open balance} over the client's rows with a positive
	 * saldo whose due date is before now. Example: rows 3.7 and 10.2 days late with saldo 100 and
	 * 50 give {2, 10, 150}, since getInt drops the fraction. No match gives {0, 0, 0}.
	 */
	public double[] buscaResumoAtrasos(Context c, Cliente cliente) throws Exception {
		double[] resultado;
		Cursor cursor;
		SQLiteDatabase db;
		DatabaseHelper helper;
		int dias;

		resultado = new double[3];

		helper = new DatabaseHelper(c);
		db = helper.getReadableDatabase();

		String sql = "SELECT JULIANDAY('NOW') - vencimento, ";
		sql += "      saldo ";
		sql += " FROM conta_receber";
		// Filters by client only, not by company.
		sql += " WHERE id_cliente = " + cliente.getId();
		sql += "   AND saldo > 0 ";
		sql += "   AND vencimento < JULIANDAY('NOW');";
		cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			resultado[0]++;
			resultado[2] += cursor.getDouble(1);

			dias = cursor.getInt(0);

			if (dias > resultado[1]) {
				resultado[1] = dias;
			}
		}

		cursor.close();
		db.close();
		helper.close();

		return resultado;
	}


	/**
	 * Lists one client's receivables in the current company, latest due date first; the received
	 * amount is valor minus saldo.
	 */
	public List<CTRList> selectResume(Context c, int idCliente) throws Exception {
		List<CTRList> ctrList = new ArrayList<CTRList>();
		CTRList ctr;
		Cursor cursor;
		SQLiteDatabase db;
		DatabaseHelper helper;

		helper = new DatabaseHelper(c);
		db = helper.getReadableDatabase();

		String sql = "SELECT id_conta_receber, prefixo, numero, ";
		sql += "       date(emissao), date(vencimento), valor, valor-saldo ";
		sql += " FROM conta_receber ";
		sql += " WHERE id_empresa = " + Global.getEmpresa().getId();
		sql += "   AND id_cliente =" + idCliente;
		sql += " ORDER BY vencimento DESC;";

		cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			ctr = new CTRList();
			ctr.setIdCtr(cursor.getInt(0));
			ctr.setNumero(cursor.getString(1) + " - " + cursor.getString(2));
			ctr.setEmissao(Util.deformatDateDB(cursor.getString(3)));
			ctr.setVencimento(Util.deformatDateDB(cursor.getString(4)));
			ctr.setValor(cursor.getDouble(5));
			ctr.setRecebido(cursor.getDouble(6));
			ctrList.add(ctr);
		}

		cursor.close();
		db.close();
		helper.close();

		return ctrList;
	}

	/**
	 * LEFT JOIN keeps receivables with no matching client; the name falls back from fantasia to
	 * razao to an empty string.
	 */
	public List<CTRList> selectResumeAllComNome(Context c) throws Exception {
		List<CTRList> ctrList = new ArrayList<CTRList>();
		CTRList ctr;
		Cursor cursor;
		SQLiteDatabase db;
		DatabaseHelper helper;

		helper = new DatabaseHelper(c);
		db = helper.getReadableDatabase();

		String sql = "SELECT cr.id_conta_receber, cr.prefixo, cr.numero, ";
		sql += "      date(cr.emissao), date(cr.vencimento), cr.valor, cr.valor - cr.saldo, ";
		sql += "      COALESCE(cli.fantasia, cli.razao, '') ";
		sql += " FROM conta_receber cr ";
		sql += " LEFT JOIN cliente cli ON cli.id_cliente = cr.id_cliente";
		sql += " WHERE cr.id_empresa = " + Global.getEmpresa().getId();
		sql += " ORDER BY cr.vencimento DESC;";

		cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			ctr = new CTRList();
			ctr.setIdCtr(cursor.getInt(0));
			ctr.setNumero(cursor.getString(1) + " - " + cursor.getString(2));
			ctr.setEmissao(Util.deformatDateDB(cursor.getString(3)));
			ctr.setVencimento(Util.deformatDateDB(cursor.getString(4)));
			ctr.setValor(cursor.getDouble(5));
			ctr.setRecebido(cursor.getDouble(6));
			ctr.setNomeCliente(cursor.getString(7));
			ctrList.add(ctr);
		}

		cursor.close();
		db.close();
		helper.close();

		return ctrList;
	}

	/**
	 * Has no company filter, so it returns rows of every company.
	 */
	public List<CTRList> selectResumeAll(Context c) throws Exception {
		List<CTRList> ctrList = new ArrayList<CTRList>();
		CTRList ctr;
		Cursor cursor;
		SQLiteDatabase db;
		DatabaseHelper helper;

		helper = new DatabaseHelper(c);
		db = helper.getReadableDatabase();

		String sql = "SELECT id_conta_receber, prefixo, numero, ";
		sql += "       date(emissao), date(vencimento), valor, valor-saldo ";
		sql += " FROM conta_receber ";
		sql += " ORDER BY vencimento DESC;";

		cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			ctr = new CTRList();
			ctr.setIdCtr(cursor.getInt(0));
			ctr.setNumero(cursor.getString(1) + " - " + cursor.getString(2));
			ctr.setEmissao(Util.deformatDateDB(cursor.getString(3)));
			ctr.setVencimento(Util.deformatDateDB(cursor.getString(4)));
			ctr.setValor(cursor.getDouble(5));
			ctr.setRecebido(cursor.getDouble(6));
			ctrList.add(ctr);
		}

		cursor.close();
		db.close();
		helper.close();

		return ctrList;
	}
}
