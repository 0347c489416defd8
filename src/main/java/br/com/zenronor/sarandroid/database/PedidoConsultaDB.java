/*
 * Keeps the local SQLite table pedido_consulta and its items in step with incoming orders, and
 * runs the read queries that lists, summaries and sales metrics are built from. saveAll is the
 * only writer: it loads the stored id_erp to md5 map for the current company, then for each
 * incoming order either inserts it, skips it because its md5 is unchanged, or rewrites it through
 * updateErp, with item rows handed to ItemPedidoConsultaDB each time. Every other public method
 * opens its own DatabaseHelper, runs one query, maps the cursor rows into value objects and closes
 * the database before returning. Several queries take caller-written where and orderBy fragments
 * that are appended verbatim, so those fragments must use the aliases the query declares, such as
 * A for pedido_consulta and B for cliente.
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
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.consulta.vendas.TotalVendas;
import br.com.zenronor.sarandroid.uimodels.vo.HistoList;
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.ClientePositivacao;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.Municipio;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Pedido;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PedidoConsultaDB {

	/**
	 * Receives the progress messages of saveAll; only the one-argument constructor sets it.
	 */
	ComunicaCallback parent;

	/**
	 * Leaves parent null, which suits the read methods but not saveAll, since saveAll posts
	 * feedback through parent from its first line.
	 */
	public PedidoConsultaDB() {
	}

	public PedidoConsultaDB(ComunicaCallback p) {
		this.parent = p;
	}

	/**
	 * Syncs a batch against the current company's stored orders, matching on id_erp and comparing
	 * md5 to decide whether an order is new, unchanged or changed; the database and helper are
	 * closed in finally even when an insert fails.
	 */
	public void saveAll(Context ctx, List<Pedido> pedidoList) throws Exception {
		SQLiteDatabase db = null;
		DatabaseHelper helper = null;
		try {
			parent.postUserFeedback("Atualizando pedidos consulta: 0/" + pedidoList.size(), false,
					false);
			helper = new DatabaseHelper(ctx);
			db = helper.getWritableDatabase();
			// One transaction covers the whole batch. setTransactionSuccessful is reached only if
			// no exception escapes the loop; otherwise every insert and update in this call is
			// rolled back.
			db.beginTransaction();
			// Tallies per outcome: index 0 counts inserts, index 1 counts unchanged orders, index
			// 2 counts updates; only index 0 reaches the final message.
			int[] cont = new int[3];
			final ItemPedidoConsultaDB itemPedidoDB = new ItemPedidoConsultaDB();
			// Read once before the loop, so a duplicate id_erp inside pedidoList is seen as new
			// both times and gets inserted twice.
			SparseArray<String> mapIdErpMd5 = this.selectIdErpMd5(db);
			int i = 0;
			String md5Local;
			for (Pedido pedido : pedidoList) {
				md5Local = mapIdErpMd5.get(pedido.getIdErp());
				// No stored md5 for this id_erp means the order has never been saved for this
				// company.
				if (md5Local == null) {
					cont[0]++;
					// insert returns the freshly allocated local id, which links the items to the
					// new header row.
					int newId = insert(pedido, db);
					itemPedidoDB.insertAll(pedido.getPedItens(), db, newId);
				} else if (md5Local.equals(pedido.getMd5())) {
					// unchanged orders are skipped without feedback
					cont[1]++;
					continue;
				} else {
					cont[2]++;
					// updateErp writes the new local id back into pedido, so the following
					// insertAll can use pedido.getId().
					updateErp(pedido, db);
					itemPedidoDB.insertAll(pedido.getPedItens(), db, pedido.getId());
				}
				// i advances only for inserted or updated orders, so with 10 orders of which 3 are
				// unchanged the last progress message reads 7/10.
				parent.postUserFeedback(
						"Atualizando pedidos consulta: " + ++i + "/" + pedidoList.size(), true,
						false);
			}
			db.setTransactionSuccessful();
			parent.postUserFeedback(
					pedidoList.size() + " pedidos consulta atualizados. " + "Novos: " + cont[0],
					false, false);
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
			if (helper != null) {
				helper.close();
			}
		}
	}

	/**
	 * Builds the lookup saveAll uses to classify orders; keys are id_erp values and values are
	 * stored md5 strings for the current company only.
	 */
	public SparseArray<String> selectIdErpMd5(SQLiteDatabase db) throws Exception {
		SparseArray<String> mapIdErpMd5 = new SparseArray<String>();
		Cursor c = db.rawQuery("select id_erp, md5 from pedido_consulta where id_empresa = "
				+ Global.getEmpresa().getId(), null);
		while (c.moveToNext()) {
			// If two rows share an id_erp, the later row returned by the cursor overwrites the
			// earlier one.
			mapIdErpMd5.put(c.getInt(0), c.getString(1));
		}
		c.close();
		return mapIdErpMd5;
	}

	/**
	 * Inserts one header row and returns its new local id; it runs inside the transaction saveAll
	 * opened, so on failure the row is rolled back with the rest of the batch.
	 */
	private int insert(Pedido p, SQLiteDatabase db) throws Exception {
		int id = 0;
		// The next id is one above the highest id over the whole table, not per company; an empty
		// table yields coalesce(NULL,0)+1 = 1, and a max of 41 yields 42.
		Cursor c = db.rawQuery("SELECT coalesce(max(id_pedido_consulta),0)+1 FROM pedido_consulta",
				null);
		if (c.moveToNext()) {
			id = c.getInt(0);
		}
		c.close();
		// Stops the batch before any SQL is built if no usable id came back; the exception
		// propagates to saveAll and the transaction is rolled back.
		if (id == 0) {
			throw new WarningException("Novo ID do pedido n\ufffdo \ufffd v\ufffdlido");
		}
		String idCliente = "null";
		// A missing client or one with id 0 or less is written as SQL NULL, and the form of
		// payment below follows the same rule.
		if (p.getCliente() != null && p.getCliente().getId() > 0) {
			idCliente = String.valueOf(p.getCliente().getId());
		}
		String idFormapag = "null";
		if (p.getFormapag() != null && p.getFormapag().getId() > 0) {
			idFormapag = String.valueOf(p.getFormapag().getId());
		}
		String idPauta = "null";
		// Unlike client and form of payment, any present Pauta is written with its id even when
		// that id is 0 or negative.
		if (p.getPauta() != null) {
			idPauta = String.valueOf(p.getPauta().getId());
		}
		StringBuilder sql = new StringBuilder(
				"INSERT INTO pedido_consulta("
						+ " id_pedido_consulta, id_empresa, numero, id_erp, numero_erp,"
						+ " status, data, id_cliente, data_emissao, id_formapag, observacao,"
						+ " id_pauta, md5, tipo, permite_flex, desconto_p, desconto_v, total,"
						+ " vl_acrescimo) VALUES(");
		sql.append(id + ", ");
		sql.append(Global.getEmpresa().getId() + ", ");
		// numero, id_erp and numero_erp values of 0 or less are stored as NULL, so they read back
		// as 0 from getInt in selectFull.
		sql.append((p.getNumero() > 0 ? p.getNumero() : "null") + ", ");
		sql.append((p.getIdErp() > 0 ? p.getIdErp() : "null") + ", ");
		sql.append((p.getNumeroErp() > 0 ? p.getNumeroErp() : "null") + ", ");
		sql.append(p.getStatus() + ", ");
		// Dates are stored as Julian day numbers parsed from Util.formatDateDB text, and queries
		// convert them back with DATE(...).
		sql.append("julianday('" + Util.formatDateDB(p.getData()) + "'), ");
		sql.append(idCliente + ", ");
		sql.append("julianday('" + Util.formatDateDB(p.getDataEmissao()) + "'), ");
		sql.append(idFormapag + ",");
		String obs = p.getObservacao();
		sql.append("?,");
		sql.append(idPauta + ",");
		sql.append("?,");
		sql.append(p.getTipo() + ",");
		sql.append(p.isPermiteFlex() ? "1," : "0,");
		sql.append(p.getDescontoP() + ", ");
		sql.append(p.getDescontoV() + ", ");
		sql.append(p.getTotalPedidoConsulta() + ", ");
		sql.append(p.getVlAcrescimo() + ");");
		// observacao and md5 are bound, in that order, to the two "?" placeholders. As in
		// updateErp, the raw values are bound, so a null observacao is stored as SQL NULL.
		db.execSQL(sql.toString(), new Object[] { obs, p.getMd5() });
		// The logged statement still shows the two question marks, not the bound observacao and
		// md5 values.
		Log.d("INSERT PEDIDO CONSULTA", sql.toString());
		return id;
	}

	/**
	 * Rewrites the stored row that has the same company and id_erp, then reloads its local id into
	 * p so the caller can attach items.
	 */
	private void updateErp(Pedido p, SQLiteDatabase db) throws Exception {
		try {
			StringBuilder sql = new StringBuilder("UPDATE pedido_consulta SET");
			String idCliente = "null";
			if (p.getCliente() != null && p.getCliente().getId() > 0) {
				idCliente = String.valueOf(p.getCliente().getId());
			}
			String idFormapag = "null";
			if (p.getFormapag() != null && p.getFormapag().getId() > 0) {
				idFormapag = String.valueOf(p.getFormapag().getId());
			}
			String idPauta = "null";
			if (p.getPauta() != null) {
				idPauta = String.valueOf(p.getPauta().getId());
			}
			// Unlike insert, numero_erp and numero are written as given, so a 0 stays 0 rather
			// than becoming NULL.
			sql.append(" numero_erp   = " + p.getNumeroErp() + ",");
			sql.append(" numero       = " + p.getNumero() + ",");
			sql.append(" status       = " + p.getStatus() + ",");
			sql.append(" data         = julianday('" + Util.formatDateDB(p.getData()) + "'), ");
			sql.append(" id_cliente   = " + idCliente + ",");
			sql.append(" data_emissao = julianday('" + Util.formatDateDB(p.getDataEmissao())
					+ "'), ");
			sql.append(" id_formapag  = " + idFormapag + ",");
			sql.append(" observacao   = ?,");
			sql.append(" id_pauta     = " + idPauta + ",");
			sql.append(" md5          = ?,");
			sql.append(" tipo         = " + p.getTipo() + ", ");
			sql.append(" permite_flex = " + (p.isPermiteFlex() ? 1 : 0) + ",");
			sql.append(" desconto_p   = " + p.getDescontoP() + ", ");
			sql.append(" desconto_v   = " + p.getDescontoV() + ", ");
			sql.append(" total        = " + p.getTotalPedidoConsulta() + ", ");
			sql.append(" vl_acrescimo = " + p.getVlAcrescimo());
			sql.append(" WHERE id_empresa = " + Global.getEmpresa().getId() + " AND id_erp = "
					+ p.getIdErp());
			db.execSQL(sql.toString(), new Object[] { p.getObservacao(), p.getMd5() });

			// If no row matched, p keeps whatever id it already had and the items are linked to
			// that id.
			Cursor c2 = db.rawQuery("SELECT id_pedido_consulta FROM pedido_consulta WHERE id_empresa = "
					+ Global.getEmpresa().getId() + " AND id_erp = " + p.getIdErp(), null);
			if (c2.moveToNext()) {
				p.setId(c2.getInt(0));
			}
			c2.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Loads one order with its client, municipality, form of payment, optional pauta and items, or
	 * returns null when no row has the given id.
	 */
	public Pedido selectFull(Context ctx, int id) throws Exception {
		Pedido pedido = null;
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Columns are read by position, so the select list below and the getInt/getString indexes
		// must change together: 0-12 order header, 13-35 client, 36-42 municipality, 43-50 form of
		// payment, 51-61 pauta, 62-66 flex flag, discounts, total and surcharge.
		String where = " WHERE A.id_pedido_consulta = " + id;
		final String sql = "SELECT A.id_pedido_consulta, A.id_empresa, A.numero,"
				+ " A.id_erp, A.numero_erp, A.status, DATE(A.data), A.id_cliente, DATE(A.data_emissao),"
				+ " A.id_formapag, A.observacao, A.tipo, A.md5, B.id_cliente, B.id_empresa, B.id_erp,"
				+ " B.ativo, B.razao, B.fantasia, B.pessoa, B.consfinal, B.cgcpf, B.suf_cgcpf, B.endereco,"
				+ " B.num_endereco, B.bairro, B.id_municipio, B.cep, B.ddd, B.telefone, B.email,"
				+ " date(B.data_cadastro), B.observacao, B.id_formapag, B.indicadorie, B.md5,"

				+ " G.id_municipio, G.id_erp, G.nome, G.uf, G.pais, G.codigo_ibge, G.md5,"

				+ " C.id_formapag, C.id_empresa, C.id_erp, C.codigo, C.descricao, C.ativo, C.parcelas, C.md5,"
				+ " D.id_pauta, D.id_empresa, D.id_erp, D.codigo, D.ativo, D.numero,"
				+ " DATE(D.data_cadastro), D.descricao, D.observacao, DATE(D.data_inicio), DATE(D.data_fim),"
				+ " a.permite_flex, a.desconto_p, a.desconto_v, a.total, a.vl_acrescimo"
				+ " FROM pedido_consulta A"
				+ " LEFT OUTER JOIN cliente B ON(B.id_cliente = A.id_cliente)"
				+ " LEFT OUTER JOIN municipio G ON(G.id_municipio = B.id_municipio)"
				+ " LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)"
				+ " LEFT OUTER JOIN pauta D ON(D.id_pauta = A.id_pauta)" + where;
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToNext()) {
			Boolean lPermiteFlex = false;
			pedido = new Pedido();
			pedido.setId(c.getInt(0));
			pedido.setNumero(c.getInt(2));
			pedido.setIdErp(c.getInt(3));
			pedido.setNumeroErp(c.getInt(4));
			pedido.setStatus(c.getInt(5));
			pedido.setData(Util.deformatDateDB(c.getString(6)));
			pedido.setDataEmissao(Util.deformatDateDB(c.getString(8)));
			pedido.setObservacao(c.getString(10));
			pedido.setTipo(c.getInt(11));
			pedido.setMd5(c.getString(12));
			// Cliente and FormaPagamento are built even when their LEFT JOIN found no row; pauta
			// is the only part that can end up null.
			Cliente cliente = new Cliente();
			cliente.setId(c.getInt(13));
			cliente.setIdErp(c.getInt(15));
			cliente.setAtivo(c.getInt(16) == 1);
			cliente.setRazao(c.getString(17));
			cliente.setFantasia(c.getString(18));
			cliente.setPessoa(c.getInt(19));
			cliente.setConsFinal(c.getInt(20) == 1);
			cliente.setCgcpf(c.getString(21));
			cliente.setSufCgcpf(c.getString(22));
			cliente.setEndereco(c.getString(23));
			cliente.setNumEndereco(c.getString(24));
			cliente.setBairro(c.getString(25));
			cliente.setCep(c.getString(27));
			cliente.setDdd(c.getString(28));
			cliente.setTelefone(c.getString(29));
			cliente.setEmail(c.getString(30));
			cliente.setDataCadastro(Util.deformatDateDB(c.getString(31)));
			cliente.setObservacao(c.getString(32));
			// The client's own form of payment carries only an id, taken from column 33.
			cliente.setFormaPag(new FormaPagamento(c.getInt(33)));
			cliente.setIndicadorIe(c.getInt(34));
			cliente.setMd5(c.getString(35));

			Municipio municipio = new Municipio();
			municipio.setId(c.getInt(36));
			municipio.setIdErp(c.getInt(37));
			municipio.setNome(c.getString(38));
			municipio.setUf(c.getString(39));
			municipio.setPais(c.getString(40));
			municipio.setCodigoIBGE(c.getInt(41));
			municipio.setMd5(c.getString(42));
			cliente.setMunicipio(municipio);

			pedido.setCliente(cliente);

			FormaPagamento formaPagamento = new FormaPagamento();
			formaPagamento.setId(c.getInt(43));
			formaPagamento.setIdErp(c.getInt(45));
			formaPagamento.setCodigo(c.getInt(46));
			formaPagamento.setDescricao(c.getString(47));
			formaPagamento.setAtivo(c.getInt(48) == 1);
			formaPagamento.setParcelas(c.getInt(49));
			formaPagamento.setMd5(c.getString(50));

			pedido.setFormapag(formaPagamento);

			Pauta pauta = null;
			// A pauta object is created only when column 51 yields a positive id, otherwise the
			// order's pauta is set to null.
			if (c.getInt(51) > 0) {
				pauta = new Pauta();
				pauta.setId(c.getInt(51));
				pauta.setIdErp(c.getInt(53));
				pauta.setCodigo(c.getInt(54));
				pauta.setAtivo(c.getInt(55) == 1);
				pauta.setNumero(c.getString(56));
				pauta.setCadastro(Util.deformatDateDB(c.getString(57)));
				pauta.setDescricao(c.getString(58));
				pauta.setObservacao(c.getString(59));
				pauta.setInicio(Util.deformatDateDB(c.getString(60)));
				pauta.setFim(Util.deformatDateDB(c.getString(61)));
			}
			pedido.setPauta(pauta);
			if (c.getInt(62) == 1) {
				lPermiteFlex = true;
			}

			pedido.setPermiteFlex(lPermiteFlex);
			pedido.setDescontoP(c.getDouble(63));
			pedido.setDescontoV(c.getDouble(64));
			pedido.setTotal(c.getDouble(65));
			pedido.setVlAcrescimo(c.getDouble(66));
			Log.d("DESCONTOS", pedido.getDescontoP() + " - P. "
					+ pedido.getDescontoV() + " - V.");
			// Items are read through the same open database before it is closed below.
			ItemPedidoConsultaDB itemPedidoDB = new ItemPedidoConsultaDB();
			pedido.setPedItens(itemPedidoDB.selectAllFull(ctx, db, " A.id_pedido_consulta = "
					+ pedido.getId()));
		}
		c.close();
		db.close();
		helper.close();
		return pedido;
	}

	/**
	 * Returns one summary row per order; where and orderBy are raw SQL, limit 0 or less means no
	 * LIMIT, and offset applies only together with a positive limit.
	 */
	public List<PedidoList> selectListResumo(Context ctx, String where, String orderBy, int limit,
			int offset) throws Exception {
		List<PedidoList> list = new ArrayList<PedidoList>();
		DatabaseHelper helper = new DatabaseHelper(ctx);

		SQLiteDatabase db = helper.getReadableDatabase();
		Log.i("qwe", "db aberto");
		// When the stored total is NULL or 0, the total is rebuilt from the items as the sum of
		// quantity times value minus each item's discount; items 2 x 10 with discount 1 and 1 x 5
		// with none give 24.
		StringBuilder sql = new StringBuilder(
				"SELECT A.id_pedido_consulta, A.numero_erp, DATE(A.data), B.razao, (CASE WHEN a.total is null OR a.total = 0 THEN (SELECT sum((quantidade * valor) - peditem_consulta.desconto_v)"
						+ "    FROM peditem_consulta WHERE id_pedido_consulta = A.id_pedido_consulta) ELSE a.total END)"
						+ " FROM pedido_consulta A LEFT OUTER JOIN cliente B"
						+ " ON(B.id_cliente = A.id_cliente)"
						+ " LEFT OUTER JOIN municipio G ON(G.id_municipio = B.id_municipio)"
						+ " LEFT OUTER JOIN formapag C ON(C.id_formapag = A.id_formapag)");
		// The municipio G and formapag C joins add no selected columns; they only make those
		// aliases usable in the caller's where and orderBy.
		if (where != null) {
			sql.append(" WHERE " + where);
		}

		sql.append(" ORDER BY " + orderBy);

		if (limit > 0) {
			sql.append(" LIMIT " + limit);
			if (offset > 0) {
				sql.append(" OFFSET " + offset);
			}
		}
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setMinimumIntegerDigits(6);
		nf.setGroupingUsed(false);
		Log.i("qwe", "antes do cursor\n" + sql.toString());
		Cursor c = db.rawQuery(sql.toString(), null);

		Log.i("qwe", "position " + c.getPosition() + " size: " + c.getCount());
		while (c.moveToNext()) {
			Log.i("qwe", "position " + c.getPosition());
			int col = 0;
			PedidoList pedido = new PedidoList();
			pedido.setId(c.getInt(col++));
			pedido.setNumero(c.getInt(col++));
			pedido.setData(Util.deformatDateDB(c.getString(col++)));
			pedido.setRazao(c.getString(col++));
			pedido.setTotal(c.getDouble(col++));
			list.add(pedido);
			Log.i("qwe", "ped adicionado: " + list.size());
		}
		c.close();
		db.close();
		helper.close();
		Log.i("qwe", "terminou selectListResumo ");
		return list;
	}

	/**
	 * Retorna lista de pedidos consulta com status e tipo.
	 *
	 * @return lista com id, numero_erp, data (emissão ou, na falta, data do pedido),
	 *         razão social (pode ser null), total (COALESCE para 0), status e tipo
	 */
	public List<PedidoList> selectListDetalhado(Context ctx, String where, String orderBy, int limit,
			int offset) throws Exception {
		// Unlike selectListResumo, a NULL stored total becomes 0 here and is not rebuilt from the
		// items, and only alias A and B exist for the where fragment.
		List<PedidoList> ret = new ArrayList<PedidoList>();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();

		// The date shown is data_emissao, falling back to data when data_emissao is NULL.
		StringBuilder sbSql = new StringBuilder(
				"SELECT A.id_pedido_consulta, A.numero_erp, DATE(coalesce(A.data_emissao, A.data))," +
						" B.razao, COALESCE(A.total, 0), A.status, A.tipo" +
						" FROM pedido_consulta A" +
						" LEFT OUTER JOIN cliente B ON(B.id_cliente = A.id_cliente)");
		if (where != null) {
			sbSql.append(" WHERE ");
			sbSql.append(where);
		}
		sbSql.append(" ORDER BY ");
		sbSql.append(orderBy);
		// Same paging rule as selectListResumo: OFFSET is added only when limit is positive.
		if (limit > 0) {
			sbSql.append(" LIMIT ");
			sbSql.append(limit);
			if (offset > 0) {
				sbSql.append(" OFFSET ");
				sbSql.append(offset);
			}
		}

		Cursor c = db.rawQuery(sbSql.toString(), null);
		while (c.moveToNext()) {
			int col = 0;
			PedidoList p = new PedidoList();
			p.setId(c.getInt(col++));
			p.setNumero(c.getInt(col++));
			p.setData(Util.deformatDateDB(c.getString(col++)));
			p.setRazao(c.getString(col++));
			p.setTotal(c.getDouble(col++));
			p.setStatus(c.getInt(col++));
			p.setTipo(c.getInt(col++));
			ret.add(p);
		}
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	/**
	 * Maps each status to a two-element array of order count and summed total; three orders of one
	 * status with totals 10, 20 and 30 give the entry 3.0, 60.0.
	 */
	public SparseArray<double[]> selectResumo(Context ctx, String where) {
		SparseArray<double[]> ret = new SparseArray<double[]>();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		try {
			StringBuilder sbSql = new StringBuilder(
					"SELECT A.status, COUNT(*), COALESCE(SUM(A.total), 0)"
							+ " FROM pedido_consulta A LEFT OUTER JOIN cliente B ON (B.id_cliente = A.id_cliente)");
			if (where != null) {
				sbSql.append(" WHERE ");
				sbSql.append(where);
			}
			// Statuses with no matching order get no entry, so callers must treat a missing key as
			// zero.
			sbSql.append(" GROUP BY A.status ORDER BY A.status");
			Cursor c = db.rawQuery(sbSql.toString(), null);
			while (c.moveToNext()) {
				int col = 0;
				// col increments left to right inside the array initializer, so the count lands at
				// index 0 and the sum at index 1.
				ret.put(c.getInt(col++), new double[] { c.getDouble(col++),
						c.getDouble(col++) });
			}
			c.close();
		} catch (Exception e) {
			Log.e("PedidoConsultaDB", "selectResumo: " + e.getMessage());
		} finally {
			db.close();
			dbh.close();
		}
		return ret;
	}

	/**
	 * Totaliza o valor líquido dos itens por status do pedido; pedidos com tipo
	 * diferente de 1 entram com valor negativo.
	 */
	public List<TotalVendas> selectTotais(Context ctx, String where) throws Exception {
		// Totals net item value per status, labelled with the status_pedido string array.
		List<TotalVendas> ret = new ArrayList<TotalVendas>();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();

		// With one item of 50 in a tipo 1 order and one of 20 in a tipo 2 order of the same
		// status, the status total is 30.
		StringBuilder sbSql = new StringBuilder(
				" SELECT c.status, sum((CASE WHEN c.tipo=1 THEN +(a.vl_totliq) ELSE -(a.vl_totliq) END)) "
						+ "  FROM peditem_consulta A"
						+ "  INNER JOIN produto B ON (a.id_produto = b.id_produto)"
						+ "  INNER JOIN pedido_consulta C ON (A.id_pedido_consulta = C.id_pedido_consulta)");

		// where is appended without a null check; a null becomes the text WHERE null, which
		// matches no rows.
		sbSql.append(" WHERE " + where);

		sbSql.append("  GROUP BY C.status  ORDER BY C.status");
		Log.d("PEDIDO CONSULTA TOTAISSS", sbSql.toString());

		// Labels are looked up by position, so status 0 takes the first string of the array,
		// status 1 the second, and so on.
		String[] str_stats = ctx.getResources().getStringArray(R.array.status_pedido);
		Map<Integer, String> mapStatus = new HashMap<Integer, String>();
		Integer indice = 0;
		for (String status : str_stats) {
			mapStatus.put(indice++, status);
		}
		Cursor c = db.rawQuery(sbSql.toString(), null);
		while (c.moveToNext()) {
			int col = 0;
			// This log line indexes str_stats directly, so a status outside the array throws here
			// even though mapStatus.get would only return null.
			Log.d("Totais: ", "Status: " + str_stats[c.getInt(col)] + ". Valor: " + c.getDouble(1));
			TotalVendas tv = new TotalVendas();
			tv.setDescricao(mapStatus.get(c.getInt(col++)));
			tv.setValor(c.getDouble(col++));
			ret.add(tv);
		}
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	/**
	 * Calcula métricas de positivação (pedidos com status diferente de 3 e com data):
	 * - Clientes Positivados: clientes com pedido nos últimos 30 dias
	 * - Clientes Ativos: clientes com pedido nos últimos 90 dias
	 *
	 * @return int[2] com [positivados, ativos]
	 */
	public int[] getMetricasPositivacao(Context ctx, int idEmpresa) {
		// Index 0 counts clients with an order in the last 30 days and index 1 in the last 90
		// days; both stay 0 if the query returns no row.
		int[] ret = new int[]{0, 0};
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		String whereBase = "  WHERE id_empresa = " + idEmpresa +
				" AND status <> 3" +
				" AND data IS NOT NULL";

		// Both counts come back in one row from two scalar subqueries; the 30-day set lies inside
		// the 90-day set, so ret[0] never exceeds ret[1], and COUNT(DISTINCT) ignores orders with
		// no client.
		String sql = "SELECT " +
				"(SELECT COUNT(DISTINCT id_cliente) FROM pedido_consulta" + whereBase + "  AND date(data) >= date('now', '-30 days')) AS positivados, " +
				"(SELECT COUNT(DISTINCT id_cliente) FROM pedido_consulta" + whereBase + "  AND date(data) >= date('now', '-90 days')) AS ativos";

		Cursor c = db.rawQuery(sql, null);
		if (c.moveToNext()) {
			ret[0] = c.getInt(0);
			ret[1] = c.getInt(1);
		}
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	/**
	 * Retorna lista de clientes que possuem pedidos (status diferente de 3) nos últimos 90 dias
	 * mas NÃO têm pedidos nos últimos 30 dias (clientes ativos mas não positivados).
	 *
	 * @return Lista de clientes não positivados ordenados pela última compra (mais antiga primeiro)
	 */
	public List<ClientePositivacao> getClientesNaoPositivados(
			Context ctx, int idEmpresa) {
		List<ClientePositivacao> ret = new ArrayList<ClientePositivacao>();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		String whereBase = " WHERE pc.id_empresa = " + idEmpresa;

		// The NOT IN subquery excludes any client with a qualifying order in the last 30 days; its
		// id_cliente IS NOT NULL filter matters, because a single NULL in a NOT IN list would make
		// the test match no row at all.
		String sql = "SELECT " +
				"pc.id_cliente, " +
				"c.fantasia, " +
				"c.razao, " +
				"date(MAX(pc.data)) AS ultima_compra, " +
				"COUNT(pc.id_pedido_consulta) AS qtd_pedidos, " +
				"m.nome AS nome_municipio " +
				"FROM pedido_consulta pc " +
				"JOIN cliente c ON c.id_cliente = pc.id_cliente " +
				"LEFT JOIN municipio m ON m.id_municipio = c.id_municipio" +
				whereBase +
				" AND pc.status <> 3" +
				" AND pc.data IS NOT NULL" +
				" AND date(pc.data) >= date('now', '-90 days') " +
				"AND pc.id_cliente IS NOT NULL " +
				"AND pc.id_cliente NOT IN (" +
				"  SELECT DISTINCT id_cliente FROM pedido_consulta" +
				"  WHERE id_empresa = " + idEmpresa +
				" AND status <> 3" +
				" AND data IS NOT NULL" +
				"  AND id_cliente IS NOT NULL" +
				"  AND date(data) >= date('now', '-30 days')" +
				") " +
				"GROUP BY pc.id_cliente " +
				"ORDER BY ultima_compra ASC";

		// qtd_pedidos counts only the orders inside the 90-day window, all of which are older than
		// 30 days by construction.
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			ClientePositivacao cp = new ClientePositivacao();
			cp.setIdCliente(c.getInt(0));
			String nomeCliente = c.getString(1);
			// The display name prefers fantasia and falls back to razao when fantasia is null or
			// empty.
			if (nomeCliente == null || nomeCliente.isEmpty()) {
				nomeCliente = c.getString(2);
			}
			cp.setNomeCliente(nomeCliente);
			// ultima_compra stays in the text form returned by SQLite's date(), which also lets
			// the ORDER BY ascending sort put the oldest purchase first.
			cp.setUltimaCompra(c.getString(3));
			cp.setQtdPedidos(c.getInt(4));
			cp.setNomeMunicipio(c.getString(5));
			ret.add(cp);
		}
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	/**
	 * Retorna histórico de produtos comprados pelo cliente nos últimos 31 dias.
	 * Agrupa por produto (id_erp) somando quantidade e calculando valor médio.
	 * 
	 * @param ctx Contexto da aplicação
	 * @param idCliente ID do cliente no banco local
	 * @param idEmpresa ID da empresa
	 * @return Lista de produtos comprados com quantidade total, valor médio e data da última compra
	 */
	public List<HistoList> selectHistorico(Context ctx, int idCliente, int idEmpresa) throws Exception {
		// Delegates with a 31-day window.
		return selectHistorico(ctx, idCliente, idEmpresa, 31);
	}
	
	/**
	 * Aggregates one client's tipo 1 purchases per product over the last dias days; the BETWEEN
	 * range includes both ends, so dias 31 covers 32 calendar days counting today.
	 */
	public List<HistoList> selectHistorico(Context ctx, int idCliente, int idEmpresa, int dias) throws Exception {
		List<HistoList> ret = new ArrayList<HistoList>();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		
		// Filtering on b columns in WHERE discards items whose order row is missing, despite the
		// LEFT JOIN.
		String w = " WHERE b.id_empresa =" + idEmpresa + " AND b.id_cliente =" + idCliente + " AND b.tipo=1 AND date(b.data) BETWEEN date('now', '-"
				+ dias + " days') AND date('now') ";
		
		// med_valor is the plain mean of the item unit values, not weighted by quantity: lines of
		// 2 at 10 and 8 at 5 give total_qtd 10 and med_valor 7.5.
		String sql = "SELECT c.id_erp, c.nome, SUM(a.quantidade) AS total_qtd, AVG(a.valor) AS med_valor,"
				+ " MAX(date(b.data)) AS ultima_data, c.unidade "
				+ " FROM peditem_consulta A"
				+ "   LEFT OUTER JOIN pedido_consulta B ON (b.id_pedido_consulta = a.id_pedido_consulta)"
				+ "   LEFT OUTER JOIN produto C ON (C.id_produto = A.id_produto) " + w
				+ " GROUP BY c.id_erp, c.nome, c.unidade ORDER BY total_qtd DESC;";
		
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int col = 0;
			HistoList hist = new HistoList();
			hist.setIdProd(c.getInt(col++));
			hist.setDescricao(c.getString(col++));
			hist.setQtdade(c.getDouble(col++));
			hist.setValor(c.getDouble(col++));
			hist.setData(Util.deformatDateDB(c.getString(col++)));
			hist.setUnidade(c.getString(col++));
			ret.add(hist);
		}
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	/**
	 * Histórico de compras agregado entre todos os clientes (tipo=1), últimos 31
	 * dias. Mesma estrutura de [selectHistorico], sem restrição de cliente.
	 */
	public List<HistoList> selectHistoricoGlobal(Context ctx, int idEmpresa)
			throws Exception {
		// Delegates with a 31-day window.
		return selectHistoricoGlobal(ctx, idEmpresa, 31);
	}

	public List<HistoList> selectHistoricoGlobal(Context ctx, int idEmpresa, int dias)
			throws Exception {
		List<HistoList> ret = new ArrayList<HistoList>();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();

		// Same window and tipo filter as selectHistorico but without a client condition, so items
		// of all clients are summed per product.
		String w = " WHERE b.id_empresa =" + idEmpresa
				+ " AND b.tipo=1 AND date(b.data) BETWEEN date('now', '-"
				+ dias + " days') AND date('now') ";

		String sql = "SELECT c.id_erp, c.nome, SUM(a.quantidade) AS total_qtd, AVG(a.valor) AS med_valor,"
				+ " MAX(date(b.data)) AS ultima_data, c.unidade "
				+ " FROM peditem_consulta A"
				+ "   LEFT OUTER JOIN pedido_consulta B ON (b.id_pedido_consulta = a.id_pedido_consulta)"
				+ "   LEFT OUTER JOIN produto C ON (C.id_produto = A.id_produto) " + w
				+ " GROUP BY c.id_erp, c.nome, c.unidade ORDER BY total_qtd DESC;";

		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int col = 0;
			HistoList hist = new HistoList();
			hist.setIdProd(c.getInt(col++));
			hist.setDescricao(c.getString(col++));
			hist.setQtdade(c.getDouble(col++));
			hist.setValor(c.getDouble(col++));
			hist.setData(Util.deformatDateDB(c.getString(col++)));
			hist.setUnidade(c.getString(col++));
			ret.add(hist);
		}
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	/**
	 * Clientes que compraram o produto (identificado pelo id_erp) nos últimos
	 * [dias].
	 */
	public List<ClienteCompraRow> selectClientesPorProduto(Context ctx, int idEmpresa,
			int idErpProduto, int dias) throws Exception {
		// Returns one row per client who bought the product in the window, ordered by quantity
		// bought, largest first.
		List<ClienteCompraRow> ret = new ArrayList<ClienteCompraRow>();
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();

		// The product is matched on its id_erp rather than the local id_produto.
		String w = " WHERE b.id_empresa = " + idEmpresa
				+ " AND b.tipo = 1"
				+ "   AND p.id_erp = " + idErpProduto
				+ "   AND date(b.data) BETWEEN date('now', '-" + dias + " days') AND date('now')";

		String sql = "SELECT cl.id_cliente, cl.id_erp, cl.fantasia, cl.razao, m.nome, m.uf, "
				+ "      SUM(a.quantidade) AS qtd_total, "
				+ "      AVG(a.valor)      AS valor_medio, "
				+ "      SUM(a.quantidade * a.valor) AS valor_total, "
				+ "      MAX(date(b.data)) AS ultima_data, "
				+ "      COUNT(DISTINCT b.id_pedido_consulta) AS qtd_pedidos "
				+ " FROM peditem_consulta a "
				+ " INNER JOIN pedido_consulta b ON b.id_pedido_consulta = a.id_pedido_consulta "
				+ " INNER JOIN produto         p ON p.id_produto         = a.id_produto "
				+ " INNER JOIN cliente         cl ON cl.id_cliente       = b.id_cliente "
				+ " LEFT OUTER JOIN municipio  m ON m.id_municipio       = cl.id_municipio"
				+ w
				+ " GROUP BY cl.id_cliente, cl.id_erp, cl.fantasia, cl.razao, m.nome, m.uf"
				+ " ORDER BY qtd_total DESC;";

		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			int col = 0;
			ClienteCompraRow it = new ClienteCompraRow();
			it.idCliente = c.getInt(col++);
			it.idErpCliente = c.getInt(col++);
			it.fantasia = c.getString(col++);
			it.razao = c.getString(col++);
			it.municipio = c.getString(col++);
			it.uf = c.getString(col++);
			it.qtdTotal = c.getDouble(col++);
			it.valorMedio = c.getDouble(col++);
			it.valorTotal = c.getDouble(col++);
			it.ultimaCompra = Util.deformatDateDB(c.getString(col++));
			it.qtdPedidos = c.getInt(col++);
			ret.add(it);
		}
		c.close();
		db.close();
		dbh.close();
		return ret;
	}

	/**
	 * Cliente com os agregados de compra de um produto.
	 */
	public static class ClienteCompraRow {
		public int idCliente;
		public int idErpCliente;
		public String fantasia;
		public String razao;
		public String municipio;
		public String uf;
		public double qtdTotal;
		public double valorMedio;
		public double valorTotal;
		/**
		 * Parsed from the date text of MAX(date(b.data)) through Util.deformatDateDB.
		 */
		public Date ultimaCompra;
		public int qtdPedidos;
	}

	/**
	 * Soma o valor (`total`) de pedidos consulta tipo=1 com status=4
	 * cuja emissão recai no mês informado (`yyyy-MM`). Filtro por mês via
	 * strftime sobre a data de emissão (campo `data_emissao` quando
	 * preenchido, senão `data`).
	 */
	public double getFaturadoMes(Context ctx, int idEmpresa, String mesAno) throws Exception {
		// The database and helper are closed in finally whether the query succeeds or throws.
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		try {
			// mesAno must match strftime's output exactly, a four-digit year, a dash and a
			// two-digit month; a month written without its leading zero matches nothing and the
			// sum is 0.
			String sql = "SELECT COALESCE(SUM(total), 0) "
					+ " FROM pedido_consulta"
					+ " WHERE id_empresa = " + idEmpresa
					+ "   AND status = 4"
					+ "   AND tipo = 1"
					+ "   AND strftime('%Y-%m', date(coalesce(data_emissao, data))) = ?";
			// mesAno is bound as a parameter while idEmpresa is concatenated into the text.
			Cursor c = db.rawQuery(sql, new String[]{ mesAno });
			double valor = 0d;
			try {
				if (c.moveToFirst()) {
					valor = c.getDouble(0);
				}
			} finally {
				c.close();
			}
			return valor;
		} finally {
			db.close();
			dbh.close();
		}
	}

	/**
	 * Conta quantos pedidos consulta tipo=1 com status=4 têm emissão
	 * no mês informado (`yyyy-MM`).
	 */
	public int countPedidosMes(Context ctx, int idEmpresa, String mesAno) throws Exception {
		// Uses the same filter as getFaturadoMes, so the two results describe the same set of
		// orders.
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		try {
			// DISTINCT on id_pedido_consulta counts each order once; with no match the count is 0.
			String sql = "SELECT COUNT(DISTINCT id_pedido_consulta) "
					+ " FROM pedido_consulta"
					+ " WHERE id_empresa = " + idEmpresa
					+ "   AND status = 4"
					+ "   AND tipo = 1"
					+ "   AND strftime('%Y-%m', date(coalesce(data_emissao, data))) = ?";
			Cursor c = db.rawQuery(sql, new String[]{ mesAno });
			int n = 0;
			try {
				if (c.moveToFirst()) {
					n = c.getInt(0);
				}
			} finally {
				c.close();
			}
			return n;
		} finally {
			db.close();
			dbh.close();
		}
	}
}
