/*
 * Stores and reads payment methods in the SQLite table formapag, always scoped by company id from
 * Global.getEmpresa() except in the lookups by local id. salvar is the sync entry point: inside
 * one transaction it asks selectIdErp whether each incoming item's ERP id already exists, sends it
 * to update or insert, and reports progress through the ComunicaCallback given to the constructor.
 * The full readers run the same twelve-column select and fill a FormaPagamento column by column,
 * skipping id_empresa. Methods that take a Context open their own DatabaseHelper. selectIdMd5 and
 * selectErpId work on a database the caller opened, and select and selectIdErp accept either.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.vo.FormaPagamento;

import java.util.ArrayList;
import java.util.List;

public class FormaPagamentoDB {

	/**
	 * Only the second constructor sets this. salvar reports progress through it, so an instance
	 * built with the no-argument constructor cannot be used for salvar.
	 */
	private ComunicaCallback parent;
	
	public FormaPagamentoDB(){}
	
	public FormaPagamentoDB(ComunicaCallback parent){
		this.parent = parent;
	}
	
	/**
	 * Returns true only when every item was written. If any write fails, the whole batch is rolled
	 * back. Example: with three items where the second update fails, the loop breaks, the commit
	 * flag is never set, and the first item's write is undone too. An empty list skips the loop,
	 * leaves sucesso true with numItens 0 == 0, commits nothing and returns true.
	 */
	public boolean salvar(Context context, List<FormaPagamento> list) throws Exception {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db   = helper.getWritableDatabase();
		
		
		boolean sucesso     = true;
		boolean existErpId  = false;
		int     novos    	= 0;
		int     antigos     = 0;
		int     numItens    = 0;
		
		db.beginTransaction();
		try{
			parent.postUserFeedback("Atualizando formas de pagamento: 0/"+list.size(), false, false);
			for ( FormaPagamento formaPag : list){
				numItens++;
				// The open db is passed so the lookup runs on the same connection inside the
				// transaction, and selectIdErp does not open a helper of its own.
				existErpId  = selectIdErp(context, formaPag.getIdErp(), db);
				if (existErpId){
					antigos++;
					sucesso = update(formaPag, db);
				} else {
					novos++;
					sucesso = insert(formaPag, db);
				}
				// insert and update catch their own exceptions and return false, so a failed write
				// is detected here rather than in the catch block below.
				if (!sucesso)break;
			}
			// numItens equals list.size() only when the loop ran to the end without a break.
			// Without setTransactionSuccessful, endTransaction rolls everything back.
			if ((sucesso)&&(numItens==list.size()))db.setTransactionSuccessful();
			// This message is posted whenever no exception escaped. The count shown is list.size()
			// and the number of items routed to insert, not the number confirmed written.
			parent.postUserFeedback(list.size()+" formas de pagamento atualizadas. Novas: "+novos, false, false);
		}
		catch(Exception ex){
			sucesso = false;
			parent.postUserFeedback("Erro ao atualizar formas de pagamento: \n"+ex.getLocalizedMessage(), false, false);
		}
		finally{
			// Placed in finally so the transaction is always ended. It commits only if the success
			// flag was set above, and rolls back otherwise.
			db.endTransaction();
		}
		db.close();
		helper.close();
		return sucesso;
	}
	
	// Doubles single quotes so the value can be embedded in a SQL string literal
	private static String escape(String valor){
		// String.valueOf turns null into the text "null" instead of failing. Example: D'Agua
		// becomes D''Agua.
		return String.valueOf(valor).replace("'", "''");
	}
	
	/**
	 * Numeric values are concatenated as they are, and the two booleans are written as 1 or 0.
	 * id_formapag is not supplied, so the local key comes from the table itself. Any exception
	 * becomes a false return value, which makes salvar stop and roll back.
	 */
	private boolean insert(FormaPagamento formaPagamento, SQLiteDatabase db) throws Exception{
		try{
			int idEmpresa                  = Global.getEmpresa().getId();
			StringBuilder insert = new StringBuilder("insert into formapag(id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min, libera_credito, tx_acrescimo) VALUES(");
	 				insert.append(  idEmpresa+", ");
	 				insert.append(  formaPagamento.getIdErp()+", ");
	 				insert.append(  formaPagamento.getCodigo()+", ");
	 				insert.append( "'"+escape(formaPagamento.getDescricao())+"', ");
	 				insert.append(  (formaPagamento.isAtivo() ? 1 : 0) +", ");
	 				insert.append(  formaPagamento.getParcelas()+",");
	 				insert.append(  formaPagamento.getDescontoPerc()+", ");
					insert.append("'"+escape(formaPagamento.getMd5())+"',");
					insert.append((formaPagamento.getVlPedMin())+",");
					insert.append((formaPagamento.isLiberaCredito() ? 1 : 0)+",");
					insert.append( formaPagamento.getTxAcrescimo() + ");");
			Log.d("SQL FORMA PAG "	,"INSERT " + insert.toString());
			db.execSQL(insert.toString());
			return true;
		}
		catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Rows are matched on id_erp plus company, the same key selectIdErp checks. Neither of those
	 * two columns is changed. Every other column, including ativo, is overwritten from the item.
	 * An exception yields false rather than being thrown.
	 */
	private boolean update(FormaPagamento formaPagamento, SQLiteDatabase db) throws Exception {
		boolean res = true;
		try{
			StringBuilder sqlUpadte = new StringBuilder("UPDATE formapag set");
			sqlUpadte.append(" codigo = "+formaPagamento.getCodigo()+",");
			sqlUpadte.append(" descricao = '"+escape(formaPagamento.getDescricao())+"',");

            Log.d("Forma pag ativo: ", "Ativo/inativo " + formaPagamento.isAtivo());
            sqlUpadte.append(" ativo = "+ (formaPagamento.isAtivo() ? 1 : 0) +",");

			sqlUpadte.append(" parcelas = "+ formaPagamento.getParcelas() +",");
			sqlUpadte.append(" desco_perc =  "+ formaPagamento.getDescontoPerc()+",");
            sqlUpadte.append(" md5 = '"+escape(formaPagamento.getMd5())+"',");
			sqlUpadte.append(" vl_ped_min = "+formaPagamento.getVlPedMin()+",");
			sqlUpadte.append(" libera_credito = "+(formaPagamento.isLiberaCredito() ? 1 : 0)+",");
			// This has no trailing comma because it is the last SET column before WHERE.
			sqlUpadte.append(" tx_acrescimo = "+formaPagamento.getTxAcrescimo());
			sqlUpadte.append(" WHERE id_erp = "+formaPagamento.getIdErp());
			sqlUpadte.append("   AND id_empresa = "+Global.getEmpresa().getId()+";");
            Log.d("UPDATE FORMA DE PAGAMENTO", sqlUpadte.toString());
			Log.d("SQL FORMA PAG", "UPDATE " +sqlUpadte.toString());
     		db.execSQL(sqlUpadte.toString());
		}
		catch(Exception ex){
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Returns only the active methods of the current company, sorted by description. The result is
	 * an empty list when there are none.
	 */
	public List<FormaPagamento> selectAll(Context context) throws Exception {
		List<FormaPagamento> list = new ArrayList<FormaPagamento>();
		DatabaseHelper helper     = new DatabaseHelper(context);
		SQLiteDatabase db         = helper.getReadableDatabase();
		int idEmpresa             = Global.getEmpresa().getId();
		
		StringBuilder sqlSelect = new StringBuilder("SELECT id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min, libera_credito, tx_acrescimo");
		sqlSelect.append(" FROM  formapag");
		sqlSelect.append(" WHERE id_empresa = "+Global.getEmpresa().getId());
		sqlSelect.append(" and   ativo = 1");
		sqlSelect.append(" ORDER BY descricao");
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		while (cursor.moveToNext()){
			FormaPagamento formaPagamento = new FormaPagamento();
			// coluna walks the select list in order. The extra increment below skips index 1
			// (id_empresa), which is never copied into the object.
			int coluna = 0;
			formaPagamento.setId(cursor.getInt(coluna)); coluna++;
			coluna++;
			formaPagamento.setIdErp(cursor.getInt(coluna)); coluna++;                   // 2
			formaPagamento.setCodigo(cursor.getInt(coluna)); coluna++;                   // 3
			formaPagamento.setDescricao(cursor.getString(coluna)); coluna++;              // 4
			formaPagamento.setAtivo(cursor.getInt(coluna) == 1); coluna++;                   // 5
			formaPagamento.setParcelas(cursor.getInt(coluna)); coluna++;                   // 6
			formaPagamento.setDescontoPerc(cursor.getInt(coluna)); coluna++;                   // 7
			formaPagamento.setMd5(cursor.getString(coluna)); coluna++;                     // 8
			formaPagamento.setVlPedMin(cursor.getDouble(coluna)); coluna++;                // 9
			formaPagamento.setLiberaCredito(cursor.getInt(coluna) == 1); coluna++;                // 10
			// A NULL tx_acrescimo is read as 0 rather than whatever getDouble would give for NULL.
			formaPagamento.setTxAcrescimo(cursor.isNull(coluna) ? 0 : cursor.getDouble(coluna));
			list.add(formaPagamento);
		}
		cursor.close();
		db.close();
		helper.close();

		return list;
	}
	
	/**
	 * Maps ERP id to md5 for every row of the company, whether active or not. If two rows share an
	 * id_erp, the later row read overwrites the earlier one. The caller's db is not closed.
	 */
	public SparseArray<String> selectIdMd5(SQLiteDatabase db) throws Exception {
		SparseArray<String> mapIdMd5      = new SparseArray<String>();
		
		StringBuilder sqlSelect = new StringBuilder("select id_erp, md5");
		sqlSelect.append("   from formapag");
		sqlSelect.append("   where id_empresa = "+Global.getEmpresa().getId());
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		while (cursor.moveToNext()){
			mapIdMd5.put(cursor.getInt(0), cursor.getString(1));
		}
		cursor.close();
		
		return mapIdMd5;
	}
	
	/**
	 * Looks up by local id only, with no company or ativo filter. When no row matches, it returns
	 * a new FormaPagamento with default field values, not null.
	 */
	public FormaPagamento select(Context context, int idFormaPag, SQLiteDatabase db) throws Exception {
		FormaPagamento      formaPagamento = new FormaPagamento();
		DatabaseHelper      helper         = null;
		
		if(db == null){
			helper  = new DatabaseHelper(context);
			db      = helper.getReadableDatabase();
		}
		
		StringBuilder sqlSelect = new StringBuilder("SELECT id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min, libera_credito, tx_acrescimo");
		sqlSelect.append(" FROM formapag");
		sqlSelect.append(" WHERE id_formapag = "+idFormaPag);
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		// At most one row is read, because id_formapag is the lookup key.
		if (cursor.moveToNext()){
			int coluna = 0;
			formaPagamento.setId(cursor.getInt(coluna)); coluna++;
			coluna++;
			formaPagamento.setIdErp(cursor.getInt(coluna)); coluna++;                   // 2
			formaPagamento.setCodigo(cursor.getInt(coluna)); coluna++;                   // 3
			formaPagamento.setDescricao(cursor.getString(coluna)); coluna++;              // 4
			formaPagamento.setAtivo(cursor.getInt(coluna) == 1); coluna++;                   // 5
			formaPagamento.setParcelas(cursor.getInt(coluna)); coluna++;                   // 6
			formaPagamento.setDescontoPerc(cursor.getInt(coluna)); coluna++;               // 7
			formaPagamento.setMd5(cursor.getString(coluna)); coluna++;                     // 8
			formaPagamento.setVlPedMin(cursor.getDouble(coluna)); coluna++;                // 9
			formaPagamento.setLiberaCredito(cursor.getInt(coluna) == 1); coluna++;         // 10
			formaPagamento.setTxAcrescimo(cursor.isNull(coluna) ? 0 : cursor.getDouble(coluna)); // 11
		}
		cursor.close();
		
		// Only a connection opened here is closed. A db supplied by the caller is left open.
		if (helper != null) db.close();
		if (helper != null) helper.close();
		
		return formaPagamento;
	}
	
	/**
	 * Returns true as soon as one row with this ERP id exists for the company. The selected
	 * columns are never read, because only the row's existence matters.
	 */
	public boolean selectIdErp(Context context, int idErp, SQLiteDatabase db) throws Exception {
		boolean             res            = false;
		int                 idEmpresa      = Global.getEmpresa().getId();
		DatabaseHelper      helper         = null;
		// This records whether the connection was opened here, so that only a helper created by
		// this call is closed.
		boolean             close          = (db == null);
		
		if(db == null){
			helper  = new DatabaseHelper(context);
			db      = helper.getReadableDatabase();
		}
		
		StringBuilder sqlSelect = new StringBuilder("select  id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, md5, vl_ped_min, libera_credito");
		sqlSelect.append("   from  formapag");
		sqlSelect.append("  WHERE  id_erp = "+idErp);
		sqlSelect.append("   and  id_empresa = "+idEmpresa);
		
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		// The loop exits at the first row, so it acts like a single moveToNext check.
		while(cursor.moveToNext()){
			res = true;
			break;
		}
		cursor.close();
		
		if(close){if(helper != null)helper.close();}
		
		return res;
	}
	
	/**
	 * Maps ERP id to local id_formapag for every row of the company, which lets ERP ids be
	 * translated to local keys. The caller keeps ownership of db.
	 */
	public SparseIntArray selectErpId(SQLiteDatabase db) throws Exception {
		SparseIntArray  mapIdErpIdFormPag = new SparseIntArray();
		
		StringBuilder sqlSelect = new StringBuilder("select id_erp, id_formapag");
		sqlSelect.append(" from formapag");
		sqlSelect.append(" where id_empresa = "+Global.getEmpresa().getId());
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		while (cursor.moveToNext()){
			mapIdErpIdFormPag.put(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
		
		return mapIdErpIdFormPag;
	}
	
	/**
	 * The subquery picks the id_formapag of the client's order with the highest id_pedido. The
	 * outer query then keeps it only if that method is active. If the client has no orders, or the
	 * last one used an inactive method, the result is an empty FormaPagamento.
	 */
	public FormaPagamento selectUltimoUsado(Context context, int idCliente) throws Exception {
		FormaPagamento      formaPagamento = new FormaPagamento();
		DatabaseHelper      helper         = new DatabaseHelper(context);
		SQLiteDatabase      db             = helper.getReadableDatabase();
		
		StringBuilder subSelect = new StringBuilder("   FROM pedido");
		subSelect.append(" WHERE id_cliente = "+idCliente);
		
		StringBuilder sqlSelect = new StringBuilder("SELECT id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min, libera_credito, tx_acrescimo");
		sqlSelect.append(" FROM formapag");
		sqlSelect.append(" WHERE id_formapag = (SELECT id_formapag"+subSelect.toString()+"   ORDER BY id_pedido DESC LIMIT 1)");
		sqlSelect.append(" and ativo = 1");
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		if (cursor.moveToNext()){
			int coluna = 0;
			formaPagamento.setId(cursor.getInt(coluna)); coluna++;
			coluna++;
			formaPagamento.setIdErp(cursor.getInt(coluna)); coluna++;                  // 2
			formaPagamento.setCodigo(cursor.getInt(coluna)); coluna++;                  // 3
			formaPagamento.setDescricao(cursor.getString(coluna)); coluna++;             // 4
			formaPagamento.setAtivo(cursor.getInt(coluna) == 1); coluna++;                  // 5
			formaPagamento.setParcelas(cursor.getInt(coluna)); coluna++;                  // 6
			formaPagamento.setDescontoPerc(cursor.getInt(coluna)); coluna++;              // 7
			formaPagamento.setMd5(cursor.getString(coluna)); coluna++;                    // 8
			formaPagamento.setVlPedMin(cursor.getDouble(coluna)); coluna++;               // 9
			formaPagamento.setLiberaCredito(cursor.getInt(coluna) == 1); coluna++;               // 10
			formaPagamento.setTxAcrescimo(cursor.isNull(coluna) ? 0 : cursor.getDouble(coluna));        // 11
		}
		cursor.close();
		
		db.close();
		helper.close();
		
		return formaPagamento;
	}
	
	/**
	 * Returns the first active method of the company whose description starts with one of the
	 * fixed seven-character prefixes. Example: "A VISTA 30" gives substr "A VISTA", which is in
	 * the list. With no match, the result is an empty FormaPagamento.
	 */
	public FormaPagamento selectAvista(Context context) throws Exception {
		FormaPagamento      formaPagamento = new FormaPagamento();
		DatabaseHelper      helper         = new DatabaseHelper(context);
		SQLiteDatabase      db             = helper.getReadableDatabase();
		
		StringBuilder subSelect = new StringBuilder( " FROM formapag");
		subSelect.append(" WHERE id_empresa = "+Global.getEmpresa().getId());
		subSelect.append(" and ativo=1");
		
		StringBuilder sqlSelect = new StringBuilder("SELECT id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min, libera_credito, tx_acrescimo");
		sqlSelect.append(subSelect.toString());
		// substr(descricao,1,7) takes the first seven characters, which is why each entry in the
		// IN list is exactly seven characters long.
		sqlSelect.append(" and substr(descricao,1,7) IN ('A VISTA','\ufffd VISTA','A Vista','\ufffd Vista','AVISTA ') LIMIT 1");
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		if (cursor.moveToNext()){
			int coluna = 0;
			formaPagamento.setId(cursor.getInt(coluna)); coluna++;
			coluna++;
			formaPagamento.setIdErp(cursor.getInt(coluna)); coluna++;                  // 2
			formaPagamento.setCodigo(cursor.getInt(coluna)); coluna++;                  // 3
			formaPagamento.setDescricao(cursor.getString(coluna)); coluna++;             // 4
			formaPagamento.setAtivo(cursor.getInt(coluna) == 1); coluna++;                  // 5
			formaPagamento.setParcelas(cursor.getInt(coluna)); coluna++;                  // 6
			formaPagamento.setDescontoPerc(cursor.getInt(coluna)); coluna++;              // 7
			formaPagamento.setMd5(cursor.getString(coluna)); coluna++;                    // 8
			formaPagamento.setVlPedMin(cursor.getDouble(coluna)); coluna++;               // 9
			formaPagamento.setLiberaCredito(cursor.getInt(coluna) == 1); coluna++;               // 10
			formaPagamento.setTxAcrescimo(cursor.isNull(coluna) ? 0 : cursor.getDouble(coluna));        // 11
		}
		cursor.close();
		
		db.close();
		helper.close();
		
		return formaPagamento;
	}

	/**
	 * Returns the same result as select with a null db: it always opens and closes its own
	 * connection, and it has no company or ativo filter.
	 */
	public FormaPagamento selectId(Context context, int idFormaPAgamento) throws Exception {
		FormaPagamento formaPagamento = new FormaPagamento();
		DatabaseHelper helper         = new DatabaseHelper(context);
		SQLiteDatabase db             = helper.getReadableDatabase();

		StringBuilder subSelect = new StringBuilder( " FROM formapag");
		subSelect.append(" WHERE id_formapag = " + idFormaPAgamento);

		StringBuilder sqlSelect = new StringBuilder("SELECT id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min, libera_credito, tx_acrescimo");
		sqlSelect.append(subSelect.toString());
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);

		if (cursor.moveToNext()){
			int coluna = 0;
			formaPagamento.setId(cursor.getInt(coluna)); coluna++;
			coluna++;
			formaPagamento.setIdErp(cursor.getInt(coluna)); coluna++;                  // 2
			formaPagamento.setCodigo(cursor.getInt(coluna)); coluna++;                  // 3
			formaPagamento.setDescricao(cursor.getString(coluna)); coluna++;             // 4
			formaPagamento.setAtivo(cursor.getInt(coluna) == 1); coluna++;                  // 5
			formaPagamento.setParcelas(cursor.getInt(coluna)); coluna++;                  // 6
			formaPagamento.setDescontoPerc(cursor.getInt(coluna)); coluna++;              // 7
			formaPagamento.setMd5(cursor.getString(coluna)); coluna++;                    // 8
			formaPagamento.setVlPedMin(cursor.getDouble(coluna)); coluna++;               // 9
			formaPagamento.setLiberaCredito(cursor.getInt(coluna) == 1); coluna++;               // 10
			formaPagamento.setTxAcrescimo(cursor.isNull(coluna) ? 0 : cursor.getDouble(coluna));        // 11
		}
		cursor.close();

		db.close();
		helper.close();

		return formaPagamento;
	}

    /**
     * Returns 0 when no method has this id.
     */
    public double selectVlMin(Context context, int idFormaPag) {
        DatabaseHelper      helper          = new DatabaseHelper(context);
        SQLiteDatabase      db              = helper.getReadableDatabase();
        double              vlPedMin        = 0;

        StringBuilder sqlSelect = new StringBuilder("SELECT vl_ped_min");
        sqlSelect.append(" FROM formapag");
        sqlSelect.append(" WHERE id_formapag = "+idFormaPag);
        Cursor cursor = db.rawQuery(sqlSelect.toString(), null);

        if (cursor.moveToNext()){
            vlPedMin = cursor.getDouble(0);
        }
        cursor.close();
        helper.close();

        return vlPedMin;
    }

    /**
     * Returns the stored flag as an int (1 or 0, as insert and update write it). Returns 0 when no
     * method has this id.
     */
    public int selectLiberaCredito(Context context, int idFormaPag) {
		DatabaseHelper      helper          = new DatabaseHelper(context);
		SQLiteDatabase      db              = helper.getReadableDatabase();
		int                 liberaCredito   = 0;
		
		StringBuilder sqlSelect = new StringBuilder("SELECT libera_credito");
		sqlSelect.append(" FROM formapag");
		sqlSelect.append(" WHERE id_formapag = "+idFormaPag);
		Cursor cursor = db.rawQuery(sqlSelect.toString(), null);
		
		if (cursor.moveToNext()){
            liberaCredito = cursor.getInt(0);
		}
		cursor.close();
		helper.close();
		
		return liberaCredito;
	}
	
	/**
	 * Marks every payment method of the current company as inactive. A later salvar sets ativo
	 * again only on the rows it updates from its list, so a method left out of that list stays
	 * inactive.
	 */
	public void inativaAll(Context context) throws Exception {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db     = helper.getWritableDatabase();
		
		StringBuilder sqlUpdate = new StringBuilder("UPDATE formapag");
		sqlUpdate.append(" SET ativo = 0");
		sqlUpdate.append(" WHERE id_empresa = "+Global.getEmpresa().getId());
		
		db.execSQL(sqlUpdate.toString());
		db.close();
		helper.close();
	}
}
