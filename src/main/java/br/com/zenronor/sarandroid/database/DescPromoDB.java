/*
 * Keeps the ERP's promotional discounts in the local table descpromo and reads them back. salvar
 * compares each incoming item's md5 with the stored hash for the same id_erp and inserts, updates
 * or skips it inside one transaction, optionally clearing the company's rows first. Deletes,
 * inserts and updates are scoped by the current company from Global. Progress goes to the callback
 * passed to the constructor.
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
import br.com.zenronor.sarandroid.vo.DescPromo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DescPromoDB {
	/**
	 * Set only by the one-argument constructor; salvar calls it, so it needs that constructor.
	 */
	private ComunicaCallback parent;
	
	public DescPromoDB() {
		super();
	}

	public DescPromoDB(ComunicaCallback parent) {
		super();
		this.parent = parent;
	}

	/**
	 * A null dtAtual means a full load: the company's rows are deleted first in the same
	 * transaction, so the hash map comes back empty and every item is inserted. If anything
	 * throws, endTransaction without setTransactionSuccessful rolls back the delete too.
	 */
	public void salvar(Context context, List<DescPromo> listaPromocao, Date dtAtual) throws Exception {
		DatabaseHelper helper;
		SQLiteDatabase db;
		int contadores[] = new int[3];
		int currPro = 0;
		String md5;
		
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		
		try {
			db.beginTransaction();
			if (dtAtual == null) {
				apaga(db);
			}
			
			parent.postUserFeedback("Atualizando descontos promocionais: 0/" + listaPromocao.size(), false, false);
			
			// Loaded after the optional delete so it reflects what is left in the table.
			SparseArray<String> mapExisteIdErpMd5 = selectIdMd5(db);

			for (DescPromo promo : listaPromocao) {
				md5 = mapExisteIdErpMd5.get(promo.getIdErp());

				if (md5 == null) {
					++contadores[0];
					insert(promo, db);
				} else if (md5.equals(promo.getMd5())) {
					++contadores[1];
					continue;
				} else {
					++contadores[2];
					update(promo, db);
				}
				
				parent.postUserFeedback("Atualizando descontos promocionais: " + (++currPro) + "/" + listaPromocao.size(), true, false);
			}
			
			db.setTransactionSuccessful();
			// The count printed is the whole incoming list, unchanged items included; only the
			// "Novos" part is the insert count.
			parent.postUserFeedback(listaPromocao.size() + " descontos promocionais atualizados. Novos: " + contadores[0], false, false);
		} 
		finally {
			db.endTransaction();
			db.close();
			helper.close();
		}
	}
	
	/**
	 * Clears the current company's promotions as a single statement, without a transaction.
	 */
	public void apagaAll(Context context) throws Exception {
		DatabaseHelper helper;
		SQLiteDatabase db;
		
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		
		try {
			apaga(db);
		}
		finally {
			db.close();
			helper.close();
		}
	}
	
	private void apaga(SQLiteDatabase db) throws Exception {
		String sql;
		
		sql = "DELETE FROM descpromo";
		sql += " WHERE id_empresa = " + Global.getEmpresa().getId();
		db.execSQL(sql);
	}

	// Doubles single quotes so a text value stays inside its SQL literal.
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	private void insert(DescPromo promo, SQLiteDatabase db) throws Exception {
		String sql = ""; 
		
		sql += "INSERT INTO descpromo(";
		sql += "id_empresa, id_erp, codigo, descricao, dt1, dt2, id_produto, id_cliente, ";
		sql += "grupo_rede, id_subgrupo, tx_desconto, aplic_desc_promocao, vl_min_pedido, qtd_minima, dt_atual, md5) ";
		sql += "VALUES(";
		sql += Global.getEmpresa().getId() + ", ";
		sql += promo.getIdErp() + ", ";
		sql += promo.getCodigo() + ", ";
		sql += "'" + escapeSql(promo.getDescricao()) + "', ";
		sql += "julianday('" + Util.formatDateDB(promo.getDt1()) + "'), ";
		sql += "julianday('" + Util.formatDateDB(promo.getDt2()) + "'), ";
		sql += promo.getIdProduto() + ", ";
		sql += promo.getIdCliente() + ", ";
		// Unlike the other text columns, grupo_rede becomes SQL NULL when the value is null.
		sql += grupoRedeSql(promo) + ", ";
		sql += promo.getIdSubgrupo() + ", ";
		sql += promo.getTxDesconto() + ", ";
		sql += promo.getAplicDescPromocao() + ", ";
		sql += promo.getVlMinPedido() + ", ";
		sql += promo.getQtdMinima() + ", ";
		sql += "julianday('" + Util.formatDateDB(promo.getDtAtual()) + "'), ";
		sql += "'" + escapeSql(promo.getMd5()) + "');";
		
		db.execSQL(sql);
	}
	
	/**
	 * Overwrites every column except the company and ERP id, which identify the row.
	 */
	private void update(DescPromo promo, SQLiteDatabase db) throws Exception {
		String sql;
		String set = "", where = "";
		
		set += " codigo = " + promo.getCodigo() + ",";
		set += " descricao = '" + escapeSql(promo.getDescricao()) + "',";
		set += " dt1 = julianday('" + Util.formatDateDB(promo.getDt1()) + "'),";
		set += " dt2 = julianday('" + Util.formatDateDB(promo.getDt2()) + "'),";
		set += " id_produto = " + promo.getIdProduto() + ",";
		set += " id_cliente = " + promo.getIdCliente() + ",";
		set += " grupo_rede = " + grupoRedeSql(promo) + ",";
		set += " id_subgrupo = " + promo.getIdSubgrupo() + ",";
		set += " tx_desconto = " + promo.getTxDesconto() + ",";
		set += " aplic_desc_promocao = " + promo.getAplicDescPromocao() + ",";
		set += " vl_min_pedido = " + promo.getVlMinPedido() + ",";
		set += " qtd_minima = " + promo.getQtdMinima() + ",";
		set += " dt_atual = julianday('" + Util.formatDateDB(promo.getDtAtual()) + "'),";
		set += " md5 = '" + escapeSql(promo.getMd5()) + "'";
		
		where += " WHERE id_erp = " + promo.getIdErp();
		where += "   AND id_empresa = " + Global.getEmpresa().getId() + ";";
		
		sql = "UPDATE descpromo SET";
		sql += set + where; 
		db.execSQL(sql);
	}

	private String grupoRedeSql(DescPromo principal) {
		if (principal.getGrupoRede() == null) {
			return "null";
		}
		else {
			return "'" + escapeSql(principal.getGrupoRede()) + "'";
		}
	}
	
	/**
	 * Takes an already open database and leaves it open; the caller owns closing it.
	 */
	public SparseArray<String> selectIdMd5(SQLiteDatabase db) throws Exception {
		SparseArray<String> existentes = new SparseArray<>();
		String sql;
		Cursor cursor;
		
		sql = "select id_erp, md5 from descpromo where id_empresa = " + Global.getEmpresa().getId();
		cursor = db.rawQuery(sql, null);
		
		while (cursor.moveToNext()) {
			existentes.put(cursor.getInt(0), cursor.getString(1));
		}
		
		cursor.close();
		return existentes;
	}

	/**
	 * cond is raw SQL placed after WHERE; null means no filter at all, not even by company. Rows
	 * are ordered by codigo.
	 */
	public List<DescPromo> selectAll(Context c, String cond) throws Exception {
		List<DescPromo> promos = new ArrayList<>();
		DescPromo promo;
		Cursor cursor;
		SQLiteDatabase db;
		DatabaseHelper helper;
		
		helper = new DatabaseHelper(c);
		db = helper.getReadableDatabase();
		
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT id_descpromo, id_erp, codigo, descricao, date(dt1), date(dt2), id_produto, id_cliente, ");
		sql.append(				"grupo_rede, id_subgrupo, tx_desconto, aplic_desc_promocao, vl_min_pedido, ");
		sql.append(				"qtd_minima, date(dt_atual), md5 FROM descpromo");
		
		if (cond != null) {
			sql.append(" WHERE " + cond);
		}
		sql.append(" ORDER BY codigo");
		
		cursor = db.rawQuery(sql.toString(), null);
		// Logs the row count and the full query text.
		Log.d("DESCPROMO", cursor.getCount() + " linhas / " + sql.toString());
		while (cursor.moveToNext()) {
			promo = new DescPromo();
			promo.setId(cursor.getInt(0));
			promo.setIdErp(cursor.getInt(1));
			promo.setCodigo(cursor.getInt(2));
			promo.setDescricao(cursor.getString(3));
			promo.setDt1(Util.deformatDateDB(cursor.getString(4)));
			promo.setDt2(Util.deformatDateDB(cursor.getString(5)));
			promo.setIdProduto(cursor.getInt(6));
			promo.setIdCliente(cursor.getInt(7));
			promo.setGrupoRede(cursor.getString(8));
			promo.setIdSubgrupo(cursor.getInt(9));
			promo.setTxDesconto(cursor.getDouble(10));
			promo.setAplicDescPromocao(cursor.getInt(11));
			promo.setVlMinPedido(cursor.getDouble(12));
			promo.setQtdMinima(cursor.getDouble(13));
			promo.setDtAtual(Util.deformatDateDB(cursor.getString(14)));
			promo.setMd5(cursor.getString(15));
			promos.add(promo);
		}

		cursor.close();
		db.close();
		helper.close();
		
		return promos;
	}
}
