/*
 * Stores and reads price lists (rows of pauta) and their per-product prices (rows of
 * pauta_produto) in the local SQLite database, mostly scoped to the company from
 * Global.getEmpresa(). salvar is the write path: inside one transaction it maps each incoming
 * record's ERP id to a local id, inserts or updates the header row, then appends its product rows,
 * reporting progress through the ComunicaCallback given to the constructor. The read methods each
 * open their own DatabaseHelper, run one query with the values concatenated into the SQL text, map
 * columns by position and close. salvar needs an instance built with the callback constructor,
 * since the no-argument one leaves parent null.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseIntArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.PautaProduto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PautaDB {

	/**
	 * Receives progress and error messages from salvar; it is the only member that uses it.
	 */
	private ComunicaCallback parent;

	public PautaDB() {
	}

	public PautaDB(ComunicaCallback parent)
	{
		this.parent = parent;
	}

	// Doubles single quotes so the value can sit inside a SQL string literal; null stays null
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * With lastDate null this is a full sync: every pauta of the company is set inactive and all
	 * of its product rows are deleted first, so lists missing from the input stay inactive. With
	 * lastDate set, only the existing lists that arrive are cleared before their update. On any
	 * exception the work is rolled back and reported, the database is closed, and the same
	 * exception is rethrown.
	 */
	public void salvar(Context ctx, List<Pauta> pautas, Date lastDate) throws Exception{
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		Exception ex = null;
		// [0] = novas, [1] = iguais, [2] = atualizadas
		int[] contadores = new int[3];

		try {
			this.parent.postUserFeedback("Atualizando pautas: 0/"+pautas.size(), false, false);

			int i=0;

			if(lastDate==null) {
				db.execSQL("UPDATE pauta SET ativo = 0 WHERE id_empresa = "+ Global.getEmpresa().getId());
				db.execSQL("DELETE FROM pauta_produto WHERE id_pauta in(SELECT id_pauta FROM pauta WHERE id_empresa = "+ Global.getEmpresa().getId()+")");
			}

			// Loaded once before the loop, so lookups only see ids that existed when salvar
			// started; rows inserted during the loop are not added to the map.
			SparseIntArray idsPauta = selectIdErpIdPauta(db);

			for (Pauta pauta : pautas) {

				// SparseIntArray.get returns 0 for a missing key, so 0 marks a new record; e.g.
				// idErp 57 with no local row gives id 0 and takes the insert branch.
				pauta.setId(idsPauta.get(pauta.getIdErp()));

				if (pauta.getId() == 0) {
					contadores[0]++;
					
					// Next id is max plus one, read inside the transaction; an empty table gives
					// coalesce 0, so id 1, and a max of 41 gives 42. The INSERT in insert does not
					// list id_pauta, so this value is what the product rows below use as their
					// link.
					Cursor cur = db.rawQuery("select coalesce(max(id_pauta),0)+1 from pauta", null);
					if (cur.moveToFirst()) {
						pauta.setId(cur.getInt(0));
					}
					cur.close();

					insert(pauta, db);

				}
				else {
					contadores[2]++;

	                // In incremental mode the existing list is set inactive and emptied of
	                // products here; update then writes the incoming ativo value, so the row ends
	                // with whatever the record carries. In full mode this already happened before
	                // the loop.
	                if(lastDate!=null) {
		            	db.execSQL("UPDATE pauta SET ativo = 0 WHERE id_pauta = "+ pauta.getId());
		            	db.execSQL("DELETE FROM pauta_produto WHERE id_pauta = "+ pauta.getId());
	                }
	                
					update(pauta, db);
				}
				
				// Product rows are always inserted fresh, relying on the deletions above to have
				// removed the old ones for this list.
				for (PautaProduto prod : pauta.getList()) {
					
					insertPautaProduto(prod, db, pauta.getId());
				
				}

				this.parent.postUserFeedback("Atualizando pautas: "+ (++i) +"/"+pautas.size(), true, false);

			}

			// Only reached when every statement succeeded; without it endTransaction rolls back
			// everything, including the initial deactivation and deletes.
			db.setTransactionSuccessful();

			this.parent.postUserFeedback(pautas.size()+" pautas atualizadas. Novas: "+contadores[0], false, false);
		} catch (Exception e) {
			ex = e;
			this.parent.postUserFeedback("Erro ao atualizar pautas:\n" + e.getMessage(), false, false);
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
		Log.d("ASD","Total null: "+contadores[0]+" Total igual: "+contadores[1]+" Total atualizado: "+contadores[2]);

		// Runs on success and failure alike, after endTransaction, so the connection is closed
		// before the exception is passed on to the caller.
		db.close();
		helper.close();

		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Builds one INSERT by string concatenation, each fragment carrying its own trailing comma
	 * except the last; the comma after exclusiva_cliente is added in the VALUES line, so the
	 * fragment order must match the column list exactly. Dates are stored as Julian day numbers by
	 * applying julianday() to the text from Util.formatDateDB, and read back with DATE().
	 */
	private void insert(Pauta Pauta, SQLiteDatabase db) throws Exception {
		final String id_empresa = Global.getEmpresa().getId()+", ";
		final String id_erp = Pauta.getIdErp()+", ";
		final String codigo = Pauta.getCodigo()+", ";
		final String ativo = (Pauta.isAtivo()?1:0)+", ";
		// A null field reaches SQL as the text 'null', since Java string concatenation renders
		// null as "null".
		final String numero = "'"+escape(Pauta.getNumero())+"', ";
		final String data_cadastro = "julianday('"+Util.formatDateDB(Pauta.getCadastro())+"'), ";
		final String descricao = "'"+escape(Pauta.getDescricao())+"', ";
		final String observacao = "'"+escape(Pauta.getObservacao())+"', ";
		final String data_inicio = "julianday('"+Util.formatDateDB(Pauta.getInicio())+"'), ";
		final String data_fim = "julianday('"+Util.formatDateDB(Pauta.getFim())+"'),";
		final int exclusiva_cliente = (Pauta.isExclusivaCliente()?1:0);
		final String vl_pedido1 = Pauta.getVlPedido1()+", ";
		final String vl_pedido2 = Pauta.getVlPedido2()+", ";
		final String vl_pedido3 = Pauta.getVlPedido3()+", ";
		final String vl_pedido4 = Pauta.getVlPedido4()+", ";
		final String vl_pedido5 = Pauta.getVlPedido5()+", ";
		final String tx_desconto1 = Pauta.getTxDesconto1()+", ";
		final String tx_desconto2 = Pauta.getTxDesconto2()+", ";
		final String tx_desconto3 = Pauta.getTxDesconto3()+", ";
		final String tx_desconto4 = Pauta.getTxDesconto4()+", ";
		final String tx_desconto5 = Pauta.getTxDesconto5()+", ";
		final String tp_desconto = Pauta.getTpDesconto()+", ";
		final String bloq_descontos = (Pauta.isBloqDescontos()?1:0)+"";

		db.execSQL("INSERT INTO pauta(id_empresa, id_erp, codigo, ativo, numero, data_cadastro, descricao, observacao, data_inicio, data_fim, exclusiva_cliente, "
				+ "vl_pedido1, vl_pedido2, vl_pedido3, vl_pedido4, vl_pedido5, "
				+ "tx_desconto1, tx_desconto2, tx_desconto3, tx_desconto4, tx_desconto5, tp_desconto, bloq_descontos) "
				+ "VALUES("+id_empresa+id_erp+codigo+ativo+numero+data_cadastro+descricao+observacao+data_inicio+data_fim+exclusiva_cliente+", "
						+vl_pedido1+ vl_pedido2+ vl_pedido3+ vl_pedido4+ vl_pedido5 + tx_desconto1+ tx_desconto2+ tx_desconto3+ tx_desconto4+ tx_desconto5 + tp_desconto + bloq_descontos +");");
	}

	/**
	 * Writes the same column set as insert, keyed by id_pauta; id_empresa is overwritten with the
	 * current company rather than kept.
	 */
	private void update(Pauta Pauta, SQLiteDatabase db) throws Exception {
		final String id_empresa = " id_empresa = "+Global.getEmpresa().getId()+",";
		final String id_erp = " id_erp = "+Pauta.getIdErp()+",";
		final String codigo = " codigo = "+Pauta.getCodigo()+",";
		final String ativo = " ativo = "+(Pauta.isAtivo()?1:0)+",";
		final String numero = " numero = '"+escape(Pauta.getNumero())+"',";
		final String data_cadastro = " data_cadastro = julianday('"+Util.formatDateDB(Pauta.getCadastro())+"'),";
		final String descricao = " descricao = '"+escape(Pauta.getDescricao())+"',";
		final String observacao = " observacao = '"+escape(Pauta.getObservacao())+"',";
		final String data_inicio = " data_inicio = julianday('"+Util.formatDateDB(Pauta.getInicio())+"'),";
		final String data_fim = " data_fim = julianday('"+Util.formatDateDB(Pauta.getFim())+"'),";
		final int exclusiva_cliente = (Pauta.isExclusivaCliente()?1:0);
		final String vl_pedido1 = " vl_pedido1 = "+Pauta.getVlPedido1()+", ";
		final String vl_pedido2 = " vl_pedido2 = "+Pauta.getVlPedido2()+", ";
		final String vl_pedido3 = " vl_pedido3 = "+Pauta.getVlPedido3()+", ";
		final String vl_pedido4 = " vl_pedido4 = "+Pauta.getVlPedido4()+", ";
		final String vl_pedido5 = " vl_pedido5 = "+Pauta.getVlPedido5()+", ";
		final String tx_desconto1 = " tx_desconto1 = "+Pauta.getTxDesconto1()+", ";
		final String tx_desconto2 = " tx_desconto2 = "+Pauta.getTxDesconto2()+", ";
		final String tx_desconto3 = " tx_desconto3 = "+Pauta.getTxDesconto3()+", ";
		final String tx_desconto4 = " tx_desconto4 = "+Pauta.getTxDesconto4()+", ";
		final String tx_desconto5 = " tx_desconto5 = "+Pauta.getTxDesconto5()+", ";
		final String tp_desconto = " tp_desconto  = "+Pauta.getTpDesconto()+", ";
		final String bloq_descontos = " bloq_descontos = "+(Pauta.isBloqDescontos()?1:0);
		final String where = " WHERE id_pauta = "+Pauta.getId()+";";

		db.execSQL("UPDATE pauta SET"+
		id_empresa+id_erp+codigo+ativo+numero+data_cadastro+descricao+observacao+data_inicio+data_fim+" exclusiva_cliente = "+exclusiva_cliente+", "+
				vl_pedido1+ vl_pedido2+ vl_pedido3+ vl_pedido4+ vl_pedido5 + tx_desconto1+ tx_desconto2+ tx_desconto3+ tx_desconto4+ tx_desconto5 + tp_desconto + bloq_descontos + where);
	}

	/**
	 * Maps ERP id to local id_pauta for the current company, including inactive rows, so a list
	 * that comes back after being deactivated reuses its local id. If two rows share an id_erp,
	 * the one read last from the cursor wins.
	 */
	private SparseIntArray selectIdErpIdPauta(SQLiteDatabase db) throws Exception{
		SparseIntArray ids = new SparseIntArray();

		Cursor cur = db.rawQuery("select id_erp, id_pauta from pauta where id_empresa = "+Global.getEmpresa().getId(),null);

		while (cur.moveToNext()) {
			ids.put(cur.getInt(0), cur.getInt(1));
		}
		cur.close();

		return ids;
	}

	/**
	 * Returns only active, non-exclusive lists of the given company id (not the Global one),
	 * sorted by descricao; an empty list when none match. Column 1 (id_empresa) is selected but
	 * not mapped onto the objects.
	 */
	public List<Pauta> selectAll(Context ctx, int idEmpresa) throws Exception {
		List<Pauta> pautas = new ArrayList<Pauta>();

		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		// DATE() turns the stored Julian day back into YYYY-MM-DD text for Util.deformatDateDB,
		// and coalesce makes a NULL bloq_descontos read as 0, i.e. false.
		String sql = "SELECT id_pauta, id_empresa, id_erp, codigo, ativo, numero, "
				+ "DATE(data_cadastro), descricao, observacao, DATE(data_inicio), DATE(data_fim), exclusiva_cliente, "
				    + "vl_pedido1, vl_pedido2, vl_pedido3, vl_pedido4, vl_pedido5, "
				    + "tx_desconto1, tx_desconto2, tx_desconto3, tx_desconto4, tx_desconto5, tp_desconto, coalesce(bloq_descontos,0) "
				    + "FROM pauta WHERE id_empresa = "+idEmpresa+" and ativo = 1 and exclusiva_cliente = 0 ORDER BY descricao";

		Cursor cur = db.rawQuery(sql, null);

		while (cur.moveToNext()) {
			Pauta pauta = new Pauta();

			pauta.setId(cur.getInt(0));
			pauta.setIdErp(cur.getInt(2));
			pauta.setCodigo(cur.getInt(3));
			pauta.setAtivo(cur.getInt(4)==1);
			pauta.setNumero(cur.getString(5));
			pauta.setCadastro(Util.deformatDateDB(cur.getString(6)));
			pauta.setDescricao(cur.getString(7));
			pauta.setObservacao(cur.getString(8));
			pauta.setInicio(Util.deformatDateDB(cur.getString(9)));
			pauta.setFim(Util.deformatDateDB(cur.getString(10)));
			pauta.setExclusivaCliente(cur.getInt(11)==1);
			pauta.setVlPedido1(cur.getDouble(12));
			pauta.setVlPedido2(cur.getDouble(13));
			pauta.setVlPedido3(cur.getDouble(14));
			pauta.setVlPedido4(cur.getDouble(15));
			pauta.setVlPedido5(cur.getDouble(16));
			pauta.setTxDesconto1(cur.getDouble(17));
			pauta.setTxDesconto2(cur.getDouble(18));
			pauta.setTxDesconto3(cur.getDouble(19));
			pauta.setTxDesconto4(cur.getDouble(20));
			pauta.setTxDesconto5(cur.getDouble(21));
			pauta.setTpDesconto(cur.getInt(22));
			pauta.setBloqDescontos(cur.getInt(23)==1?true:false);
			pautas.add(pauta);
		}

		cur.close();
		db.close();
		helper.close();

		return pautas;
	}
	
	/**
	 * Marks every list of the current company inactive without touching their product rows, in a
	 * single statement outside any explicit transaction.
	 */
	public void inativaAll(Context ctx) throws Exception {
	
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.execSQL("UPDATE pauta SET ativo = 0 WHERE id_empresa = "+ Global.getEmpresa().getId());
		
		db.close();
		helper.close();
	}

	/**
	 * The promocional fragment also closes the VALUES parenthesis, so it must stay last;
	 * id_pauta_produto is not supplied and is left to the table.
	 */
	private void insertPautaProduto(PautaProduto PautaProduto, SQLiteDatabase db, int idPauta) throws Exception {
		
		String pauta = idPauta+", ";
		String produto = PautaProduto.getIdProdutoErp()+", ";
		String valor1  = PautaProduto.getValor1()+", ";
		String valor2  = PautaProduto.getValor2()+", ";
		String valor3  = PautaProduto.getValor3()+", ";
		String md5	   = "'"+escape(PautaProduto.getMd5())+"', ";
		String vlPautaIcmsST = PautaProduto.getVlPautaIcmsST()+", ";
		String promocional = (PautaProduto.isPrecoPromocional()?1:0)+"); ";
		
		db.execSQL("INSERT INTO pauta_produto(id_pauta, id_produto_erp, valor1, valor2, valor3, md5, valor_pauta_icms_st, preco_promocional)" +
					" VALUES("+ pauta+produto+valor1+valor2+valor3+md5+vlPautaIcmsST+promocional);
	}

	/**
	 * Returns every product row matching both the list id and the product ERP id, or an empty
	 * list. Column 1 (id_pauta) is read but not mapped, so the returned items do not carry their
	 * list id.
	 */
	public List<PautaProduto> selectAllPautaProd(Context ctx, int id_pauta, int id_produto) throws Exception {
		List<PautaProduto> PautaProdutos = new ArrayList<PautaProduto>();

		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cur = db.rawQuery("SELECT id_pauta_produto, id_pauta, id_produto_erp, valor1, valor2, valor3, md5, valor_pauta_icms_st, preco_promocional FROM pauta_produto WHERE id_pauta = " + id_pauta + " AND id_produto_erp = " + id_produto, null);

		while (cur.moveToNext()) {
			PautaProduto PautaProduto = new PautaProduto();
			
			PautaProduto.setId(cur.getInt(0));
			PautaProduto.setIdProdutoErp(cur.getInt(2));
			PautaProduto.setValor1(cur.getDouble(3));
			PautaProduto.setValor2(cur.getDouble(4));
			PautaProduto.setValor3(cur.getDouble(5));
			PautaProduto.setMd5(cur.getString(6));
			PautaProduto.setVlPautaIcmsST(cur.getDouble(7));
			PautaProduto.setPrecoPromocional(cur.getInt(8)==1);
			PautaProdutos.add(PautaProduto);
		}

		cur.close();
		db.close();
		helper.close();

		return PautaProdutos;
	}
	
	/**
	 * Returns valor1 to valor3 of the first matching row in indexes 0 to 2, or three zeros when
	 * the product is not in the list, so the caller cannot tell a missing product from a zero
	 * price.
	 */
	public double[] buscaPrecoProduto(Context ctx, int id_pauta, int id_produto) {
		double[] preco = new double[] {0.0,0.0,0.0};
		
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cur = db.rawQuery("select valor1,valor2,valor3 FROM pauta_produto WHERE id_pauta = "+ id_pauta +" AND id_produto_erp = "+id_produto, null);
		
		if (cur.moveToNext()) {
			preco[0] = cur.getDouble(0);
			preco[1] = cur.getDouble(1);
			preco[2] = cur.getDouble(2);
		}
		
		cur.close();
		helper.close();
		
		return preco;
	}

	/**
	 * Runs the same query as selectIdErpIdPauta but on a connection the caller supplies, leaving
	 * it open.
	 */
	public SparseIntArray selectErpId(SQLiteDatabase db) throws Exception{
		SparseIntArray ids = new SparseIntArray();

		Cursor cur = db.rawQuery("select id_erp, id_pauta from pauta where id_empresa = "+Global.getEmpresa().getId(),null);

		while (cur.moveToNext()) {
			ids.put(cur.getInt(0), cur.getInt(1));
		}
		cur.close();

		return ids;
	}

	/**
	 * Returns the first active list of the current company with this codigo, or null; unlike
	 * selectAll it also returns client-exclusive lists, and when several match, ORDER BY descricao
	 * decides which one comes first.
	 */
	public Pauta selectByCodigo(Context ctx, int codigo) throws Exception {
	    Pauta pauta = null;
	    
	    DatabaseHelper helper = new DatabaseHelper(ctx);
	    SQLiteDatabase db = helper.getReadableDatabase();

	    String sql = "SELECT id_pauta, id_empresa, id_erp, codigo, ativo, numero, "
		    + "DATE(data_cadastro), descricao, observacao, DATE(data_inicio), DATE(data_fim), exclusiva_cliente, "
		    + "vl_pedido1, vl_pedido2, vl_pedido3, vl_pedido4, vl_pedido5, "
		    + "tx_desconto1, tx_desconto2, tx_desconto3, tx_desconto4, tx_desconto5, tp_desconto, coalesce(bloq_descontos,0) "
		    + "FROM pauta WHERE id_empresa = "+Global.getEmpresa().getId()+ " AND codigo = "+codigo+" and ativo = 1 ORDER BY descricao";

	    Cursor cur = db.rawQuery(sql, null);

	    if (cur.moveToNext()) {
		pauta = new Pauta();

		pauta.setId(cur.getInt(0));
		pauta.setIdErp(cur.getInt(2));
		pauta.setCodigo(cur.getInt(3));
		pauta.setAtivo(cur.getInt(4)==1);
		pauta.setNumero(cur.getString(5));
		pauta.setCadastro(Util.deformatDateDB(cur.getString(6)));
		pauta.setDescricao(cur.getString(7));
		pauta.setObservacao(cur.getString(8));
		pauta.setInicio(Util.deformatDateDB(cur.getString(9)));
		pauta.setFim(Util.deformatDateDB(cur.getString(10)));
		pauta.setExclusivaCliente(cur.getInt(11)==1);
		pauta.setVlPedido1(cur.getDouble(12));
		pauta.setVlPedido2(cur.getDouble(13));
		pauta.setVlPedido3(cur.getDouble(14));
		pauta.setVlPedido4(cur.getDouble(15));
		pauta.setVlPedido5(cur.getDouble(16));
		pauta.setTxDesconto1(cur.getDouble(17));
		pauta.setTxDesconto2(cur.getDouble(18));
		pauta.setTxDesconto3(cur.getDouble(19));
		pauta.setTxDesconto4(cur.getDouble(20));
		pauta.setTxDesconto5(cur.getDouble(21));
		pauta.setTpDesconto(cur.getInt(22));
		pauta.setBloqDescontos(cur.getInt(23)==1?true:false);
	    }

	    cur.close();
	    db.close();
	    helper.close();

	    return pauta;
	}

	
	/**
	 * Returns null both when the id does not exist and when the row is inactive.
	 */
	public Pauta selectByID(Context ctx, int idPauta) throws Exception {
        Pauta pauta = null;
        
        DatabaseHelper helper = new DatabaseHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = "SELECT id_pauta, id_empresa, id_erp, codigo, ativo, numero, "
            + "DATE(data_cadastro), descricao, observacao, DATE(data_inicio), DATE(data_fim), exclusiva_cliente, "
            + "vl_pedido1, vl_pedido2, vl_pedido3, vl_pedido4, vl_pedido5, "
            + "tx_desconto1, tx_desconto2, tx_desconto3, tx_desconto4, tx_desconto5, tp_desconto, coalesce(bloq_descontos,0) "
            + "FROM pauta WHERE id_pauta = "+idPauta+" and ativo = 1 ORDER BY descricao";

        Cursor cur = db.rawQuery(sql, null);

        if (cur.moveToNext()) {
        pauta = new Pauta();

        pauta.setId(cur.getInt(0));
        pauta.setIdErp(cur.getInt(2));
        pauta.setCodigo(cur.getInt(3));
        pauta.setAtivo(cur.getInt(4)==1);
        pauta.setNumero(cur.getString(5));
        pauta.setCadastro(Util.deformatDateDB(cur.getString(6)));
        pauta.setDescricao(cur.getString(7));
        pauta.setObservacao(cur.getString(8));
        pauta.setInicio(Util.deformatDateDB(cur.getString(9)));
        pauta.setFim(Util.deformatDateDB(cur.getString(10)));
        pauta.setExclusivaCliente(cur.getInt(11)==1);
        pauta.setVlPedido1(cur.getDouble(12));
        pauta.setVlPedido2(cur.getDouble(13));
        pauta.setVlPedido3(cur.getDouble(14));
        pauta.setVlPedido4(cur.getDouble(15));
        pauta.setVlPedido5(cur.getDouble(16));
        pauta.setTxDesconto1(cur.getDouble(17));
        pauta.setTxDesconto2(cur.getDouble(18));
        pauta.setTxDesconto3(cur.getDouble(19));
        pauta.setTxDesconto4(cur.getDouble(20));
        pauta.setTxDesconto5(cur.getDouble(21));
        pauta.setTpDesconto(cur.getInt(22));
        pauta.setBloqDescontos(cur.getInt(23)==1?true:false);
        }

        cur.close();
        db.close();
        helper.close();

        return pauta;
	}
	
	
	/**
	 * Returns 0 when the product has no row in the list.
	 */
	public double buscaValorPautaIcmsST(Context ctx, int idPauta, int idProduto) {
	    double vlPautaIcms = 0;
	    
	    DatabaseHelper helper = new DatabaseHelper(ctx);
	    SQLiteDatabase db = helper.getReadableDatabase();
	    
	    Cursor cur = db.rawQuery("select valor_pauta_icms_st FROM pauta_produto WHERE id_pauta = "+ idPauta +" AND id_produto_erp = "+idProduto, null);
	    
	    if (cur.moveToNext()) {
		vlPautaIcms = cur.getDouble(0);
	    }
	    
	    cur.close();
	    helper.close();
	    
	    return vlPautaIcms;
	}
	
	
	/**
	 * Counts rows with this id that have at least one positive order value and at least one
	 * positive discount rate; e.g. vl_pedido1 = 500 and tx_desconto1 = 5 gives 1, while all five
	 * rates at 0 gives 0. The ativo flag is not checked.
	 */
	public int validaDescPauta(Context ctx, int idPauta) {
		
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		int existe = 0;
		
		Cursor cur = db.rawQuery("select count(*)"+ 
						" FROM pauta"+
						" WHERE"+
							" (vl_pedido1>0 or vl_pedido2>0 or vl_pedido3>0 or vl_pedido4>0 or vl_pedido5>0)"+
							" and (tx_desconto1>0 or tx_desconto2>0 or tx_desconto3>0 or tx_desconto4>0 or tx_desconto5>0)"+
							" and id_pauta = "+idPauta, null);
		
		if (cur.moveToNext()) {
			existe = cur.getInt(0);
		}
		
		cur.close();
		helper.close();
		
		return existe;
	}
	
	
	/**
	 * True only when bloq_descontos is exactly 1; a NULL column or an id with no row both give
	 * false.
	 */
	public boolean bloqueiaDescontos(Context ctx, int idPauta) {
	    
        DatabaseHelper helper = new DatabaseHelper(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean bloq = false;
        
        Cursor cur = db.rawQuery("select coalesce(bloq_descontos,0) FROM pauta WHERE id_pauta = "+idPauta, null);
        
        if (cur.moveToNext()) {
            bloq = cur.getInt(0)==1?true:false;
        }
        
        cur.close();
        db.close();
        helper.close();
        
        return bloq;
    }
	
	
}
