/*
 * Stores one record per product photo position in produto_fotos (product, ordem, md5), scoped by
 * the company id from Global.getEmpresa(). insert, update, select and delete work on a database
 * the caller opens and closes, while selectAll opens its own. update, select and delete all
 * identify a row by company plus product plus ordem. md5 is passed as a bound parameter, and the
 * numeric values are concatenated into the SQL.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.vo.Fotos;

import java.util.ArrayList;
import java.util.List;

public class FotosBD {
	public void insert(Fotos fotos, SQLiteDatabase db) throws Exception, WarningException {
		StringBuilder sql = new StringBuilder("INSERT INTO produto_fotos");
		sql.append("(id_empresa, id_produto, ordem, md5)");
		sql.append("VALUES (").append(Global.getEmpresa().getId());
		sql.append(",").append(fotos.getIdProduto());
		sql.append(",").append(fotos.getOrdem());
		sql.append(",?");
		sql.append(");");
		// String.valueOf stores a null md5 as the text "null".
		db.execSQL(sql.toString(), new Object[]{ String.valueOf(fotos.getMd5()) });
	}

	/**
	 * Changes only the md5 of the photo at this product and position. If no such row exists,
	 * nothing happens.
	 */
	public void update(Fotos fotos, SQLiteDatabase db) throws Exception {
		StringBuilder sql = new StringBuilder("UPDATE produto_fotos");
		sql.append("   SET md5        = ?");
		sql.append(" WHERE id_empresa = ").append(Global.getEmpresa().getId());
		sql.append("   AND id_produto = ").append(fotos.getIdProduto());
		sql.append("   AND ordem = ").append(fotos.getOrdem()).append(";");
		db.execSQL(sql.toString(), new Object[]{ String.valueOf(fotos.getMd5()) });
	}

	/**
	 * Returns null, not an empty object, when the product has no photo at that position.
	 */
	public Fotos select(Context context, SQLiteDatabase db, int idProduto, int ordem) throws Exception {
		Fotos fotos = null;

		StringBuilder sql = new StringBuilder("SELECT id_produtos_fotos, id_empresa, id_produto, ordem, md5 ");
		sql.append(" FROM produto_fotos");
		sql.append(" WHERE id_empresa = ").append(Global.getEmpresa().getId());
		sql.append("   AND id_produto = ").append(idProduto);
		sql.append("   AND ordem = ").append(ordem);

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor.moveToNext()) {
			fotos = new Fotos();
			// The pre-increments read columns 1 to 4 in the same order as the SELECT list.
			int coluna = 0;
			fotos.setId(cursor.getInt(coluna));
			fotos.setIdEmpresa(cursor.getInt(++coluna));
			fotos.setIdProduto(cursor.getInt(++coluna));
			fotos.setOrdem(cursor.getInt(++coluna));
			fotos.setMd5(cursor.getString(++coluna));
		}
		cursor.close();
		
		return fotos;
	}

	/**
	 * Removes only the row for this product and position in the current company. Other positions
	 * of the same product stay.
	 */
	public void delete(SQLiteDatabase db, Fotos fotos) throws Exception {

		StringBuilder sql = new StringBuilder("DELETE FROM produto_fotos");
		sql.append("       WHERE id_produto = ").append(fotos.getIdProduto());
		sql.append("        AND ordem = ").append(fotos.getOrdem());
		sql.append("        AND id_empresa = ").append(Global.getEmpresa().getId()).append(";");

		db.execSQL(sql.toString());		
	}

	/**
	 * Returns null rather than an empty list when the company has no photos, because the list is
	 * created only when the first row is read.
	 */
	public List<Fotos> selectAll(Context context) throws Exception {
		List<Fotos> list = null;
		
		Fotos fotos               = null;
		DatabaseHelper helper     = new DatabaseHelper(context);
		SQLiteDatabase db         = helper.getReadableDatabase();

		StringBuilder sql = new StringBuilder("SELECT id_produtos_fotos, id_empresa, id_produto, ordem, md5 ");
		sql.append(" FROM produto_fotos");
		sql.append(" WHERE id_empresa = ").append(Global.getEmpresa().getId());
		
		Cursor cursor = db.rawQuery(sql.toString(), null);
		while (cursor.moveToNext()) {
			if (list == null)list = new ArrayList<Fotos>();
			fotos = new Fotos();
			int coluna = 0;
			fotos.setId(cursor.getInt(coluna));
			fotos.setIdEmpresa(cursor.getInt(++coluna));
			fotos.setIdProduto(cursor.getInt(++coluna));
			fotos.setOrdem(cursor.getInt(++coluna));
			fotos.setMd5(cursor.getString(++coluna));
			list.add(fotos);
		}
		cursor.close();
		
		db.close();
		helper.close();
		
		return list;
	}

}
