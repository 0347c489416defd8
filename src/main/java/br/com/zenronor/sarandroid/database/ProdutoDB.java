/*
 * Keeps the local SQLite `produto` table in step with product lists from synchronization and reads
 * products back, with prices taken from a price list (pauta) when one is given. `salvar` runs a
 * whole sync in one transaction: it reads the stored md5 of each `id_erp` for the current company
 * through `selectIdMd5`, then inserts, updates or skips each incoming product by comparing hashes.
 * The read methods build one shared column list and map it by position into `Produto`. Most
 * methods open and close their own `DatabaseHelper`; `selectIdMd5` and `buscaProdutoVinculado`
 * work on a database the caller opened and leave it open.
 */
package br.com.zenronor.sarandroid.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Produto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProdutoDB {

	/**
	 * Receiver of progress messages; only `salvar` uses it, so that method needs the constructor
	 * that sets it.
	 */
	private ComunicaCallback	parent;

	public ProdutoDB() {
	}

	public ProdutoDB(ComunicaCallback parent) {
		this.parent = parent;
	}

	/**
	 * Posts through `runOnUiThread`, so `salvar` can run on a worker thread while each message
	 * still reaches the callback on the UI thread.
	 */
	private void postUserFeedback(final String msg, final boolean grava, final boolean top) throws Exception {
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				parent.postUserFeedback(msg, grava, top);
			}
		});
	}

	// Converte o valor em texto para ser vinculado como parâmetro SQL
	private static String texto(Object valor) {
		// `String.valueOf` turns a null field into the text "null", so a missing value is stored
		// as that text and not as SQL NULL.
		return String.valueOf(valor);
	}

	/**
	 * Either every write in a sync is committed or none is. `setTransactionSuccessful` is reached
	 * only if no insert or update throws, and `endTransaction` in the finally block rolls back
	 * otherwise.
	 */
	public void salvar(Context context, List<Produto> produtos, Date dataUltimaSinc) throws Exception {
		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase sqlite = db.getWritableDatabase();
		int novos = 0, atualizados = 0, ignorados = 0, atual = 0;
		try {
			sqlite.beginTransaction();
			postUserFeedback("Atualizando produtos: 0/" + produtos.size(), false, false);

			// The reset runs inside the same transaction and before `selectIdMd5`, so the hash map
			// already holds the cleared values. Products missing from the incoming list stay
			// inactive.
			if (dataUltimaSinc == null) {
				// sem data da última sincronização: inativa todos os produtos
				// da empresa e limpa o md5, para que sejam regravados
				sqlite.execSQL("UPDATE produto SET ativo = 0, md5 = '' WHERE id_empresa = " + Global.getEmpresa().getId());
			}

			// Keys are `id_erp`. A `get` on an absent key returns null, which is how a product not
			// yet stored is told apart from one that is.
			SparseArray<String> mdProdutos = selectIdMd5(sqlite);

			for (Produto p : produtos) {
				String md5 = mdProdutos.get(p.getIdErp());
				if (md5 == null) {
					novos++;
					insert(p, sqlite);
				} else if (md5.equals(p.getMd5())) {
					// A skipped product does not advance `atual`, so the progress count covers
					// only inserted and updated rows.
					ignorados++;
					continue;
				} else {
					atualizados++;
					update(p, sqlite);
				}

				atual++;
				postUserFeedback("Atualizando produtos: " + atual + "/" + produtos.size(), true, false);

			}
			sqlite.setTransactionSuccessful();
			// `novos + atualizados` is added as numbers before the concatenation. For example, 3
			// new and 2 changed out of 10 gives "5 de 10 produtos atualizados. Novos: 3".
			postUserFeedback(novos + atualizados + " de " + produtos.size() + " produtos atualizados. Novos: " + novos, false, false);
		} catch (Exception e) {
			throw e;
		} finally {
			sqlite.endTransaction();
			sqlite.close();
			db.close();
		}
	}

	/**
	 * Text fields are passed as `?` parameters, and numbers, flags and the date are written
	 * straight into the SQL. The eleven bound values must stay in the same order as their
	 * placeholders: codigo, referencia, nome, descr_det, cod_barra, unidade, tipo, grupo_st,
	 * marca, classe, md5.
	 */
	private void insert(Produto p, SQLiteDatabase sqlite) throws Exception {
		String sql = "";
		sql += "insert into produto(";
		sql += " id_empresa,";
		sql += " id_erp,";
		sql += " codigo,";
		sql += " referencia,";
		sql += " nome,";
		sql += " descr_det,";
		sql += " ativo,";
		sql += " cod_barra,";
		sql += " unidade,";
		sql += " tipo,";
		sql += " valor1,";
		sql += " valor2,";
		sql += " valor3,";
		sql += " dt_atual,";
		sql += " desc_max,";
		sql += " grupo_st,";
		sql += " peso,";
		sql += " marca,";
		sql += " classe,";
		sql += " tx_comissao,";
		sql += " aliq_ipi,";
		sql += " cod_st,";
		sql += " md5,";
		sql += " qtd_volume,";
		sql += "lote_multiplo,";
		sql += "permite_dif_lote,";
		sql += "preco_promocional,";
		sql += "desc_ipi_bc,";
		sql += "tx_desc_lote,";
		sql += " id_prodvinc,";
		sql += " vol_m3";
		sql += ") VALUES(";
		sql += Global.getEmpresa().getId() + ", ";
		sql += p.getIdErp() + ", ";
		sql += "?, ?, ?, ?, ";
		sql += (p.isAtivo() ? 1 : 0) + ", ";
		sql += "?, ?, ?, ";
		sql += p.getValor1() + ", ";
		sql += p.getValor2() + ", ";
		sql += p.getValor3() + ", ";
		// The date is formatted by `Util.formatDateDB` and stored as a Julian day number. The
		// reads turn it back with `date(...)`.
		sql += "julianday('" + Util.formatDateDB(p.getDtAtual()) + "'), ";
		sql += p.getDescMax() + ", ";
		sql += "?,";
		sql += p.getPeso() + ", ";
		sql += "?, ?, ";
		sql += p.getTxComissao() + ",";
		sql += p.getAliqIpi() + ",";
		sql += p.getCodSt() + ", ";
		sql += "?,";
		sql += p.getQtdVolume() + ",";
		sql += p.getQtdLoteMultiploVenda() + ",";
		sql += (p.isPermiteVendaDifLote() ? 1 : 0) + ",";
		sql += (p.isPrecoPromocional() ? 1 : 0) + ",";
		sql += (p.isDescIpiBc() ? 1 : 0) + ",";
		sql += p.getTxDescLote() + ",";
		sql += p.getIdProdVinc() + ",";
		sql += p.getVolM3() + "";
		sql += ");";
		sqlite.execSQL(sql, new Object[] {
				texto(p.getCodigo()),
				texto(p.getReferencia()),
				texto(p.getNome()),
				texto(p.getDescrDet()),
				texto(p.getCodBarra()),
				texto(p.getUnidade()),
				texto(p.getTipo()),
				texto(p.getGrupoST()),
				texto(p.getMarca()),
				texto(p.getClasse()),
				texto(p.getMd5()) });
	}

	/**
	 * Matches on both `id_erp` and the current company. The bound order here differs from
	 * `insert`: md5 comes before grupo_st, and classe comes before marca. Keep the argument array
	 * in step with the placeholders.
	 */
	private void update(Produto p, SQLiteDatabase sqlite) throws Exception {
		String sql = "";
		sql += "UPDATE produto SET";
		sql += " codigo      \t  = ?,";
		sql += " referencia  \t  = ?,";
		sql += " nome        \t  = ?,";
		sql += " descr_det   \t  = ?,";
		sql += " ativo       \t  = " + (p.isAtivo() ? 1 : 0) + ",";
		sql += " cod_barra   \t  = ?,";
		sql += " unidade      \t  = ?,";
		sql += " tipo        \t  = ?,";
		sql += " valor1      \t  = " + p.getValor1() + ",";
		sql += " valor2      \t  = " + p.getValor2() + ",";
		sql += " valor3       \t  = " + p.getValor3() + ",";
		sql += " dt_atual    \t  = julianday('" + Util.formatDateDB(p.getDtAtual()) + "'),";
		sql += " md5         \t  = ?,";
		sql += " desc_max    \t  = '" + p.getDescMax() + "',";
		sql += " grupo_st      \t  = ?,";
		sql += " peso          \t  = " + p.getPeso() + ",";
		sql += " classe           = ?,";
		sql += " marca            = ?,";
		sql += " tx_comissao      = " + p.getTxComissao() + ",";
		sql += " aliq_ipi         = " + p.getAliqIpi() + ",";
		sql += " cod_st           = " + p.getCodSt() + ", ";
		sql += " qtd_volume       = " + p.getQtdVolume() + ",";
		sql += " lote_multiplo    = " + p.getQtdLoteMultiploVenda() + ",";
		sql += " permite_dif_lote = " + (p.isPermiteVendaDifLote() ? 1 : 0) + ",";
		sql += " preco_promocional = " + (p.isPrecoPromocional() ? 1 : 0) + ",";
		sql += " desc_ipi_bc       = " + (p.isDescIpiBc() ? 1 : 0) + ",";
		sql += " tx_desc_lote      = " + p.getTxDescLote() + ",";
		sql += " id_prodvinc       = " + p.getIdProdVinc() + ",";
		sql += " vol_m3            = " + p.getVolM3() + "";

		sql += " WHERE id_erp = " + p.getIdErp();
		sql += "   AND id_empresa = " + Global.getEmpresa().getId() + ";";

		sqlite.execSQL(sql, new Object[] {
				texto(p.getCodigo()),
				texto(p.getReferencia()),
				texto(p.getNome()),
				texto(p.getDescrDet()),
				texto(p.getCodBarra()),
				texto(p.getUnidade()),
				texto(p.getTipo()),
				texto(p.getMd5()),
				texto(p.getGrupoST()),
				texto(p.getClasse()),
				texto(p.getMarca()) });
	}

	/**
	 * `where` and `orderBy` are added to the SQL as written, and `limite` of 0 or less means no
	 * LIMIT. Result columns are read by position, so the select list and the getter indexes must
	 * change together. Index 1 (id_empresa) is selected but not mapped.
	 */
	public List<Produto> selectAll(Context context, String where, String orderBy, int limite, Pauta pauta) throws Exception {
		List<Produto> produtos = new ArrayList<Produto>();

		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase sqlite = db.getReadableDatabase();

		// With no pauta the join compares `B.id_pauta = null`, which is never true in SQL. Every B
		// column is then NULL, and `coalesce` falls back to the product's own prices and then to
		// 0.
		String idPauta = (pauta != null ? String.valueOf(pauta.getId()) : "null");

		StringBuilder sql = new StringBuilder("");
		sql.append("select");
		sql.append(" A.id_produto,");
		sql.append(" A.id_empresa,");
		sql.append(" A.id_erp,");
		sql.append(" A.codigo,");
		sql.append(" A.referencia,");
		sql.append(" A.nome,");
		sql.append(" A.descr_det,");
		sql.append(" A.ativo,");
		sql.append(" A.cod_barra,");
		sql.append(" A.unidade,");
		sql.append(" A.tipo,");
		sql.append(" coalesce(B.valor1, A.valor1, 0),");
		sql.append(" coalesce(B.valor2, A.valor2, 0),");
		sql.append(" coalesce(B.valor3, A.valor3, 0),");
		sql.append(" date(A.dt_atual),");
		sql.append(" A.desc_max,");
		sql.append(" A.md5,");
		sql.append(" a.qtd_estoque,");
		sql.append(" a.grupo_st,");
		sql.append(" a.peso,");
		sql.append(" a.marca,");
		sql.append(" a.classe,");
		sql.append(" a.tx_comissao,");
		sql.append(" a.aliq_ipi,");
		sql.append(" a.cod_st,");
		sql.append(" a.qtd_volume,");
		sql.append(" lote_multiplo,");
		sql.append(" permite_dif_lote,");
		// The price is promotional if either the product or its pauta entry has a non-zero flag.
		// For example, a product flag of 0 and a pauta flag of 1 gives 1, which is read back as
		// true.
		sql.append(" (coalesce(A.preco_promocional,0) OR coalesce(B.preco_promocional,0)),");
		sql.append(" desc_ipi_bc,");
		sql.append(" tx_desc_lote,");
		sql.append(" coalesce(id_prodvinc,0),");
		sql.append(" coalesce(a.vol_m3,0)");
		sql.append(" FROM produto A");
		sql.append(" LEFT OUTER JOIN pauta_produto B ON(B.id_produto_erp = A.id_erp AND B.id_pauta = " + idPauta + ")");
		if (where != null)
			sql.append(" WHERE " + where);
		if (orderBy != null)
			sql.append(" ORDER BY " + orderBy);
		if (limite > 0) {
			sql.append(" LIMIT " + limite);
		}
		Cursor c = sqlite.rawQuery(sql.toString(), null);
		while (c.moveToNext()) {
			Produto p = new Produto();
			p.setId(c.getInt(0));
			p.setIdErp(c.getInt(2));
			p.setCodigo(c.getString(3));
			p.setReferencia(c.getString(4));
			p.setNome(c.getString(5));
			p.setDescrDet(c.getString(6));
			p.setAtivo(c.getInt(7) == 1);
			p.setCodBarra(c.getString(8));
			p.setUnidade(c.getString(9));
			p.setTipo(c.getString(10));
			p.setValor1(c.getDouble(11));
			p.setValor2(c.getDouble(12));
			p.setValor3(c.getDouble(13));
			p.setDtAtual(Util.deformatDateDB(c.getString(14)));
			p.setDescMax(c.getDouble(15));
			p.setMd5(c.getString(16));
			p.setQtdEstoque(c.getDouble(17));
			p.setGrupoST(c.getString(18));
			p.setPeso(c.getDouble(19));
			p.setMarca(c.getString(20));
			p.setClasse(c.getString(21));
			p.setTxComissao(c.getDouble(22));
			p.setAliqIpi(c.getDouble(23));
			p.setCodSt(c.getInt(24));
			p.setQtdVolume(c.getDouble(25));
			p.setQtdLoteMultiploVenda(c.getDouble(26));
			p.setPermiteVendaDifLote(c.getInt(27) == 1);
			p.setPrecoPromocional(c.getInt(28) == 1);
			p.setDescIpiBc(c.getInt(29) == 1);
			p.setTxDescLote(c.getDouble(30));
			p.setIdProdVinc(c.getInt(31));
			p.setVolM3(c.getDouble(32));

			produtos.add(p);
		}
		c.close();
		sqlite.close();
		db.close();
		return produtos;
	}

	/**
	 * Same columns and mapping as `selectAll`, but only the first row is read. It returns null
	 * when no row matches.
	 */
	public Produto select(Context context, String where, String orderBy, Pauta pauta) throws Exception {
		Produto p = null;

		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase sqlite = db.getReadableDatabase();

		// Unlike `selectAll`, a null pauta here matches `pauta_produto` rows whose `id_pauta` is
		// NULL, so their prices can still override the product's.
		String idPauta = (pauta != null ? "= " + String.valueOf(pauta.getId()) : "is null");

		StringBuilder sql = new StringBuilder("");
		sql.append("select");
		sql.append(" A.id_produto,");
		sql.append(" A.id_empresa,");
		sql.append(" A.id_erp,");
		sql.append(" A.codigo,");
		sql.append(" A.referencia,");
		sql.append(" A.nome,");
		sql.append(" A.descr_det,");
		sql.append(" A.ativo,");
		sql.append(" A.cod_barra,");
		sql.append(" A.unidade,");
		sql.append(" A.tipo,");
		sql.append(" coalesce(B.valor1, A.valor1, 0),");
		sql.append(" coalesce(B.valor2, A.valor2, 0),");
		sql.append(" coalesce(B.valor3, A.valor3, 0),");
		sql.append(" date(A.dt_atual),");
		sql.append(" A.desc_max,");
		sql.append(" A.md5,");
		sql.append(" a.qtd_estoque,");
		sql.append(" a.grupo_st,");
		sql.append(" a.peso,");
		sql.append(" a.marca,");
		sql.append(" a.classe,");
		sql.append(" a.tx_comissao,");
		sql.append(" a.aliq_ipi,");
		sql.append(" a.cod_st,");
		sql.append(" a.qtd_volume,");
		sql.append(" lote_multiplo,");
		sql.append(" permite_dif_lote,");
		sql.append(" (coalesce(A.preco_promocional,0) OR coalesce(B.preco_promocional,0)),");
		sql.append(" desc_ipi_bc,");
		sql.append(" tx_desc_lote,");
		sql.append(" coalesce(id_prodvinc,0),");
		sql.append(" coalesce(a.vol_m3,0)");
		sql.append(" FROM produto A");
		sql.append(" LEFT OUTER JOIN pauta_produto B ON(B.id_produto_erp = A.id_erp AND B.id_pauta " + idPauta + ")");
		if (where != null)
			sql.append(" WHERE " + where);
		if (orderBy != null)
			sql.append(" ORDER BY " + orderBy);
		Cursor c = sqlite.rawQuery(sql.toString(), null);
		if (c.moveToNext()) {
			p = new Produto();
			p.setId(c.getInt(0));
			p.setIdErp(c.getInt(2));
			p.setCodigo(c.getString(3));
			p.setReferencia(c.getString(4));
			p.setNome(c.getString(5));
			p.setDescrDet(c.getString(6));
			p.setAtivo(c.getInt(7) == 1);
			p.setCodBarra(c.getString(8));
			p.setUnidade(c.getString(9));
			p.setTipo(c.getString(10));
			p.setValor1(c.getDouble(11));
			p.setValor2(c.getDouble(12));
			p.setValor3(c.getDouble(13));
			p.setDtAtual(Util.deformatDateDB(c.getString(14)));
			p.setDescMax(c.getDouble(15));
			p.setMd5(c.getString(16));
			p.setQtdEstoque(c.getDouble(17));
			p.setGrupoST(c.getString(18));
			p.setPeso(c.getDouble(19));
			p.setMarca(c.getString(20));
			p.setClasse(c.getString(21));
			p.setTxComissao(c.getDouble(22));
			p.setAliqIpi(c.getDouble(23));
			p.setCodSt(c.getInt(24));
			p.setQtdVolume(c.getDouble(25));
			p.setQtdLoteMultiploVenda(c.getDouble(26));
			p.setPermiteVendaDifLote(c.getInt(27) == 1);
			p.setPrecoPromocional(c.getInt(28) == 1);
			p.setDescIpiBc(c.getInt(29) == 1);
			p.setTxDescLote(c.getDouble(30));
			p.setIdProdVinc(c.getInt(31));
			p.setVolM3(c.getDouble(32));
		}
		c.close();
		sqlite.close();
		db.close();
		return p;
	}

	/**
	 * Does not close `sqlite`, because `salvar` goes on using the same connection inside its open
	 * transaction. Only rows of the current company are loaded.
	 */
	public SparseArray<String> selectIdMd5(SQLiteDatabase sqlite) throws Exception {
		SparseArray<String> md5 = new SparseArray<String>();
		StringBuilder sql = new StringBuilder("");
		sql.append("select id_erp, md5");
		sql.append(" from produto");
		sql.append(" where id_empresa = " + Global.getEmpresa().getId());
		Cursor c = sqlite.rawQuery(sql.toString(), null);
		while (c.moveToNext()) {
			md5.put(c.getInt(0), c.getString(1));
		}
		c.close();
		return md5;
	}

	/**
	 * Marca todos os produtos da empresa atual como inativos.
	 */
	public void inativaAll(Context context) throws Exception {
		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase sqlite = db.getWritableDatabase();
		sqlite.execSQL("UPDATE produto SET ativo = 0 WHERE id_empresa = " + Global.getEmpresa().getId());
		sqlite.close();
		db.close();
	}

	/**
	 * Returns 0 when no product has that `id_produto`.
	 */
	public double buscaPesoProduto(Context context, int idProduto) {
		double retorno = 0d;
		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase sqlite = db.getReadableDatabase();
		String sql = "select peso FROM produto WHERE id_produto = " + idProduto;
		Cursor cur = sqlite.rawQuery(sql, null);
		if (cur.moveToNext()) {
			retorno = cur.getDouble(0);
		}
		cur.close();
		db.close();
		return retorno;
	}

	public double buscaDescMaxProduto(Context context, int idProduto) {
		double descMax = 0d;
		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase sqlite = db.getReadableDatabase();
		// `coalesce` turns a NULL desc_max into 0, so 0 is returned both for "no limit stored" and
		// for "no such product".
		String sql = "select coalesce(desc_max,0) FROM produto WHERE id_produto = " + idProduto;
		Cursor cur = sqlite.rawQuery(sql, null);
		if (cur.moveToNext()) {
			descMax = cur.getDouble(0);
		}
		cur.close();
		db.close();
		return descMax;
	}

	/**
	 * Busca o produto ERP vinculado ao produto.
	 */
	public int buscaProdutoVinculado(SQLiteDatabase sqlite, int idProduto) {
		// Runs on the caller's connection and leaves it open. Returns 0 when the product is not
		// found.
		int retorno = 0;
		String sql = "select id_prodvinc FROM produto WHERE id_produto = " + idProduto;
		Cursor cur = sqlite.rawQuery(sql, null);
		if (cur.moveToNext()) {
			retorno = cur.getInt(0);
		}
		cur.close();
		return retorno;
	}

	/**
	 * Returns 1 when either the product or its entry in `idPauta` is flagged promotional, and 0
	 * otherwise. It also returns 0 if the product does not exist.
	 */
	public int buscaProdPromo(Context context, int idProduto, int idPauta) {
		int promo = 0;
		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase sqlite = db.getReadableDatabase();
		StringBuilder sql = new StringBuilder("");
		sql.append("select");
		sql.append(" (coalesce(A.preco_promocional,0) OR coalesce(B.preco_promocional,0))");
		sql.append(" FROM produto A");
		sql.append(" LEFT OUTER JOIN pauta_produto B ON(B.id_produto_erp = A.id_erp AND B.id_pauta = " + idPauta + ")");
		sql.append(" WHERE A.id_produto = " + idProduto);
		Cursor cur = sqlite.rawQuery(sql.toString(), null);
		if (cur.moveToNext()) {
			promo = cur.getInt(0);
		}
		cur.close();
		db.close();
		return promo;
	}

}
