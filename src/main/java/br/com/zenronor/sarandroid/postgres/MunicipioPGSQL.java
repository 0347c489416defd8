/*
 * Loads municipalities from gestao.municipio into Municipio objects. The whole table is loaded
 * when dtAtual is null; otherwise only municipalities used by clients updated since that date. The
 * client table is gerente.clientes or sig.corrent, chosen by Global.sistema.
 */
package br.com.zenronor.sarandroid.postgres;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.Municipio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MunicipioPGSQL{
	private Connection conn;

	public MunicipioPGSQL(Connection conn){
		this.conn = conn;
	}

	public List<Municipio> selectAll(Date dtAtual) throws Exception{
		List<Municipio> result = new ArrayList<>();

		StringBuilder sql = new StringBuilder();
		// codigo_ibge is coalesced so a city without an IBGE code still gets a non-null hash.
		sql.append("SELECT id_municipio, nome, estado, codigo_ibge,  md5(nome || estado || coalesce(codigo_ibge,0)) FROM gestao.municipio");
		if (dtAtual != null){
			sql.append(" WHERE id_municipio IN(SELECT id_municipio FROM " + (Global.sistema.equals("gerente") ? "gerente.clientes" : "sig.corrent"));
			sql.append("  WHERE dt_atual >= '" + Util.formatDateDB(dtAtual) + "')");
		}

		Log.i("SQL", sql.toString());

		PreparedStatement ps = this.conn.prepareStatement(sql.toString());
		ResultSet rs = null;
		try{
		rs = ps.executeQuery();
		while (rs.next()){
			Municipio municipio = new Municipio();

			municipio.setId(0);
			municipio.setIdErp(rs.getInt(1));
			municipio.setNome(Util.corrigeString(rs.getString(2)));
			municipio.setUf(Util.corrigeString(rs.getString(3)));
			// The country is not read from the server and is always set to an empty string.
			municipio.setPais("");
			municipio.setCodigoIBGE(rs.getInt(4));
			municipio.setMd5(Util.corrigeString(rs.getString(5)));
			result.add(municipio);
		}
		}finally{
			// closeAll receives rs even when executeQuery failed and rs is still null.
			ConnectionManager.closeAll(ps, rs);
		}

		return result;
	}
}
