/*
 * Reads product rows for the current company from PostgreSQL and maps them into Produto and
 * ProdutoMedidas objects. selectAll builds a single SQL string whose column list grows with the
 * caller's versao. It filters by company ids taken from Global.getEmpresa(), optionally by a
 * change date, and by the active price lists from PautaAtivaPGSQL. It then calls buscaPrecoPadrao
 * on the same connection to decide which of the three price columns each Produto keeps.
 * buscaProdutoMedidas reads the dimension columns of one product, and every query closes its
 * statement and result set in a finally block while the connection stays open.
 */
package br.com.zenronor.sarandroid.postgres;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.vo.Produto;
import br.com.zenronor.sarandroid.vo.ProdutoMedidas;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProdutoPGSQL {

	/**
	 * Connection supplied by the caller and used by every query of this instance, including the
	 * one-argument-free buscaPrecoPadrao().
	 */
	private Connection conn;

	public ProdutoPGSQL(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * Returns products with a non-null id_erp in ascending id_erp order. A null dthr applies no
	 * date filter. versao decides whether grupo_st (from 521) and the lot columns (from 568) are
	 * selected, and the mapping loop tests the same thresholds, so a column is only read when it
	 * was selected.
	 */
	public List<Produto> selectAll(Date dthr, int versao) throws Exception {		
		List<Produto> retorno = new ArrayList<Produto>();
		
		// Tax-situation rows are looked up under the head office id when getIdMatriz() is
		// positive, else under the company's own ERP id; for example matriz 0 and ERP 7 gives 7.
		int idEmpresaST   = Global.getEmpresa().getIdMatriz() > 0 ? Global.getEmpresa().getIdMatriz() : Global.getEmpresa().getIdERP();
		int idEmpresaProd = Global.getEmpresa().getIdEmpresaProd();
		int idEmpresaGrup = Global.getEmpresa().getIdEmpresaGrup();
		
		// dt_atual is the later of the product's own date and the subgroup's da, so a change on
		// the subgroup also makes its products pass the date filter below.
		StringBuilder sql = new StringBuilder("SELECT a.id_erp, a.codigo, a.referencia,\n" +
											  " a.descricao, a.descr_det, a.ativo=1 as ativo, a.cod_barra, a.unidade,\n" +
											  " a.tipo, a.vl_preco1, a.vl_preco2, a.vl_preco3,\n" +
											  " CASE WHEN A.dt_atual > C.da THEN A.dt_atual ELSE C.da END as dt_atual, c.desc_max,");
		
		if (versao >= 521) {
			sql.append("a.grupo_st,");
		}

		// The md5 column hashes the concatenated values sent to the device, with coalesce turning
		// nulls into fixed text or zero so a single null column does not make the whole
		// concatenation null. The unaliased expression is read back under PostgreSQL's default
		// column name md5, and a new field that should change the hash must be added inside this
		// expression.
		sql.append("\n md5(a.codigo || a.referencia || a.descricao || coalesce(a.descr_det,'')\n" +
				   " || a.ativo || coalesce(a.cod_barra,'') || a.unidade || a.tipo || a.vl_preco1\n" +
				   " || coalesce(a.vl_preco2,0) || coalesce(a.vl_preco3,0) || a.dt_atual || C.da ||" +
				   "c.desc_max || coalesce(d.nome,'') || a.classe_abc || a.taxa_comissao || coalesce(a.cod_st, 9999)");
		if (versao >= 521) {
			sql.append(" || a.grupo_st");
		}
		
		if (versao >= 568) {
			sql.append("|| coalesce(lote_mul_venda,0) || permitir_dif_lote");
		}
		
		// This fragment closes the md5( call, so the version-dependent pieces above must be
		// appended before it.
		sql.append("|| preco_promocional || e.desc_ipi_bc || a.tx_desc_lote || coalesce(a.id_prodvinc,0)" +
				   "|| coalesce(a.vol_m3,0)),peso_liquido as peso, coalesce(d.nome,'Sem Marca') as marca, a.classe_abc as classe, a.taxa_comissao, e.aliq_ipi, a.cod_st, a.qtd_volume");
		
		if (versao >= 568) {
			sql.append(", lote_mul_venda, permitir_dif_lote=1 as permitir_dif_lote");
		}
		
		sql.append(", coalesce(a.id_prodvinc,0) as id_prodvinc, preco_promocional, e.desc_ipi_bc, a.tx_desc_lote, coalesce(a.vol_m3,0) as vol_m3\n" +
				   "  FROM gestao.produto a");
		// Although these are outer joins, the WHERE tests b.int_sar=1 and c.int_sar=1 drop any
		// product with no matching group or subgroup.
		sql.append("\n  LEFT OUTER JOIN gestao.grupo B ON (b.codigo = a.cod_grupo AND b.id_empresa = " + idEmpresaGrup + ")");
		sql.append("\n  LEFT OUTER JOIN gestao.grupo C ON (c.codigo = a.cod_subgrupo AND c.id_empresa = " + idEmpresaGrup + ")");
		sql.append("\n  LEFT OUTER JOIN gestao.marca D ON (d.codigo = a.cod_marca AND d.id_empresa = " + idEmpresaGrup + ")");
		sql.append("\n  LEFT OUTER JOIN gestao.st    E ON (e.codigo = a.cod_st AND e.id_empresa = " + idEmpresaST + ")");
		sql.append("\n WHERE a.id_erp IS NOT NULL AND a.id_empresa=" + idEmpresaProd);
		sql.append("\n   AND b.int_sar=1 AND c.int_sar=1" +
				   "\n   AND (c.produto_variacao=0 OR a.id_prodvinc>0)");
		// With ativar_prod_pauta 0 only the listed tipo codes pass; with any other value, or no
		// config row (the subquery yields null and the CASE falls to ELSE), any non-null tipo
		// passes.
		sql.append("\n   AND (CASE WHEN (SELECT ativar_prod_pauta FROM gestao.sarcfg WHERE id_empresa = " + Global.getEmpresa().getIdERP() + ")=0 " +
				   "THEN a.tipo IN ('00','04','03') ELSE a.tipo IS NOT NULL END) ");		
	
		if(dthr != null){
			sql.append("\n AND CASE WHEN A.dt_atual > C.da THEN A.dt_atual ELSE C.da END >= '" + Util.formatDateDB(dthr) + "'");
		}
		
		// The price-list condition passes every product when ativar_prod_pauta is 0 or no config
		// row exists (COALESCE to TRUE). Otherwise only lista_pauta=1 products pass whose id_erp
		// matches an active pauta's pauxpro row, taking id_varprod when nonzero and id_prod
		// otherwise.
		String sCodPauta = new PautaAtivaPGSQL(this.conn).codigosParaSql();
		sql.append("\n AND (COALESCE((SELECT ativar_prod_pauta=0 FROM gestao.sarcfg");
		sql.append("\n       WHERE id_empresa = " + Global.getEmpresa().getIdERP() + "),TRUE)");
		sql.append("\n OR (lista_pauta = 1 AND id_erp IN(SELECT DISTINCT CASE WHEN m.id_varprod=0 OR m.id_varprod IS NULL THEN m.id_prod ELSE m.id_varprod END");
		sql.append("\n     FROM gestao.pauxpro M");
		sql.append("\n     LEFT OUTER JOIN gestao.pauta N ON (m.id_pauta=n.id_pauta)");
		sql.append("\n     WHERE n.ativo=1 AND n.codigo IN (" + sCodPauta + ")");
		sql.append("\n )))");
		sql.append("\n ORDER BY a.id_erp");
		Log.i("SQL PRODUTO", sql.toString());
		// Read once before the loop so a single config value decides the price rule for all rows.
		int intPreco = buscaPrecoPadrao();
		
		PreparedStatement stmt = this.conn.prepareStatement(sql.toString());
		ResultSet rs = null;
		try {
		rs = stmt.executeQuery();
		while (rs.next()) {
			Produto produto = new Produto();
			produto.setId(0);
			produto.setIdErp(rs.getInt("id_erp"));
			produto.setCodigo(Util.corrigeString(rs.getString("codigo")));
			produto.setReferencia(Util.corrigeString(rs.getString("referencia")));
			produto.setNome(Util.corrigeString(rs.getString("descricao")));
			produto.setDescrDet(Util.corrigeString(rs.getString("descr_det")));
			produto.setAtivo(rs.getBoolean("ativo"));
			produto.setCodBarra(Util.corrigeString(rs.getString("cod_barra")));
			produto.setUnidade(Util.corrigeString(rs.getString("unidade")));
			produto.setTipo(Util.corrigeString(rs.getString("tipo")));
			// preco_padrao 1, 2 or 3 keeps only that price and zeroes the other two; any other
			// value, including 0 when no config row exists, keeps all three. For example 2 gives
			// valor1 0, valor2 vl_preco2, valor3 0.
			if(intPreco == 1){
				produto.setValor1(rs.getDouble("vl_preco1"));
				produto.setValor2(0);
				produto.setValor3(0);
			}else if(intPreco == 2){
				produto.setValor1(0);
				produto.setValor2(rs.getDouble("vl_preco2"));
				produto.setValor3(0);
			}else if(intPreco == 3){
				produto.setValor1(0);
				produto.setValor2(0);
				produto.setValor3(rs.getDouble("vl_preco3"));
			}else{
				produto.setValor1(rs.getDouble("vl_preco1"));
				produto.setValor2(rs.getDouble("vl_preco2"));
				produto.setValor3(rs.getDouble("vl_preco3"));
			}
			produto.setDtAtual(rs.getDate("dt_atual"));
			produto.setDescMax(rs.getDouble("desc_max"));
			if (versao >= 521) {
				produto.setGrupoST(rs.getString("grupo_st"));
			}
			
			produto.setMd5(rs.getString("md5"));
			produto.setPeso(rs.getDouble("peso"));
			// marca cannot be SQL NULL here because the query coalesces it to 'Sem Marca'; single
			// quotes are stripped from the name.
			produto.setMarca(rs.getString("marca").replace("'", ""));
			produto.setClasse(rs.getString("classe"));
			produto.setTxComissao(rs.getDouble("taxa_comissao"));
			produto.setAliqIpi(rs.getDouble("aliq_ipi"));
			produto.setCodSt(rs.getInt("cod_st"));
			produto.setQtdVolume(rs.getInt("qtd_volume"));
			
			if (versao >= 568) {
				produto.setQtdLoteMultiploVenda(rs.getDouble("lote_mul_venda"));
				produto.setPermiteVendaDifLote(rs.getBoolean("permitir_dif_lote"));
			}
			
			produto.setPrecoPromocional(rs.getBoolean("preco_promocional"));
			produto.setDescIpiBc(rs.getBoolean("desc_ipi_bc"));
			produto.setTxDescLote(rs.getDouble("tx_desc_lote"));
			produto.setIdProdVinc(rs.getInt("id_prodvinc"));
			produto.setVolM3(rs.getDouble("vol_m3"));
			
			retorno.add(produto);
		}
		} finally {
			ConnectionManager.closeAll(stmt, rs);
		}
		
        return retorno;
	}
	
	public int buscaPrecoPadrao() throws SQLException, WarningException{
		return buscaPrecoPadrao(conn);
	}
	
	/**
	 * Returns preco_padrao of the gestao.sarcfg row for the ERP company, or 0 when no row exists;
	 * a row with a SQL NULL column also yields 0 through getInt.
	 */
	public int buscaPrecoPadrao(Connection conn) throws SQLException, WarningException{
		
		int preco = 0;
		int idEmpresa  = Global.getEmpresa().getIdERP();
		PreparedStatement stmt = conn.prepareStatement("SELECT preco_padrao FROM gestao.sarcfg WHERE id_empresa = " + idEmpresa);
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				preco = rs.getInt("preco_padrao");
			}
		} finally {
			ConnectionManager.closeAll(stmt, rs);
		}
		return preco;
		
	}

    /**
     * Returns null when no row matches id_erp in the product company, including a null id_erp,
     * which turns into the text null and matches nothing. Otherwise it returns the first row's
     * dimensions, with SQL NULLs read as 0.
     */
    public ProdutoMedidas buscaProdutoMedidas(Integer id_erp) throws Exception {

        String sWhere  =  " WHERE id_erp = " + id_erp;
        String sWhere2 =  "   AND id_empresa = " + Global.getEmpresa().getIdEmpresaProd();

        StringBuilder sqlProdMedidas = new StringBuilder("SELECT largura,altura,id_acabamento,id_vidro,id_vista,l1,l2,l3,l4,h1,h2,h3,h4")
                .append("  FROM gestao.produto")
                .append(sWhere)
                .append(sWhere2);

        PreparedStatement stmtProdMedidas = this.conn.prepareStatement(sqlProdMedidas.toString());
        ResultSet rsProdMedidas = null;
        ProdutoMedidas medidas = null;

        try {
        rsProdMedidas = stmtProdMedidas.executeQuery();
        if(rsProdMedidas.next()){

            medidas = new ProdutoMedidas();
            medidas.setLargura(rsProdMedidas.getInt("largura"));
            medidas.setAltura((rsProdMedidas.getInt("altura")));
            medidas.setIdAcabamento(rsProdMedidas.getInt("id_acabamento"));
            medidas.setIdVidro(rsProdMedidas.getInt("id_vidro"));
            medidas.setIdVista(rsProdMedidas.getInt("id_vista"));
            medidas.setL1(rsProdMedidas.getInt("l1"));
            medidas.setL2(rsProdMedidas.getInt("l2"));
            medidas.setL3(rsProdMedidas.getInt("l3"));
            medidas.setL4(rsProdMedidas.getInt("l4"));
            medidas.setH1(rsProdMedidas.getInt("h1"));
            medidas.setH2(rsProdMedidas.getInt("h2"));
            medidas.setH3(rsProdMedidas.getInt("h3"));
            medidas.setH4(rsProdMedidas.getInt("h4"));

        }

        } finally {
            ConnectionManager.closeAll(stmtProdMedidas, rsProdMedidas);
        }

        return medidas;
    }
	
}
