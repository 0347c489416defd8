/*
 * Loads the current company's accounts receivable for its sales representative from the ERP
 * database and maps each row to a ContaReceber. selectAll reads the gerente schema by column
 * position, and selectAllSig reads the sig schema by column name and has no notary-expense column.
 * Each first builds an in-memory map of local clients keyed by ERP id through buscaClientes, then
 * runs its query and attaches the matching client to each title. Both close the statement and
 * result set in a finally block. Both also take a server-computed MD5 of the row fields into the
 * object.
 */
package br.com.zenronor.sarandroid.postgres;

import android.content.Context;
import android.util.SparseArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.ContaReceber;
import br.com.zenronor.sarandroid.vo.Empresa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContasReceberPGSQL{
	private Connection conn;

	public ContasReceberPGSQL(Connection conn){
		this.conn = conn;
	}

	/**
	 * With dtAtual null only open titles (situacao 'A') come back; with a date, titles settled on
	 * or after that date are included too. Values are read by position 1 to 12, so the SELECT
	 * column order must stay in step with the getters below.
	 */
	public List<ContaReceber> selectAll(ComunicaCallback callback, Date dtAtual, String sistema) throws Exception{
		List<ContaReceber> result = new ArrayList<>();

		Empresa empresa = Global.getEmpresa();

		// The client map is built before the query so each row resolves its debtor without another
		// query; a debtor id with no local client yields a null cliente.
		SparseArray<Cliente> clientes = buscaClientes(callback.getApplicationContext());

		StringBuilder sql = new StringBuilder();

		// Sistema GERENTE
		sql.append("SELECT id_ctr, prefixo, numero,       docto, deved, id_pedido, emiss, vecto, valor, despcart, saldo,         MD5(id_ctr || prefixo || numero || docto    || deved || COALESCE(id_pedido, 0)          || emiss || vecto   || valor  || despcart || saldo)");
		sql.append("   FROM gerente.ctr");
		sql.append(" WHERE id_empresa   = " + empresa.getIdERP());
		sql.append("   and cod_vendedor = " + empresa.getRepresentante().getCodigo());
		if (dtAtual == null)
			sql.append("   and situacao='A'");
		else
			sql.append("   and (situacao='A' OR dt_baixa>='" + Util.formatDateDB(dtAtual) + "')");
		sql.append(" ORDER BY numero, vecto");

		PreparedStatement ps = this.conn.prepareStatement(sql.toString());
		ResultSet rs = null;
		try{
		rs = ps.executeQuery();
		while (rs.next()){
			ContaReceber cr = new ContaReceber();

			cr.setId(0);             // Primary Key
			cr.setIdErp(rs.getInt(1));
			cr.setPrefixo(Util.corrigeString(rs.getString(2)));
			cr.setNumero(Util.corrigeString(rs.getString(3)));
			cr.setDocumento(Util.corrigeString(rs.getString(4)));
			cr.setCliente(clientes.get(rs.getInt(5)));
			// JDBC getInt returns 0 for SQL NULL, so a title with no order gets idPedidoConsulta
			// 0.
			cr.setIdPedidoConsulta(rs.getInt(6));
			cr.setEmissao(rs.getDate(7));
			cr.setVencimento(rs.getDate(8));
			cr.setValor(rs.getDouble(9));
			cr.setDespesaCartorio(rs.getDouble(10));
			cr.setSaldo(rs.getDouble(11));
			cr.setMd5(rs.getString(12));

			result.add(cr);
		}
		} finally{
			// rs may still be null here if executeQuery threw, so closeAll receives both handles.
			ConnectionManager.closeAll(ps, rs);
		}

		return result;
	}

	/**
	 * Same flow as selectAll, but against sig.ctr: the settlement column is data_baixa, id_entrega
	 * takes the place of the order id, and despesaCartorio is never set.
	 */
	public List<ContaReceber> selectAllSig(ComunicaCallback callback, Date dtAtual, String sistema) throws Exception{
		List<ContaReceber> result = new ArrayList<>();

		Empresa empresa = Global.getEmpresa();

		SparseArray<Cliente> clientes = buscaClientes(callback.getApplicationContext());

		StringBuilder sql = new StringBuilder();

		// Sistema SIG
		sql.append("SELECT id_ctr, prefixo, numero,       docto, deved, id_entrega, emiss, vecto, valor,  saldo,      MD5(id_ctr || prefixo || numero || docto || deved || coalesce(id_entrega, 0) ||          emiss  || vecto   || valor  || saldo)");
		sql.append(" FROM sig.ctr");
		sql.append(" WHERE id_empresa   = " + empresa.getIdERP());
		sql.append("   and cod_vendedor = " + empresa.getRepresentante().getCodigo());
		if (dtAtual == null)
			sql.append("   and situacao='A'");
		else
			sql.append("   and (situacao='A' OR data_baixa>='" + Util.formatDateDB(dtAtual) + "')");
		sql.append(" ORDER BY numero, vecto");
		PreparedStatement ps = this.conn.prepareStatement(sql.toString());
		ResultSet rs = null;
		try{
		rs = ps.executeQuery();
		while (rs.next()){
			ContaReceber cr = new ContaReceber();

			cr.setId(0);             // Primary Key
			cr.setIdErp(rs.getInt("id_ctr"));
			cr.setPrefixo(Util.corrigeString(rs.getString("prefixo")));
			cr.setNumero(Util.corrigeString(rs.getString("numero")));
			cr.setDocumento(Util.corrigeString(rs.getString("docto")));
			cr.setCliente(clientes.get(rs.getInt("deved")));
			cr.setIdPedidoConsulta(rs.getInt("id_entrega"));
			cr.setEmissao(rs.getDate("emiss"));
			cr.setVencimento(rs.getDate("vecto"));
			cr.setValor(rs.getDouble("valor"));

				cr.setSaldo(rs.getDouble("saldo"));
				// PostgreSQL names an unaliased MD5(...) column "md5", which is why the hash can
				// be read by that label.
				cr.setMd5(rs.getString("md5"));

			result.add(cr);
		}
		} finally{
			ConnectionManager.closeAll(ps, rs);
		}

		return result;
	}

	// Mapeia os clientes locais da empresa pelo id do ERP
	private SparseArray<Cliente> buscaClientes(Context context) throws Exception{
		SparseArray<Cliente> result = new SparseArray<>();

		ClienteDB clienteDB = new ClienteDB();
		// Clients are filtered by the local company id (getId), but the map key is the ERP id; if
		// two clients share an ERP id, put keeps the later one.
		List<Cliente> clientes = clienteDB.selectAll(context, "A.id_empresa = " + Global.getEmpresa().getId(), null, 0);
		for(Cliente cliente : clientes)
			result.put(cliente.getIdErp(), cliente);

		return result;
	}
}
