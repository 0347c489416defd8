/*
 * Fetches the discount and promotion rules that apply to the current company and its
 * representative from gestao.descpromo and turns each row into a DescPromo. Rules with no
 * salesperson or with the representative's ERP id are included. A non-null dtAtual limits the load
 * to rules updated since that date. The md5 column lets the caller compare rows with the copies
 * stored locally.
 */
package br.com.zenronor.sarandroid.postgres;

import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.vo.DescPromo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DescPromoPGSQL{
	private Connection conn;

	public DescPromoPGSQL(Connection conn){
		this.conn = conn;
	}

	public List<DescPromo> selectAll(Date dtAtual) throws Exception{
		List<DescPromo> result = new ArrayList<>();

		StringBuilder sql = new StringBuilder();
		// Null dates are replaced by 1900-01-01 so getDate never yields null. The product is LEFT
		// JOINed, so a rule without a product still returns and gets product id 0.
		sql.append("SELECT a.id_descpromo, a.codigo, a.descricao, coalesce(a.dt1,'1900-01-01'::date), coalesce(a.dt2,'1900-01-01'::date), coalesce(p.id_erp,0), a.id_cliente, a.grupo_rede, a.id_subgrupo, a.tx_desconto, a.aplic_desc_promocao, coalesce(a.vl_min_pedido,0), a.qtd_minima, coalesce(a.dt_atual,'1900-01-01'::date), md5(a.descricao || a.tx_desconto || a.dt1 || a.dt2     || coalesce(p.id_erp,0) || coalesce(a.id_cliente,0) || coalesce(a.grupo_rede,'')     || coalesce(a.id_subgrupo,0) || a.aplic_desc_promocao || coalesce(a.vl_min_pedido,0) || a.qtd_minima)");
		sql.append(" FROM gestao.descpromo a LEFT OUTER JOIN gestao.produto p ON (p.id_produto = a.id_produto)");
		sql.append(" WHERE a.id_empresa = " + Global.getEmpresa().getIdERP());
		// A NULL vendor becomes 0, so rules meant for every vendor match alongside those for this
		// representative; e.g. representative 12 gives IN (0, 12).
		sql.append(" AND coalesce(a.id_vendedor,0) IN (0, " + Global.getEmpresa().getRepresentante().getIdErp() + ")");
		// Without dtAtual every matching rule is returned (full load); with it, only rules whose
		// dt_atual is on or after that date.
		if (dtAtual != null)
			sql.append(" AND a.dt_atual >= '" + Util.formatDateDB(dtAtual) + "'");

		Log.i("SQL DESCPROMO", sql.toString());

		PreparedStatement ps = this.conn.prepareStatement(sql.toString());
		ResultSet rs = ps.executeQuery();
		while(rs.next()){
			DescPromo descpromo = new DescPromo();

			descpromo.setId(0);
			descpromo.setIdErp(rs.getInt(1));
			descpromo.setCodigo(rs.getInt(2));
			descpromo.setDescricao(Util.corrigeString(rs.getString(3)));
			descpromo.setDt1(rs.getDate(4));
			descpromo.setDt2(rs.getDate(5));

			descpromo.setIdProduto(rs.getInt(6));
			// id_cliente and id_subgrupo are not coalesced, but getInt turns NULL into 0 anyway.
			descpromo.setIdCliente(rs.getInt(7));
			descpromo.setGrupoRede(Util.corrigeString(rs.getString(8)));
			descpromo.setIdSubgrupo(rs.getInt(9));

			descpromo.setTxDesconto(rs.getDouble(10));
			descpromo.setAplicDescPromocao(rs.getInt(11));
			descpromo.setVlMinPedido(rs.getDouble(12));
			descpromo.setQtdMinima(rs.getDouble(13));

			descpromo.setDtAtual(rs.getDate(14));

			descpromo.setMd5(Util.corrigeString(rs.getString(15)));

			result.add(descpromo);
		}
		rs.close();
		ps.close();

		return result;
	}
}
