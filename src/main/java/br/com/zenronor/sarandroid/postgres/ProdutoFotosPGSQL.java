/*
 * Reads the image MD5 entries of active products for the current company and returns them as Fotos
 * objects, keyed by the product's ERP id and the image order.
 */
package br.com.zenronor.sarandroid.postgres;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.vo.Fotos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe da abstração do SQL de fotos de produtos oriundas do PostgreSQL
 *
 */
public class ProdutoFotosPGSQL{

	/**
	 * Left null by the no-arg constructor, so a connection must be supplied before selectAll runs.
	 */
	Connection conn;	
	public ProdutoFotosPGSQL(){}
	
	public ProdutoFotosPGSQL(Connection connection){
		this.conn = connection;
	}

	public List<Fotos> selectAll() throws SQLException, WarningException,
			Exception {

		int idEmpresa = Global.getEmpresa().getIdERP();
		String sql = "SELECT  b.id_erp, a.ordem, a.md5 "
				+ " FROM gestao.prodimagensmd5 AS a "
				+ " JOIN gestao.produto AS b ON (a.id_produto = b.id_produto)"
				+ " WHERE a.id_empresa = " + idEmpresa + "  AND b.ativo = 1";
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		List<Fotos> list = null;
		try {
			rs = stmt.executeQuery();

			while (rs.next()) {
				// The list is created only on the first row, so selectAll returns null rather than
				// an empty list when nothing matches.
				if (list == null) {
					list = new ArrayList<Fotos>();
				}
				Fotos obj = new Fotos();
				obj.setIdProduto(rs.getInt("id_erp"));
				obj.setOrdem(rs.getInt("ordem"));
				obj.setMd5(rs.getString("md5"));
				list.add(obj);
			}
		} finally {
			// Runs whether or not the query fails; rs may still be null here if executeQuery
			// threw.
			ConnectionManager.closeAll(stmt, rs);
		}

		return list;
	}

}
