/*
 * Reads tax rows and flags from PostgreSQL through a JDBC Connection that the caller supplies, and
 * maps them to StIcms value objects or simple answers. selectAll runs one query that joins
 * gestao.sticms with gestao.st, limits it to the company's codes that appear in gestao.produto,
 * can add a date filter, and returns an md5 built from the row columns. isStExclusiva and
 * findSTExclusivoByTES first call schemaTes to find which schema holds a table named tes. Every
 * query reads company ids from Global.getEmpresa(), so a current company must be set before any
 * call.
 */
package br.com.zenronor.sarandroid.postgres;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.StIcms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StIcmsPGSQL {

	/**
	 * Supplied by the caller and never closed here; each method closes only its own statement and
	 * result set through ConnectionManager.closeAll.
	 */
	Connection conn;

	public StIcmsPGSQL(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Returns null, not an empty list, when no row matches, because the list is only created on
	 * the first row; a null dtAtual leaves out the date filter.
	 */
	public List<StIcms> selectAll(Date dtAtual) throws Exception {
		StringBuilder sql = new StringBuilder();
		
		// obtem o id da empresa caso seja SIG
		int id_empresa = Global.sistema.equals("sig") ? (Global.getEmpresa().getIdERP() > 9000 ? Global.getEmpresa().getIdERP() - 9000 : Global.getEmpresa().getIdERP()) : Global.getEmpresa().getIdMatriz();
		
		// In PostgreSQL a null operand makes the whole || chain null, so st_especifica and
		// modal_bc_icmsst are coalesced to '99' before they are hashed into the md5 column.
		sql.append("SELECT a.id_sticms, b.codigo, uf, st_especifica, perc_bc_icms, aliq_icms, modal_bc_icmsst, "
				+ "      aliq_icmsst,somar_icmsst_nf, perc_marg_vl_icmsst, contribuinte_icms, "
				+ "      md5(a.id_sticms::text || b.codigo::text "
				+ "                       || uf::text "
				+ "          || coalesce(st_especifica::text, '99')  "
				+ "|| perc_bc_icms::text || "
				+ "          aliq_icms::text   || "
				+ "coalesce(modal_bc_icmsst::text, '99') || "
				+ "aliq_icmsst ::text ||"
				+ "somar_icmsst_nf::text "
				+ "                || perc_marg_vl_icmsst::text || "
				+ "contribuinte_icms) as md5 "
				+ " FROM gestao.sticms A "
				+ " LEFT OUTER JOIN gestao.st B ON (a.id_st=b.id_st)"
				+ " WHERE b.id_empresa = " + Global.getEmpresa().getIdMatriz() + " ");
	
	// This subquery uses id_empresa, not the matrix id. When sistema is "sig", an idERP of 9003
	// gives 3 and an idERP of 15 stays 15; other systems use idMatriz.
	sql.append("  AND b.codigo IN (SELECT DISTINCT cod_st FROM gestao.produto WHERE id_empresa= "+ id_empresa +")");

	if (dtAtual != null) {
			sql.append("AND dt_atual >= '" + Util.formatDateDB(dtAtual) + "'");
		}

		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		ResultSet result = null;
		List<StIcms> lista = null;
		try {
		result = stmt.executeQuery();
		Log.d("SQL ST ICMST", sql.toString());
		while (result.next()) {
			if (lista == null) {
				lista = new ArrayList<StIcms>();
			}

			StIcms stIcm = new StIcms();
			// The local id starts at 0 and the ERP id is kept apart; both company ids come from
			// Global, not from the row.
			stIcm.setIdStIcms(0);
			stIcm.setIdStIcmsERP(result.getInt("id_sticms"));
			stIcm.setIdEmpresa(Global.getEmpresa().getId());
			stIcm.setIdEmpresaERP(Global.getEmpresa().getIdERP());
			stIcm.setCodigoST(result.getInt("codigo"));
			stIcm.setUf(result.getString("uf"));
			stIcm.setStEspecifica(result.getString("st_especifica"));
			stIcm.setPercBCIcms(result.getDouble("perc_bc_icms"));
			stIcm.setAliqIcms(result.getDouble("aliq_icms"));
			stIcm.setModalBCIcmsST(result.getString("modal_bc_icmsst"));
			stIcm.setAliqIcmsST(result.getDouble("aliq_icmsst"));
			// Only 1 maps to true; any other value, including SQL null (getInt returns 0), maps to
			// false.
			stIcm.setSomarIcmsSTNf(result.getInt("somar_icmsst_nf") == 1 ? true : false);
			stIcm.setPercMargValorIcmsST(result.getDouble("perc_marg_vl_icmsst"));
			stIcm.setContribuinteIcms(result.getInt("contribuinte_icms"));
			stIcm.setMd5(result.getString("md5"));

			lista.add(stIcm);

		}

		} finally {
			// Runs even when executeQuery or the mapping throws, in which case result can still be
			// null.
			ConnectionManager.closeAll(stmt, result);
		}

		return lista;
	}
	
	/**
	 * True only when the first matching row has usar_st_exclusiva = 1; a null column is coalesced
	 * to 0, and no row at all also yields false.
	 */
	public boolean isStExclusiva(Integer idTes) throws Exception {
		
		// BUSCA SCHEMA DO SISTEMA
		String schemaTes = schemaTes();
				
		String sql = "SELECT coalesce(usar_st_exclusiva,0) as usar_st_exclusiva";
		
		// The schema "gestao" is kept, and any other schema name found for tes is replaced by
		// "siscon".
		sql += "  FROM " + (!schemaTes.equals("gestao") ? "siscon" : schemaTes) + ".tes";
		sql += " INNER JOIN sig.corrent ON (corrent.cod_tes = tes.codigo AND tes.id_empresa = " + Global.getEmpresa().getIdMatriz() + ")";
		sql += " WHERE tes.id_tes = " + idTes;
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet result = stmt.executeQuery();
		if (result.next()) {
			if(result.getInt("usar_st_exclusiva") == 1){
				ConnectionManager.closeAll(stmt, result);
				return true;				
			}else{
				ConnectionManager.closeAll(stmt, result);
				return false;
			}
		}
		
		ConnectionManager.closeAll(stmt, result);
		return false;
	}
	
	/**
	 * Returns null when no stxtes row matches both the TES id and the ST id. Otherwise it returns
	 * the id_st of the st whose codigo equals cod_st_exclusivo, and 0 when no such st exists,
	 * since getInt maps the null subquery result to 0.
	 */
	public Integer findSTExclusivoByTES(Integer idTes, Integer idSt) throws Exception {
			
		// BUSCA SCHEMA DO SISTEMA
		String schemaTes = schemaTes();
		String sql = "SELECT (";
		sql += "SELECT coalesce(id_st,0) FROM gestao.st WHERE codigo=a.cod_st_exclusivo AND id_empresa=";
		sql += Global.getEmpresa().getIdMatriz() +") AS cod_st_exclusivo";
		sql += "  FROM gestao.stxtes A";
		sql += " LEFT OUTER JOIN " + (!schemaTes.equals("gestao") ? "siscon" : schemaTes) + ".tes B ON (b.codigo=a.cod_tes AND b.id_empresa=" + Global.getEmpresa().getIdMatriz() + ")";
		sql += " LEFT OUTER JOIN gestao.st  C ON (c.codigo=a.cod_st  AND c.id_empresa=" + Global.getEmpresa().getIdMatriz() + ")";
		sql += " WHERE b.id_tes = " + idTes;
		sql += "  AND c.id_st = " + idSt;
				
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet result = stmt.executeQuery();
		Integer codStExclusivo = null;
		if (result.next()) {
			codStExclusivo = result.getInt("cod_st_exclusivo");
		}
		
		ConnectionManager.closeAll(stmt, result);
		return codStExclusivo;
	}
	
	/**
	 * Takes the schema of the first row that information_schema returns for any table named tes,
	 * or null when there is none; the query has no ORDER BY, so the pick is not fixed when several
	 * schemas hold tes.
	 */
	private String schemaTes() throws Exception {
		
		PreparedStatement stmt = conn.prepareStatement("SELECT table_schema FROM information_schema.tables WHERE table_name='tes'");
		
		ResultSet result = stmt.executeQuery();
		
		String schemaTes = null;
		
		if (result.next()) {
			schemaTes = result.getString("table_schema");
		}
		
		ConnectionManager.closeAll(stmt, result);
		return schemaTes;
		
	}

}
