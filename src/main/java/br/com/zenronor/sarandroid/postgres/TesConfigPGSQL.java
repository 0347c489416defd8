/*
 * Fills a TesConfig with the TES ids set up for the current company, or looks up the TES of one
 * client, through PostgreSQL queries on a connection the caller owns. select reads every active
 * tes row that has a tipo_sar, selectSig reads one row of gestao.sarcfg, and findTesByCliente
 * joins tes with sig.corrent. select and findTesByCliente choose the tes schema through schemaTes,
 * which queries information_schema.
 */
package br.com.zenronor.sarandroid.postgres;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.vo.TesConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TesConfigPGSQL {

	private Connection conn;

	/**
	 * Leaves conn null, so the query methods need the constructor that takes a Connection.
	 */
	public TesConfigPGSQL() {
	}

	public TesConfigPGSQL(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Rows with tipo_sar 1 fill tes or tesCF and rows with tipo_sar 2 fill tesBon or tesBonCF,
	 * chosen by tes_valida_cons_final; other types are skipped. When several rows land on the same
	 * slot, the last one read wins. For example, a row with id 7, flag 1 and type 2 calls
	 * setTesBonCF(7).
	 */
	public TesConfig select() throws Exception {
		TesConfig obj = new TesConfig();
		
		// BUSCA SCHEMA DO SISTEMA
		String schemaTes = schemaTes();
		
		String sql = "SELECT id_tes, tes_valida_cons_final, tipo_sar";
		// Unlike the other lookups, the fallback schema here is "gerente".
		sql += " FROM " + (!schemaTes.equals("gestao") ? "gerente" : schemaTes)  + ".tes";
		sql += " WHERE id_empresa =" + Global.getEmpresa().getIdMatriz() + " AND ativo = 1";
		sql += " AND tipo_sar IS NOT NULL";

		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet result = stmt.executeQuery();

		while (result.next()) {
			int idTes = result.getInt(1);
			int tesValidaConsFinal = result.getInt(2);
			int tipoTes = result.getInt(3);
			if(tipoTes == 1){
				if(tesValidaConsFinal == 1)
					obj.setTesCF(idTes);
				else
					obj.setTes(idTes);
			} else if(tipoTes == 2){
				if(tesValidaConsFinal == 1)
					obj.setTesBonCF(idTes);
				else
					obj.setTesBon(idTes);
			}
		}
		
		ConnectionManager.closeAll(stmt, result);
		return obj;
	}
	
	/**
	 * Filters by idERP rather than idMatriz; when no row exists the TesConfig keeps its defaults,
	 * and null columns become 0 through getInt.
	 */
	public TesConfig selectSig() throws Exception {
		TesConfig obj = new TesConfig();
		String sql = "SELECT id_tes_dentro, id_tes_dentro_cf, ";
		sql += "id_tes_fora, id_tes_fora_cf ";
		sql += " FROM " + "gestao.sarcfg";
		sql += " WHERE id_empresa = " + Global.getEmpresa().getIdERP();

		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet result = stmt.executeQuery();

		if (result.next()) {
			obj.setTes(result.getInt("id_tes_dentro"));
			obj.setTesCF(result.getInt("id_tes_dentro_cf"));
			obj.setTesFora(result.getInt("id_tes_fora"));
			obj.setTesForaCF(result.getInt("id_tes_fora_cf"));
		}
		
		ConnectionManager.closeAll(stmt, result);
		return obj;
	}
	
	/**
	 * Returns null when the client has no row; this method never throws from the schema lookup.
	 */
	public Integer findTesByCliente(Integer idCliente) throws SQLException, WarningException {
		// busca a tes por cliente
		// BUSCA SCHEMA DO SISTEMA
		String schemaTes = "siscon";
		
		try {
			// A failed schema lookup is ignored and the default "siscon" is kept.
			schemaTes = schemaTes();
		} catch (Exception e1) {}
		
		// "gestao" stays; "gerente", any other name, or a null result from schemaTes all become
		// "siscon".
		schemaTes = ("gestao".equals(schemaTes) ? schemaTes : "siscon");
		
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT id_tes");
		sql.append("  FROM " + schemaTes + ".tes");
		sql.append("  LEFT OUTER JOIN sig.corrent ON (tes.codigo = corrent.cod_tes AND tes.id_empresa = " + Global.getEmpresa().getIdMatriz() + ")");
		sql.append(" WHERE corrent.id_corrent = " + idCliente);

		Log.d("SQL FIND TES BY CLIENTE = ", sql.toString());
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		ResultSet result = stmt.executeQuery();
		
		Integer idTes= null;
		if (result.next()) {
			idTes = result.getInt("id_tes");
		}
		
		ConnectionManager.closeAll(stmt, result);

		return idTes;
	}
	
	/**
	 * Gives the schema of the first information_schema row for a table named tes, or null when
	 * there is none.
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
