/*
 * Reads company-level settings from the ERP database into the shared Global company object and
 * answers small queries about the server. select must run after the global company has its ERP id,
 * because the query filters on it. select also stops communication with a WarningException when
 * the configured time limit has passed. test checks that gestao.empresa can be read, buscaSequence
 * returns the sequence counters of the ERP schema and of gestao, and verificaSistema reports which
 * ERP schema is installed.
 */
package br.com.zenronor.sarandroid.postgres;

import android.content.Context;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EmpresaPGSQL{
	private Connection conn;

	public EmpresaPGSQL(Connection conn){
		this.conn = conn;
	}

	public void select() throws Exception{
		// The subqueries derive the following: sistema, the schema (gerente or sig) that holds a
		// pedidos table; hora_bloq, the configured "Hora Limite" only when the current time is
		// past it, else 00:00; and the company whose product and group tables this one shares
		// through tabcomp, falling back to itself.
		String sql = "SELECT A.nome, A.razao_social, A.cnpj, A.id_empresa, A.id_matriz, B.origem_descmax, A.estado, a.id_portador_padrao," +
					 " (SELECT coalesce(schemaname,'gerente') FROM pg_tables WHERE tablename = 'pedidos' AND schemaname IN ('gerente','sig')) as sistema," +
					 " (SELECT coalesce((select valor::time FROM gestao.sarconfig WHERE id_empresa=a.id_empresa and nome='Hora Limite' and current_time::time > valor::time),'00:00')) as hora_bloq," +
					 " (SELECT coalesce(b1.id_empresa_tabcomp,a1.id_empresa) FROM gestao.empresa A1 LEFT OUTER JOIN gestao.tabcomp B1 ON (b1.id_empresa=a1.id_empresa AND b1.nome_tabcomp='produtos') WHERE a1.id_empresa=a.id_empresa) as id_empresa_prod," +
					 " (SELECT coalesce(b1.id_empresa_tabcomp,a1.id_empresa) FROM gestao.empresa A1 LEFT OUTER JOIN gestao.tabcomp B1 ON (b1.id_empresa=a1.id_empresa AND b1.nome_tabcomp='grupos') WHERE a1.id_empresa=a.id_empresa) as id_empresa_grup " +
					 " FROM gestao.empresa A " +
					 " LEFT OUTER JOIN gestao.sarcfg B on B.id_empresa = A.id_empresa" +
					 " WHERE A.id_empresa = " + Global.getEmpresa().getIdERP();

		PreparedStatement ps = this.conn.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		try{
		// Only the first row is used; no row means the configured company id does not exist on the
		// server.
		if (rs.next()){
			Global.getEmpresa().setNome(Util.corrigeString(rs.getString("nome")));
			Global.getEmpresa().setRazao(Util.corrigeString(rs.getString("razao_social")));
			Global.getEmpresa().setCnpj(Util.corrigeString(rs.getString("cnpj")));
			Global.getEmpresa().setIdERP(rs.getInt("id_empresa"));
			Global.getEmpresa().setIdMatriz(rs.getInt("id_matriz"));
			Global.getEmpresa().setOrigemDescMax(rs.getString("origem_descmax"));
			Global.getEmpresa().setUf(rs.getString("estado"));
			Global.getEmpresa().setIdPortadorPadrao(rs.getInt("id_portador_padrao"));
			Global.getEmpresa().setSistema(rs.getString("sistema"));

			String horaBloq = rs.getString("hora_bloq");
			// The time value comes back as text in HH:MM:SS form, so 00:00:00 means no limit was
			// exceeded. The throw comes after name, CNPJ and sistema are set but before
			// idEmpresaProd and idEmpresaGrup, which keep their previous values.
			if (!horaBloq.equals("00:00:00"))
				throw new WarningException("Hora Limite para Comunicação Excedida (" + horaBloq + ").");

			Global.getEmpresa().setIdEmpresaProd(rs.getInt("id_empresa_prod"));
			Global.getEmpresa().setIdEmpresaGrup(rs.getInt("id_empresa_grup"));
		}else
			throw new WarningException("Empresa não encontrada na base de dados.\nVerifique as configurações do SAR");
		}finally{
			rs.close();
			ps.close();
		}
	}

	/**
	 * True when gestao.empresa has at least one row; a missing table or lack of permission
	 * surfaces as an exception.
	 */
	public boolean test() throws Exception{
		String sql = "SELECT true FROM gestao.empresa;";
		PreparedStatement ps = this.conn.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		boolean result = rs.next();
		rs.close();
		ps.close();

		return result;
	}

	/**
	 * result[0] gets the ERP schema counter (codigo 1) and result[1] gets the gestao counter
	 * (codigo 2), thanks to ORDER BY codigo; each cfg table is expected to hold one row, and
	 * missing rows leave 0.
	 */
	public int[] buscaSequence(Context context)throws Exception{
		int[] result = new int[2];

		StringBuilder sql = new StringBuilder();
		if (Global.sistema.equals("gerente"))
			sql.append("SELECT seqatual, 'Gerente' as schema, 1 as codigo FROM gerente.cfg");
		else
			sql.append("SELECT seqatual, 'Sig' as schema, 1 as codigo FROM sig.cfg");

		sql.append(" UNION SELECT seqatual, 'Gestão' as schema, 2 as codigo FROM gestao.cfg ORDER BY codigo;");

		PreparedStatement ps = this.conn.prepareStatement(sql.toString());
		ResultSet rs = ps.executeQuery();
		int i = 0;
		while (rs.next()){
			result[i] = rs.getInt(1);
			i++;
		}

		rs.close();
		ps.close();

		return result;
	}

	/**
	 * Same schema detection as the sistema subquery in select; when neither schema has a pedidos
	 * table it defaults to "gerente".
	 */
	public String verificaSistema()throws SQLException{
		String sql = "SELECT schemaname" + "  FROM pg_tables" + " WHERE tablename = 'pedidos'" + "   AND schemaname IN ('gerente','sig');";
		PreparedStatement ps = this.conn.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();

		try{
			if (rs.next())
				return rs.getString("schemaname");
			else
				return "gerente";
		}finally{
			rs.close();
			ps.close();
		}
	}

}
