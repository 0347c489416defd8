/*
 * Loads the active payment methods flagged for SAR integration for the company's parent (matrix)
 * id into FormaPagamento objects. selectAll first asks for the surcharge column acresc; if that
 * query raises an SQLException it runs again without it and sets the surcharge to 0. A non-null
 * dtAtual limits the load to rows changed since that date.
 */
package br.com.zenronor.sarandroid.postgres;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.FormaPagamento;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormaPagamentoPGSQL{
	private Connection conn;

	public FormaPagamentoPGSQL(Connection conn){
		this.conn = conn;
	}

	public List<FormaPagamento> selectAll(Date dtAtual) throws Exception{
		// Tenta consultar com a coluna acresc.
		// Se a consulta falhar, refaz sem o campo e usa txAcrescimo=0.0.
		try {
			// Any SQLException triggers the retry, not only a missing column; an error in the
			// second attempt propagates to the caller.
			return executaSelectAll(dtAtual, true);
		} catch (SQLException e) {
			Log.w("FormaPagamentoPGSQL",
				"Coluna acresc ausente no servidor, usando 0.0: " + e.getMessage());
			return executaSelectAll(dtAtual, false);
		}
	}

	private List<FormaPagamento> executaSelectAll(Date dtAtual, boolean comAcrescimo) throws Exception{
		List<FormaPagamento> result = new ArrayList<>();

		StringBuilder sql = new StringBuilder();
		// vl_ped_minimo is coalesced to 0.00 in the output, but not inside the md5 input, where a
		// NULL makes the whole hash NULL.
		sql.append("SELECT id_formapag, codigo, descr, ativa, numparc, desco, md5(descr || ativa || numparc || desco || vl_ped_minimo || libera_credito), coalesce(vl_ped_minimo,0.00) as vl_ped_minimo, coalesce(libera_credito) as libera_credito");
		if (comAcrescimo)
			sql.append(", coalesce(acresc, 0.0) as acresc");
		sql.append(" FROM gestao.formapag");
		sql.append(" WHERE id_empresa=" + Global.getEmpresa().getIdMatriz());
		sql.append("   AND ativa = 1 AND integrar_sar=1");
		if (dtAtual != null)
			sql.append(" AND dt_atual >='" + Util.formatDateDB(dtAtual) + "'");

		Log.i("SQL FORMA DE PAGAMENTO", sql.toString());

		PreparedStatement ps = this.conn.prepareStatement(sql.toString());
		ResultSet rs;
		try {
			// The statement is closed before rethrowing so the failed first attempt does not leave
			// it open when selectAll retries.
			rs = ps.executeQuery();
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
		while (rs.next()){
			FormaPagamento fp = new FormaPagamento();

			fp.setId(0);
			fp.setIdErp(rs.getInt(1));
			fp.setCodigo(rs.getInt(2));
			fp.setDescricao(rs.getString(3));
			fp.setAtivo(rs.getInt(4) == 1);
			fp.setParcelas(rs.getInt(5));
			fp.setDescontoPerc(rs.getInt(6));
			fp.setMd5(Util.corrigeString(rs.getString(7)));
			fp.setVlPedMin(rs.getDouble(8));
			// libera_credito equal to 1 means true; NULL is read by getInt as 0, giving false.
			fp.setLiberaCredito(rs.getInt(9) == 1 ? true : false);
			// Column 10 exists only in the query with acresc, so this read has to follow the same
			// flag.
			if (comAcrescimo)
				fp.setTxAcrescimo(rs.getDouble(10));
			else
				fp.setTxAcrescimo(0.0);

			result.add(fp);
		}
		rs.close();
		ps.close();

		return result;
	}
}
