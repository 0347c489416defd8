/*
 * Stores sales orders and their items in the local SQLite database and reads them back for
 * editing, listing and totals. Orders are written as hand-built INSERT or UPDATE statements inside
 * a transaction that also saves and deletes the order's items through ItemPedidoDB, so the order
 * row and its items commit or roll back together. Reads join pedido with cliente, municipio,
 * formapag and pauta and map columns by position into Pedido, Cliente, Municipio, FormaPagamento
 * and Pauta objects, then load the items with the same open connection. Most public methods open
 * their own DatabaseHelper and close it before returning, while the methods that take an
 * SQLiteDatabase work on the caller's connection and leave it open. Queries without an explicit
 * company id filter on Global.getEmpresa(), so a company must be selected before they run.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.consulta.vendas.TotalVendas;
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Municipio;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Pedido;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PedidoDB {

	public final static int OK    = 0;
	public final static int ERROR = 1;
	
	ComunicaCallback parent;
	
	public PedidoDB() {
	}
	
	/**
	 * Keeps the callback in parent; the no-argument constructor leaves it null.
	 */
	public PedidoDB(ComunicaCallback parent) {
		this.parent = parent;
	}
	
	/**
	 * Works on the caller's connection and never closes it. An id of 0 marks a new order, which
	 * gets the next free id and is inserted; any other id is updated. Failures are printed and
	 * reported as false instead of being thrown.
	 */
	public boolean salvar(SQLiteDatabase db, Pedido pedido) throws Exception {
		
		// Captured before atribuiNovoId changes the id, so the catch block can tell whether the id
		// was assigned during this call.
		boolean novo = pedido.getId() == 0;
		
		try{

			if(pedido.getId() == 0){
				atribuiNovoId(pedido, db);
				insert(pedido, db);
			}
			else                    update(pedido, db);
			
		}
		catch(Exception e){
			e.printStackTrace();
			// The insert was rolled back, so the id goes back to 0 and the next call takes the
			// insert path again instead of updating a row that does not exist.
			if(novo) pedido.setId(0);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Opens its own writable connection and closes it in finally, whatever the outcome. Unlike the
	 * overload above, it rethrows the failure, and it resets the id to 0 on any failure, for
	 * updates as well as inserts.
	 */
	public void salvar(Context context, Pedido pedido) throws Exception {
		
		DatabaseHelper dh = new DatabaseHelper(context);

		SQLiteDatabase db = dh.getWritableDatabase();

		try{

			if(pedido.getId() == 0){

				atribuiNovoId(pedido, db);

				insert(pedido, db);

			}

			else  update(pedido, db);

		}
		catch(Exception e){
			pedido.setId(0);
			throw e;
		}
		finally{
			db.close();
			dh.close();
		}
		
	}
	
	// A new order takes the next id after the highest one stored.
	private void atribuiNovoId(Pedido pedido, SQLiteDatabase db) {
		// On an empty table max() is NULL, so coalesce turns it into 0 and the first id is 1; with
		// ids 3 and 7 stored, the next is 8. The query runs before insert begins its transaction.
		Cursor c = db.rawQuery("select coalesce(max(id_pedido),0)+1 from pedido" , null);
		if(c.moveToFirst()){
			pedido.setId(c.getInt(0));
		}
		c.close();
	}
	
	/**
	 * Runs the order INSERT and all item saves in one transaction. Any failure is kept in ex and
	 * rethrown only after endTransaction, so the transaction is always closed before the caller
	 * sees the error.
	 */
	private void insert(Pedido pedido, SQLiteDatabase db) throws Exception {
		
		Exception ex = null;
		
		try{
			db.beginTransaction();
			
			StringBuilder sb = new StringBuilder("INSERT INTO pedido(" +
												" id_pedido," +
												" id_empresa," +
												" numero," +
												" id_erp," +
                                                " numero_erp," +
												" status," +
												" data," +
												" id_cliente," + 
												" data_emissao," + 
												" id_formapag," + 
												" observacao," + 
												" id_pauta," +
												" tipo," +
												" permite_flex," +
												" cod_liberacao," +
												" desconto_v," +
												" total," +
												" vl_acrescimo," +
												" total_m3)" + 
												" VALUES("
												);
			
			// Values must follow the column list above one for one, 19 in all; adding a column
			// means adding its value at the same position.
			sb.append(pedido.getId() + ", ");
            // The company comes from Global, not from the order, so the current company must be
            // set before saving.
            sb.append(Global.getEmpresa().getId() + ", ");
			sb.append(pedido.getNumero() + ", ");
			// ERP ids of zero or less are written as NULL, which marks an order that has no ERP
			// counterpart yet; the same rule applies to numero_erp on the next line.
			sb.append((pedido.getIdErp()     > 0 ? pedido.getIdErp()     : "null") + ", ");
			sb.append((pedido.getNumeroErp() > 0 ? pedido.getNumeroErp() : "null") + ", ");
			sb.append(pedido.getStatus() + ", ");
			// Dates are stored as Julian day numbers, and the reads turn them back into text with
			// DATE(). formatDateDB must produce a string that julianday accepts, because SQLite's
			// julianday returns NULL for text it cannot parse.
			sb.append("julianday('" + Util.formatDateDB(pedido.getData()) + "'), ");
			// getCliente and getFormapag must not be null here; a null one throws inside the try,
			// and the transaction rolls back.
			sb.append(pedido.getCliente().getId() + ", ");
			sb.append("julianday('" + Util.formatDateDB(pedido.getDataEmissao()) + "'), ");
			sb.append(pedido.getFormapag().getId() + ",'");
			// Single quotes are doubled so that text such as O'Brien is written as 'O''Brien' and
			// stays one string literal. getObservacao must not return null.
			sb.append(pedido.getObservacao().replace("'", "''") + "',");
			// An order without a pauta stores NULL, and the readers create a Pauta only when the
			// joined id is greater than 0.
			sb.append((pedido.getPauta() != null ? String.valueOf(pedido.getPauta().getId()) : "null" ) + ",");
			sb.append(pedido.getTipo() + ",");
			// The boolean is stored as 1 or 0 and read back by comparing with 1.
			sb.append((pedido.isPermiteFlex()?1:0) + ",");
			sb.append((pedido.getCodLiberacao()) + ",");
			sb.append((pedido.getDescontoV()) + ",");
            // StringBuilder.append(double) uses Double.toString, so 12.5 is written as 12.5 with a
            // dot in every locale, as SQL requires.
            sb.append(pedido.getTotal());
            sb.append(", ");
            sb.append(pedido.getVlAcrescimo());
            sb.append(", ");
            sb.append(pedido.getTotalM3());
			sb.append(");");
			
			Log.d("INSERT DO PEDIDO", sb.toString());
			db.execSQL(sb.toString());
			
			// Salva itens do pedido
			if(salvaItens(pedido, db)) {
				
				// Limpa lista de exclusão
				pedido.getPedItensExcluir().clear();
				
				// Reached only when every item was saved and deleted; without this call
				// endTransaction rolls back the order row as well.
				db.setTransactionSuccessful();
			}
			else throw new Exception("Erro ao salvar itens do pedido");
		}
		catch(Exception e){
			ex = e;
		}
		finally{
			// Commits when the transaction was marked successful, otherwise discards the order row
			// and any item changes made so far.
			db.endTransaction();
			
			if(ex != null) throw ex;
		}
	}
	
	/**
	 * Mirrors insert with the same columns and value rules, except that id_pedido becomes the
	 * WHERE key. An id with no matching row updates nothing and raises no error, and the items are
	 * still saved.
	 */
	private void update(Pedido pedido, SQLiteDatabase db) throws Exception {
		
		Exception ex = null;
		
		try{
			db.beginTransaction();
			
			StringBuilder sb = new StringBuilder(" UPDATE pedido");
            // Each fragment carries its own separator and whitespace, so the tabs and spaces have
            // no meaning in SQL, but the commas must stay where they are.
            sb.append("    SET id_empresa \t  = " + Global.getEmpresa().getId() + ",");
			sb.append("        numero \t\t  = " + pedido.getNumero() + ",");
			sb.append("\t    id_erp \t\t  = " + (pedido.getIdErp()     > 0 ? pedido.getIdErp()     : "null") + ",");
			sb.append(" \t    numero_erp \t  = " + (pedido.getNumeroErp() > 0 ? pedido.getNumeroErp() : "null") + ",");
			sb.append(" \t    status \t      = " + pedido.getStatus()  + ",");
			sb.append(" \t    data          = julianday('" + Util.formatDateDB(pedido.getData()) + "'),");
			sb.append(" \t    id_cliente    = " + pedido.getCliente().getId()  + ",");
			sb.append(" \t    data_emissao  = julianday('" + Util.formatDateDB(pedido.getDataEmissao()) + "'),");
			sb.append(" \t    id_formapag   = " + pedido.getFormapag().getId()  + ",");
			sb.append(" \t\tobservacao    = '" + pedido.getObservacao().replace("'", "''")  + "',");
			sb.append(" \t    id_pauta      = " + (pedido.getPauta() != null ? String.valueOf(pedido.getPauta().getId()) : "null" )  + ",");
			sb.append(" \t\ttipo          = " + pedido.getTipo()  + ",");
			sb.append(" \t    permite_flex  = " + (pedido.isPermiteFlex()?1:0));
			sb.append(", \t    cod_liberacao = " + (pedido.getCodLiberacao()));
			sb.append(", \t    desconto_v    = " + (pedido.getDescontoV()));
            sb.append(",        total         = " + (pedido.getTotal()));
            sb.append(",        vl_acrescimo  = " + (pedido.getVlAcrescimo()));
            sb.append(",        total_m3      = " + (pedido.getTotalM3()));
			sb.append("  WHERE id_pedido     = " + pedido.getId() + ";");
			
			Log.d("UPDATE DO PEDIDO", sb.toString());
			db.execSQL(sb.toString());
			
			// Salva itens do pedido
			if(salvaItens(pedido, db)) {
				
				// Limpa lista de exclusão
				pedido.getPedItensExcluir().clear();
			
				// Same commit rule as insert: only after the item saves succeed.
				db.setTransactionSuccessful();
			}
			else throw new Exception("Erro ao salvar itens do pedido");
		}
		catch(Exception e){
			ex = e;
		}
		finally{
			db.endTransaction();
			
			if(ex != null) throw ex;
		}
	}

	/**
	 * Uses the caller's connection, so the item writes join the transaction opened by insert or
	 * update. Every current item is saved first and then every item queued for removal is deleted.
	 * It stops at the first false, and empty lists return true.
	 */
	private boolean salvaItens(Pedido pedido, SQLiteDatabase db) throws Exception {

		ItemPedidoDB itensDB = new ItemPedidoDB();
		
		// Insert/Update dos Itens
		for (ItemPedido itemPedido : pedido.getPedItens()) {
			
			if(!itensDB.salvar(db, itemPedido)) return false;
		}
		
		// Delete dos Itens
		for (ItemPedido itemPedido : pedido.getPedItensExcluir()) {
			
			if(!itensDB.delete(db, itemPedido)) return false;
		}
		
		return true;
	}
	
	/**
	 * sqlWhere is a raw SQL condition without the WHERE keyword and may use the aliases A, B, G, C
	 * and D; null returns every order. Rows come back ordered by order number, and the items of
	 * each order are loaded before the connection closes.
	 */
	public List<Pedido> selectAllFull(Context context, String sqlWhere) throws Exception {
		
		List<Pedido> pds = new ArrayList<Pedido>();
		
		DatabaseHelper dh = new DatabaseHelper(context);

		SQLiteDatabase db = dh.getReadableDatabase();

		// The trailing numbers give the index of the last column on each line, and the mapping
		// below reads the cursor by those indexes. Inserting a column in the middle shifts every
		// later index, while adding one at the end keeps the existing ones.
		StringBuilder query = new StringBuilder("SELECT A.id_pedido, A.id_empresa, A.numero, A.id_erp, " +
												"A.numero_erp, " + // 4
												"A.status, DATE(A.data), A.id_cliente, DATE(A.data_emissao), " + // 8
												"A.id_formapag, " + // 9
												"A.observacao, A.tipo, " + // 11
												"B.id_cliente, B.id_empresa, B.id_erp, B.ativo, B.razao, B.fantasia, B.pessoa, B.consfinal, B.cgcpf, B.suf_cgcpf, " + // 21
												"B.endereco, B.num_endereco, B.bairro, B.id_municipio, B.cep, B.ddd, " + // 27
												"B.telefone, B.email, date(B.data_cadastro), B.observacao, B.id_formapag, B.indicadorie, B.md5, " + // 34
												"G.id_municipio, G.id_erp, G.nome, G.uf, G.pais, G.codigo_ibge, G.md5, " + // 41
												"C.id_formapag, C.id_empresa, C.id_erp, C.codigo, C.descricao, C.ativo, C.parcelas, C.md5, " + // 49
												"D.id_pauta, D.id_empresa, D.id_erp, D.codigo, D.ativo, D.numero, DATE(D.data_cadastro), D.descricao, D.observacao, DATE(D.data_inicio), DATE(D.data_fim), " + // 60
												"a.permite_flex, " + // 61
												"a.cod_liberacao, " + // 62
												"a.desconto_v, " + // 63
												"b.st_especifica, " + // 64
												"a.total, " + // 65
                                                "c.desco_perc, " + // 66
                                                "b.desc_cliente_rede, " + // 67
                                                "a.vl_acrescimo, " + // 68
                                                "c.tx_acrescimo" + // 69
												" FROM pedido A" +
												" LEFT OUTER JOIN cliente B ON(B.id_cliente = A.id_cliente)" +
												" LEFT OUTER JOIN municipio G ON(G.id_municipio = B.id_municipio)" +
												" LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)" +
												" LEFT OUTER JOIN pauta D ON(D.id_pauta = A.id_pauta)");
		
		if(sqlWhere != null) query.append(" WHERE " + sqlWhere);
		
		query.append(" ORDER BY A.numero");
		
		Cursor cursor = db.rawQuery(query.toString(), null);
		
		while(cursor.moveToNext()){
			
			Pedido pedido = new Pedido();
			// Indexes 1, 7 and 9 are not read; the client and payment ids come from the joined
			// tables at 12 and 42.
			pedido.setId(cursor.getInt(0));
			pedido.setNumero(cursor.getInt(2));
			pedido.setIdErp(cursor.getInt(3));
			pedido.setNumeroErp(cursor.getInt(4));
			pedido.setStatus(cursor.getInt(5));
			pedido.setData(Util.deformatDateDB(cursor.getString(6)));
			pedido.setDataEmissao(Util.deformatDateDB(cursor.getString(8)));
			pedido.setObservacao(cursor.getString(10));
			pedido.setTipo(cursor.getInt(11));
			
			Pauta pauta = null;
			
			// The joins are outer joins, so a Cliente is built even when no client row matches,
			// and its fields then come from NULL columns.
			Cliente cliente = new Cliente();
			cliente.setId(cursor.getInt(12));		
			cliente.setIdErp(cursor.getInt(14));
			cliente.setAtivo(cursor.getInt(15) == 1 ? true : false);
			cliente.setRazao(cursor.getString(16));
			cliente.setFantasia(cursor.getString(17));
			cliente.setPessoa(cursor.getInt(18));
			cliente.setConsFinal(cursor.getInt(19) == 1 ? true : false);
			cliente.setCgcpf(cursor.getString(20));
			cliente.setSufCgcpf(cursor.getString(21));
			cliente.setEndereco(cursor.getString(22));
			cliente.setNumEndereco(cursor.getString(23));
			cliente.setBairro(cursor.getString(24));
			cliente.setCep(cursor.getString(26));
			cliente.setDdd(cursor.getString(27));
			cliente.setTelefone(cursor.getString(28));
			cliente.setEmail(cursor.getString(29));
			cliente.setDataCadastro(Util.deformatDateDB(cursor.getString(30)));
			cliente.setObservacao(cursor.getString(31));
			// Only the id of the client's own payment method is loaded, not the full record.
			cliente.setFormaPag(new FormaPagamento(cursor.getInt(32)));
			cliente.setIndicadorIe(cursor.getInt(33));
			cliente.setMd5(cursor.getString(34));
			
			Municipio mun = new Municipio();
			mun.setId(cursor.getInt(35));
			mun.setIdErp(cursor.getInt(36));
			mun.setNome(cursor.getString(37));
			mun.setUf(cursor.getString(38));
			mun.setPais(cursor.getString(39));
			mun.setCodigoIBGE(cursor.getInt(40));
			mun.setMd5(cursor.getString(41));
			
			cliente.setMunicipio(mun);
			
			FormaPagamento formaPag = new FormaPagamento();
			formaPag.setId(cursor.getInt(42));
			formaPag.setIdErp(cursor.getInt(44));
			formaPag.setCodigo(cursor.getInt(45));
			formaPag.setDescricao(cursor.getString(46));
			formaPag.setAtivo(cursor.getInt(47) == 1 ? true : false);
			formaPag.setParcelas(cursor.getInt(48));
			formaPag.setMd5(cursor.getString(49));
            // tx_acrescimo, at index 69, is set on the payment method before it is attached to the
            // order; selectFull sets the same field after attaching it.
            formaPag.setTxAcrescimo(cursor.getDouble(69));

			pedido.setFormapag(formaPag);
			
			// A Pauta is created only when the pauta join found a row with a positive id;
			// otherwise the order keeps a null pauta, matching how insert stores NULL.
			if(cursor.getInt(50) > 0){
				pauta = new Pauta();
				pauta.setId(cursor.getInt(50));
				pauta.setIdErp(cursor.getInt(52));
				pauta.setCodigo(cursor.getInt(53));
				pauta.setAtivo(cursor.getInt(54) == 1 ? true : false);
				pauta.setNumero(cursor.getString(55));
				pauta.setCadastro(Util.deformatDateDB(cursor.getString(56)));
				pauta.setDescricao(cursor.getString(57));
				pauta.setObservacao(cursor.getString(58));
				pauta.setInicio(Util.deformatDateDB(cursor.getString(59)));
				pauta.setFim(Util.deformatDateDB(cursor.getString(60)));
			}
			pedido.setPermiteFlex(cursor.getInt(61) == 1 ? true : false);
			pedido.setCodLiberacao(cursor.getInt(62));
			pedido.setDescontoV(cursor.getDouble(63));
			cliente.setStEspecifica(cursor.getString(64));
			pedido.setTotal(cursor.getDouble(65));

            // desco_perc comes from the formapag join and is stored on the order's payment method.
            pedido.getFormapag().setDescontoPerc(cursor.getDouble(66));
            cliente.setDesc_cliente_rede(cursor.getInt(67));
            pedido.setVlAcrescimo(cursor.getDouble(68));

			pedido.setCliente(cliente);
			pedido.setPauta(pauta);
			
			// Pega itens do pedido
			ItemPedidoDB itensDB = new ItemPedidoDB();
			// Items are read through the same open connection, one extra query per order, so N
			// orders cost N + 1 queries.
			pedido.setPedItens(itensDB.selectAllFull(context, db, " A.id_pedido = " + pedido.getId()));

			if (!pedido.getPedItens().isEmpty()) {
				Log.d("PedidoBD.java COMISS\ufffdO: ", "" + pedido.getPedItens().get(0).getPercComissao());
				Log.d("PedidoBD.java VL IPI: ", "" + pedido.getPedItens().get(0).getVlIpi());
			}

			pds.add(pedido);
		}
		cursor.close();
		
		db.close();
		
		dh.close();
		
		return pds;
	}
	
	/**
	 * Loads one order by id. When db is null it opens and later closes its own connection; a
	 * connection passed in is left open so it can stay inside the caller's transaction. Returns
	 * null when no row matches.
	 */
	public Pedido selectFull(Context context, SQLiteDatabase db, int pedidoId) throws Exception {
		
		Pedido pedido = null;
			
		DatabaseHelper rh = null;
		
		if(db == null){

			rh = new DatabaseHelper(context);
	
			db = rh.getReadableDatabase();
		}

		// Filtro SQL
		String sqlWhere = " WHERE A.id_pedido = " + pedidoId;

		// Same column layout as selectAllFull, plus vl_ped_min at 70 and inscricao at 71.
		String query = "SELECT A.id_pedido, A.id_empresa, A.numero, A.id_erp, " +
							"A.numero_erp, " + // 4
							"A.status, DATE(A.data), A.id_cliente, DATE(A.data_emissao), " + // 8
							"A.id_formapag, " + // 9
							"A.observacao, A.tipo, " + // 11
							"B.id_cliente, B.id_empresa, B.id_erp, B.ativo, B.razao, B.fantasia, B.pessoa, B.consfinal, B.cgcpf, B.suf_cgcpf, " + // 21
							"B.endereco, B.num_endereco, B.bairro, B.id_municipio, B.cep, B.ddd, " + // 27
							"B.telefone, B.email, date(B.data_cadastro), B.observacao, B.id_formapag, B.indicadorie, B.md5, " + // 34
							"G.id_municipio, G.id_erp, G.nome, G.uf, G.pais, G.codigo_ibge, G.md5, " + // 41
							"C.id_formapag, C.id_empresa, C.id_erp, C.codigo, C.descricao, C.ativo, C.parcelas, C.md5, " + // 49
							"D.id_pauta, D.id_empresa, D.id_erp, D.codigo, D.ativo, D.numero, DATE(D.data_cadastro), D.descricao, D.observacao, DATE(D.data_inicio), DATE(D.data_fim), " + // 60
							"a.permite_flex, " + // 61
							"a.cod_liberacao, " + // 62
							"a.desconto_v, " + // 63
							"b.st_especifica, " + // 64
							"a.total, " + // 65
                            "c.desco_perc, " + // 66
                            "b.desc_cliente_rede, " + // 67
                            "a.vl_acrescimo, " + // 68
                            "c.tx_acrescimo, " + // 69
                            "c.vl_ped_min, " + // 70
                            "b.inscricao" + // 71
							" FROM pedido A" +
							" LEFT OUTER JOIN cliente B ON(B.id_cliente = A.id_cliente)" +
							" LEFT OUTER JOIN municipio G ON(G.id_municipio = B.id_municipio)" +
							" LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)" +
							" LEFT OUTER JOIN pauta D ON(D.id_pauta = A.id_pauta)" +
							sqlWhere; 

		
		Cursor cursor = db.rawQuery(query, null);
		
		// Only the first row is read.
		if(cursor.moveToNext()){
			
			pedido = new Pedido();
			pedido.setId(cursor.getInt(0));
			pedido.setNumero(cursor.getInt(2));
			pedido.setIdErp(cursor.getInt(3));
			pedido.setNumeroErp(cursor.getInt(4));
			pedido.setStatus(cursor.getInt(5));
			pedido.setData(Util.deformatDateDB(cursor.getString(6)));
			pedido.setDataEmissao(Util.deformatDateDB(cursor.getString(8)));
			pedido.setObservacao(cursor.getString(10));
			pedido.setTipo(cursor.getInt(11));
			
			Pauta pauta = null;
			
			Cliente cliente = new Cliente();
			cliente.setId(cursor.getInt(12));		
			cliente.setIdErp(cursor.getInt(14));
			cliente.setAtivo(cursor.getInt(15) == 1 ? true : false);
			cliente.setRazao(cursor.getString(16));
			cliente.setFantasia(cursor.getString(17));
			cliente.setPessoa(cursor.getInt(18));
			cliente.setConsFinal(cursor.getInt(19) == 1 ? true : false);
			cliente.setCgcpf(cursor.getString(20));
			cliente.setSufCgcpf(cursor.getString(21));
			cliente.setEndereco(cursor.getString(22));
			cliente.setNumEndereco(cursor.getString(23));
			cliente.setBairro(cursor.getString(24));
			cliente.setCep(cursor.getString(26));
			cliente.setDdd(cursor.getString(27));
			cliente.setTelefone(cursor.getString(28));
			cliente.setEmail(cursor.getString(29));
			cliente.setDataCadastro(Util.deformatDateDB(cursor.getString(30)));
			cliente.setObservacao(cursor.getString(31));
			cliente.setFormaPag(new FormaPagamento(cursor.getInt(32)));
			cliente.setIndicadorIe(cursor.getInt(33));
			cliente.setMd5(cursor.getString(34));
			
			Municipio mun = new Municipio();
			mun.setId(cursor.getInt(35));
			mun.setIdErp(cursor.getInt(36));
			mun.setNome(cursor.getString(37));
			mun.setUf(cursor.getString(38));
			mun.setPais(cursor.getString(39));
			mun.setCodigoIBGE(cursor.getInt(40));
			mun.setMd5(cursor.getString(41));
			
			cliente.setMunicipio(mun);
			
			FormaPagamento formaPag = new FormaPagamento();
			formaPag.setId(cursor.getInt(42));
			formaPag.setIdErp(cursor.getInt(44));
			formaPag.setCodigo(cursor.getInt(45));
			formaPag.setDescricao(cursor.getString(46));
			formaPag.setAtivo(cursor.getInt(47) == 1 ? true : false);
			formaPag.setParcelas(cursor.getInt(48));
			formaPag.setMd5(cursor.getString(49));
			
			
			pedido.setFormapag(formaPag);
			
			if(cursor.getInt(50) > 0){
				pauta = new Pauta();
				pauta.setId(cursor.getInt(50));
				pauta.setIdErp(cursor.getInt(52));
				pauta.setCodigo(cursor.getInt(53));
				pauta.setAtivo(cursor.getInt(54) == 1 ? true : false);
				pauta.setNumero(cursor.getString(55));
				pauta.setCadastro(Util.deformatDateDB(cursor.getString(56)));
				pauta.setDescricao(cursor.getString(57));
				pauta.setObservacao(cursor.getString(58));
				pauta.setInicio(Util.deformatDateDB(cursor.getString(59)));
				pauta.setFim(Util.deformatDateDB(cursor.getString(60)));
			}
			pedido.setPermiteFlex(cursor.getInt(61) == 1 ? true : false);
			pedido.setCodLiberacao(cursor.getInt(62));
			pedido.setDescontoV(cursor.getDouble(63));
			cliente.setStEspecifica(cursor.getString(64));
			pedido.setTotal(cursor.getDouble(65));

            pedido.getFormapag().setDescontoPerc(cursor.getDouble(66));
            cliente.setDesc_cliente_rede(cursor.getInt(67));
            pedido.setVlAcrescimo(cursor.getDouble(68));
            // These three fields are set only in this method; selectAllFull does not read
            // vl_ped_min or inscricao.
            pedido.getFormapag().setTxAcrescimo(cursor.getDouble(69));
            pedido.getFormapag().setVlPedMin(cursor.getDouble(70));
            cliente.setInscricao(cursor.getString(71));
			
			pedido.setCliente(cliente);
			pedido.setPauta(pauta);
			
			// Pega itens do pedido
			ItemPedidoDB itensDB = new ItemPedidoDB();
			pedido.setPedItens(itensDB.selectAllFull(context, db, " A.id_pedido = " + pedido.getId()));

			if (!pedido.getPedItens().isEmpty()) {
				Log.d("PedidoBD.java COMISS\ufffdO: ", "" + pedido.getPedItens().get(0).getPercComissao());
				Log.d("PedidoBD.java VL IPI: ", "" + pedido.getPedItens().get(0).getVlIpi());
			}
		}
		cursor.close();

        // Closes the connection only when this method opened it.
        if (rh != null) {
            db.close();
        }

        if (rh != null) {
            rh.close();
        }
		
		return pedido;
	}

	/**
	 * Maps each ERP client id of the current company to its md5 text, read from the cliente table
	 * through the caller's connection, which stays open. If two rows share an id_erp,
	 * SparseArray.put keeps the last one read.
	 */
	public SparseArray<String> selectIdMd5(SQLiteDatabase db) throws Exception {

		SparseArray<String> clientesMd5 = new SparseArray<String>();

		String sqlQuery = "select id_erp, md5 from cliente where id_empresa = " + Global.getEmpresa().getId();

		Cursor cursor = db.rawQuery(sqlQuery, null);

		while (cursor.moveToNext()) {

			clientesMd5.put(cursor.getInt(0), cursor.getString(1));
		}

		cursor.close();

		return clientesMd5;
	}

	/**
	 * Returns the highest order number stored for the current company. The aggregate always
	 * returns one row, and when the company has no orders its value is NULL.
	 */
	public int selectMax(Context ctx) throws Exception{
		int result = 0;
		
		DatabaseHelper rh = new DatabaseHelper(ctx);

		SQLiteDatabase db = rh.getReadableDatabase();
		
		String sql = "SELECT MAX(numero) FROM pedido WHERE id_empresa = " + Global.getEmpresa().getId();
		
		Cursor c = db.rawQuery(sql, null);
		if(c.moveToNext()){
			result = c.getInt(0);
		}
		
		c.close();
		
		db.close();
		
		rh.close();
		
		return result;
	}
	
	/**
	 * Summary rows for the order list. The shown total is the stored total, or, when it is 0 or
	 * NULL, the sum over items of quantity times value minus discount plus ICMS-ST. IPI is then
	 * added unless preco_com_ipi is 1, and vl_acrescimo is added last. Example: total 0, one item
	 * of 2 × 10 with discount 1 and ICMS-ST 0.5 gives 19.5; IPI 1.2 makes 20.7.
	 */
	public List<PedidoList> selectListResumo(Context context, String sqlWhere, String sqlOrderBy) throws Exception {
		
		List<PedidoList> pds = new ArrayList<PedidoList>();
		
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getReadableDatabase();
		
		StringBuilder query = new StringBuilder("SELECT A.id_pedido, A.numero, DATE(A.data), B.razao, (CASE WHEN total is null OR total = 0 THEN (SELECT sum(((quantidade * valor) - desconto_v) + vl_icmsst ) "+
				"   FROM peditem WHERE id_pedido = A.id_pedido)" +
				" ELSE total END) + (SELECT CASE WHEN preco_com_ipi=1 THEN 0 ELSE sum(vl_ipi) END FROM peditem WHERE id_pedido = a.id_pedido) + a.vl_acrescimo" +
				" FROM pedido A" +
				" LEFT OUTER JOIN cliente B ON(B.id_cliente = A.id_cliente)" +
				" LEFT OUTER JOIN municipio G ON(G.id_municipio = B.id_municipio)" +
				" LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)");
		
		if(sqlWhere != null) query.append(" WHERE " + sqlWhere);
			
		// sqlOrderBy is appended unconditionally, so it must be a valid ORDER BY expression; null
		// would produce the text ORDER BY null.
		query.append(" ORDER BY " + sqlOrderBy);
		
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setMinimumIntegerDigits(6);
		nf.setGroupingUsed(false);
		
		Cursor cursor = db.rawQuery(query.toString(), null);
		
		while(cursor.moveToNext()){
			
			PedidoList pedido = new PedidoList();
			pedido.setId(cursor.getInt(0));
			pedido.setNumero(cursor.getInt(1));
			pedido.setData(Util.deformatDateDB(cursor.getString(2)));
			pedido.setRazao(cursor.getString(3));
			pedido.setTotal(cursor.getDouble(4));
			
			pds.add(pedido);
		}
		
		cursor.close();
		
		db.close();
		
		dh.close();
		
		return pds;
	}
	
	/**
	 * idNumeroErp[0] is written to id_erp and idNumeroErp[1] to numero_erp, so the array needs at
	 * least two entries. Status becomes 2. It runs on the caller's connection with no transaction
	 * of its own.
	 */
	public void atualizaIdNumErp(SQLiteDatabase db, int idPedido, int[] idNumeroErp) throws Exception {
		StringBuilder sb = new StringBuilder("UPDATE pedido SET");
		sb.append(" id_erp = "     + idNumeroErp[0] + ",");
		sb.append(" numero_erp = " + idNumeroErp[1] + ",");
		sb.append(" status = 2");
		sb.append(" WHERE id_pedido = " + idPedido);
		Log.d("qweeqwqw", sb.toString());
		db.execSQL(sb.toString());
	}
			
	/**
	 * Deletes the items first and then the order in one transaction, so a failure in either
	 * statement leaves both tables unchanged. The error is rethrown after cleanup.
	 */
	public void delete(Context context, Pedido pedido) throws Exception {
		
		DatabaseHelper dh = new DatabaseHelper(context);

		SQLiteDatabase db = dh.getWritableDatabase();

		try{
			db.beginTransaction();

			// Exclui itens
			db.execSQL("DELETE FROM peditem WHERE id_pedido = " + pedido.getId());

			// Exclui pedido
			db.execSQL("DELETE FROM pedido WHERE id_pedido = " + pedido.getId());

			db.setTransactionSuccessful();
		}
		catch(Exception e){
			throw e;
		}
		finally{
			// endTransaction is called only while a transaction is open, for example not when
			// beginTransaction itself threw.
			if(db != null && db.inTransaction()) db.endTransaction();
			
			if(db != null) db.close();
			
			dh.close();
		}
	}
	
	// Atualiza status do pedido
	public void updateStatus(Context context, List<Pedido.ResumoPGSQL> pedidos) throws Exception {
		
		// Each summary sets the status and emission date of the order with the same ERP id in the
		// current company, and orders that match no summary are left as they are. Each UPDATE runs
		// on its own with no enclosing transaction, so a failure partway leaves the earlier
		// updates in place. An empty list only opens and closes the connection.
		DatabaseHelper dh = new DatabaseHelper(context);
		
		SQLiteDatabase db = dh.getWritableDatabase();
		
		for (Pedido.ResumoPGSQL resumo : pedidos) {

			String atualiza  = " SET status = " + resumo.getSitua() + ",";
				   atualiza += " data_emissao = julianday('" + Util.formatDateDB(resumo.getDataEmissao()) + "')";
				   
			String where    = " WHERE id_empresa = " + Global.getEmpresa().getId() + " AND id_erp = " + resumo.getIdErp();
			
			db.execSQL("UPDATE pedido" + atualiza + where);
		}
		
		db.close();
		
		dh.close();
	}
	
	/**
	 * Counts the current company's orders whose status is 0.
	 */
	public int getPedidosPendentes(Context context) throws Exception{
		
		int cont = 0;
		
		DatabaseHelper rh = new DatabaseHelper(context);

		SQLiteDatabase db = rh.getReadableDatabase();
		
		StringBuilder query = new StringBuilder("SELECT count(*) as cont ");
		query.append(" FROM pedido WHERE id_empresa = " + Global.getEmpresa().getId()); 
		query.append("   and status = 0");
		
		Cursor c = db.rawQuery(query.toString(), null);
		if(c.moveToNext()){
			cont = c.getInt(0);
		}
		
		c.close();
		
		db.close();
		
		rh.close();
		
		return cont;
		
	}
	
	/**
	 * Moves every status 0 order of the current company to status 1 in one statement.
	 */
	public void updateStatus(Context context) throws Exception {
		
		DatabaseHelper dh = new DatabaseHelper(context);
		
		SQLiteDatabase db = dh.getWritableDatabase();
		
		StringBuilder query = new StringBuilder("UPDATE pedido");
		query.append("   SET status     = 1"); 
		query.append(" WHERE id_empresa = " + Global.getEmpresa().getId()); 
		query.append("   and status     = 0");
		
		db.execSQL(query.toString());
		
		db.close();
		
		dh.close();
	}
	
	// Total de vendas por status de acordo com o filtro SQL
	public List<TotalVendas> selectTotais(Context ctx, String sqlWhere) throws Exception{
		
		// The inner query computes one total per order, either the stored total or the item sum
		// used elsewhere, and the outer query adds them up per status. Example: status 0 orders of
		// 100 and 50 and a status 1 order of 30 give rows (0, 150) and (1, 30). The inner join
		// leaves out orders without items.
		List<TotalVendas> tvs = new ArrayList<TotalVendas>();
		
		DatabaseHelper rh = new DatabaseHelper(ctx);

		SQLiteDatabase db = rh.getReadableDatabase();
		
		StringBuilder sb = new StringBuilder(" SELECT T.status, SUM(T.total_ped) FROM (" +
				" SELECT A.status, (CASE WHEN a.total is null OR a.total = 0 THEN"+
				"        SUM(((b.quantidade * b.valor) - b.desconto_v) + vl_icmsst)" +
				"        ELSE a.total END) AS total_ped " +
				" FROM pedido A" +
				"  INNER JOIN peditem B ON(B.id_pedido = A.id_pedido)");
		// sqlWhere is appended unconditionally and may use aliases A and B, so it must be a
		// non-null condition.
		sb.append("  WHERE " + sqlWhere);
		sb.append("    AND A.status IN(0,1)" +
				"  GROUP BY A.id_pedido, A.status) T" +
				"  GROUP BY T.status" +
				"  ORDER BY T.status");
		Log.d("SELECT TOTAIS PEDIDO = ", sb.toString());
		
		// Descriptions are looked up with the status value as the index, so the array needs an
		// entry for statuses 0 and 1.
		String[] situas = ctx.getResources().getStringArray(R.array.status_pedido);
		
		Cursor c = db.rawQuery(sb.toString(), null);
		while(c.moveToNext()){
			TotalVendas tv = new TotalVendas();
			tv.setDescricao(situas[c.getInt(0)]);
			tv.setValor(c.getDouble(1));
			
			tvs.add(tv);
		}
		c.close();

        db.close();

        rh.close();
		
		return tvs; 
	}

	/**
	 * Counts the given company's orders dated on hoje. date(data) turns the stored Julian day back
	 * into a calendar date, and hoje is bound as a parameter, so it must be a date string that
	 * SQLite's date() accepts. The company comes from the argument, not from Global.
	 */
	public int countPedidosHoje(Context context, int empresaId, String hoje) throws Exception {
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getReadableDatabase();
		try {
			Cursor c = db.rawQuery(
					  "SELECT COUNT(*) FROM pedido WHERE id_empresa = " + empresaId
						+ "   AND date(data) = date(?)",
					  new String[]{hoje});
			try {
				// No row gives 0; the cursor, the connection and the helper are closed by the
				// finally blocks even when the query throws.
				return c.moveToFirst() ? c.getInt(0) : 0;
			} finally { c.close(); }
		} finally {
			db.close(); dh.close();
		}
	}

	/**
	 * Adds up the same per-order total as selectTotais for the given day, without the IPI and
	 * acrescimo terms used by the list queries. COALESCE gives 0 when no order matches. An order
	 * with a zero total and no items adds NULL, which SUM skips.
	 */
	public double sumValorHoje(Context context, int empresaId, String hoje) throws Exception {
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getReadableDatabase();
		try {
			Cursor c = db.rawQuery(
					  "SELECT COALESCE(SUM(CASE WHEN a.total IS NULL OR a.total = 0 THEN " +
						"(SELECT SUM(((b.quantidade * b.valor) - b.desconto_v) + b.vl_icmsst) " +
						"   FROM peditem b WHERE b.id_pedido = a.id_pedido) " +
						"ELSE a.total END), 0) FROM pedido a WHERE a.id_empresa = " + empresaId
						+ "   AND date(a.data) = date(?)",
					  new String[]{hoje});
			try {
				return c.moveToFirst() ? c.getDouble(0) : 0d;
			} finally { c.close(); }
		} finally {
			db.close(); dh.close();
		}
	}

	/**
	 * Counts the given company's orders whose status is 0 or 1.
	 */
	public int countPedidosPendentesEmpresa(Context context, int empresaId) throws Exception {
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getReadableDatabase();
		try {
			Cursor c = db.rawQuery(
					  "SELECT COUNT(*) FROM pedido WHERE id_empresa = " + empresaId
						+ "   AND status IN (0,1)", null);
			try {
				return c.moveToFirst() ? c.getInt(0) : 0;
			} finally { c.close(); }
		} finally {
			db.close(); dh.close();
		}
	}

	/**
	 * Same sum as sumValorHoje, restricted to orders with status 0 or 1 instead of a date.
	 */
	public double sumPedidosPendentesEmpresa(Context context, int empresaId) throws Exception {
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getReadableDatabase();
		try {
			Cursor c = db.rawQuery(
					  "SELECT COALESCE(SUM(CASE WHEN a.total IS NULL OR a.total = 0 THEN " +
						"(SELECT SUM(((b.quantidade * b.valor) - b.desconto_v) + b.vl_icmsst) " +
						"   FROM peditem b WHERE b.id_pedido = a.id_pedido) " +
						"ELSE a.total END), 0) FROM pedido a WHERE a.id_empresa = " + empresaId
						+ "   AND a.status IN (0,1)", null);
			try {
				return c.moveToFirst() ? c.getDouble(0) : 0d;
			} finally { c.close(); }
		} finally {
			db.close(); dh.close();
		}
	}

	// Lista paginada de pedidos com total, status e tipo
	public List<PedidoList> selectListDetalhado(Context context, String sqlWhere, String sqlOrderBy, int limit, int offset) throws Exception {
		// Same total formula as selectListResumo, with status and tipo added and results paged by
		// LIMIT and OFFSET. Example: limit 20 and offset 40 return rows 41 to 60. sqlOrderBy must
		// give a fixed order for pages not to overlap.
		List<PedidoList> pds = new ArrayList<PedidoList>();
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getReadableDatabase();
		StringBuilder query = new StringBuilder(
				  "SELECT A.id_pedido, A.numero, DATE(A.data), B.razao, "
				+ "(CASE WHEN total is null OR total = 0 THEN "
				+ " (SELECT sum(((quantidade * valor) - desconto_v) + vl_icmsst) FROM peditem WHERE id_pedido = A.id_pedido) "
				+ "ELSE total END) "
				+ "+ (SELECT CASE WHEN preco_com_ipi=1 THEN 0 ELSE sum(vl_ipi) END FROM peditem WHERE id_pedido = A.id_pedido) "
				+ "+ A.vl_acrescimo, A.status, A.tipo "
				+ "FROM pedido A "
				+ "LEFT OUTER JOIN cliente B ON(B.id_cliente = A.id_cliente) "
				+ "LEFT OUTER JOIN municipio G ON(G.id_municipio = B.id_municipio) "
				+ "LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)");
		if (sqlWhere != null) query.append(" WHERE " + sqlWhere);
		query.append(" ORDER BY " + sqlOrderBy);
		query.append(" LIMIT " + limit + " OFFSET " + offset);
		Cursor cursor = db.rawQuery(query.toString(), null);
		while (cursor.moveToNext()) {
			PedidoList pedido = new PedidoList();
			pedido.setId(cursor.getInt(0));
			pedido.setNumero(cursor.getInt(1));
			pedido.setData(Util.deformatDateDB(cursor.getString(2)));
			pedido.setRazao(cursor.getString(3));
			// The computed total is NULL when any added term is NULL, for example an order with a
			// zero total and no items, so NULL is mapped to 0.0.
			pedido.setTotal(cursor.isNull(4) ? 0.0 : cursor.getDouble(4));
			pedido.setStatus(cursor.getInt(5));
			pedido.setTipo(cursor.getInt(6));
			pds.add(pedido);
		}
		cursor.close();
		db.close();
		dh.close();
		return pds;
	}

	/**
	 * Same two deletes as delete, by id, without a catch block, so errors propagate once the
	 * finally block has ended the transaction and closed the connection.
	 */
	public void deleteById(Context context, int pedidoId) throws Exception {
		DatabaseHelper dh = new DatabaseHelper(context);
		SQLiteDatabase db = dh.getWritableDatabase();
		try {
			db.beginTransaction();
			db.execSQL("DELETE FROM peditem WHERE id_pedido = " + pedidoId);
			db.execSQL("DELETE FROM pedido WHERE id_pedido = " + pedidoId);
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction()) db.endTransaction();
			db.close();
			dh.close();
		}
	}

}
