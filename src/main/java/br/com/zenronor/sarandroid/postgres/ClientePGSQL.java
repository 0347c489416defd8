package br.com.zenronor.sarandroid.postgres;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseIntArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.DatabaseHelper;
import br.com.zenronor.sarandroid.database.FormaPagamentoDB;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.Municipio;
import br.com.zenronor.sarandroid.vo.Pauta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the representative's clients from the ERP (gerente.clientes, or sig.corrent in sig) and
 * uploads the clients created on the device.
 */
public class ClientePGSQL {
	private Connection conn;
	private ComunicaCallback comunica;

	public ClientePGSQL(Connection conn, ComunicaCallback comunica) {
		this.conn = conn;
		this.comunica = comunica;
	}

	/**
	 * A null dtAtual loads every client of the representative; otherwise only those with dt_atual
	 * on or after it. The schema version is not used: no client column is optional.
	 */
	public List<Cliente> selectAll(Date dtAtual, int versao) throws Exception {
		return selectAll("gerente.clientes", "id_cliente", "gerente.ctr", dtAtual);
	}

	/**
	 * The same from sig.corrent.
	 */
	public List<Cliente> selectAllSig(Date dtAtual, int versao) throws Exception {
		return selectAll("sig.corrent", "id_corrent", "sig.ctr", dtAtual);
	}

	/**
	 * Each Cliente comes as ClienteDB.salvar expects it: id 0, the ERP id in idErp, the ERP id of
	 * the municipio in getMunicipio().getId(), and payment form and pauta holding LOCAL ids (null
	 * when not found locally).
	 */
	private List<Cliente> selectAll(String tabela, String chave, String tabelaCtr, Date dtAtual) throws Exception {
		List<Cliente> result = new ArrayList<>();

		// ERP ids of payment forms and pautas mapped to the local ids
		DatabaseHelper helper = new DatabaseHelper(comunica.getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		SparseIntArray formasPag = new FormaPagamentoDB().selectErpId(db);
		SparseIntArray pautas = new PautaDB().selectErpId(db);
		db.close();
		helper.close();

		// Payment form and pauta are matched by code under the matriz, as FormaPagamentoPGSQL loads
		// them. ctr_vencido is 1 when an open receivable is past due. Text that ClienteDB stores
		// through String.valueOf comes as '' instead of NULL.
		String sql = "SELECT c." + chave + ", c.ativo, c.razao, c.fantasia, c.pessoa, c.cons_final,"
				+ " coalesce(c.cgcpf,''), coalesce(c.suf_cgcpf,''), coalesce(c.inscricao,''), c.endereco,"
				+ " coalesce(c.num_endereco,''), c.bairro, c.id_municipio, coalesce(c.cep,''), coalesce(c.ddd,''),"
				+ " coalesce(c.telefone,''), coalesce(c.email,''), c.dt_cadast, coalesce(c.obs,''), f.id_formapag,"
				+ " c.indicador_ie, p.id_pauta, coalesce(c.st_especifica,''), c.desc_cliente_rede, c.inativo,"
				+ " c.limite_credito, md5(c::text),"
				+ " (EXISTS(SELECT 1 FROM " + tabelaCtr + " r WHERE r.deved = c." + chave
				+ "   AND r.situacao = 'A' AND r.vecto < current_date))::int"
				+ " FROM " + tabela + " c"
				+ " LEFT OUTER JOIN gestao.formapag f ON (f.codigo = c.cod_formapag AND f.id_empresa = ?)"
				+ " LEFT OUTER JOIN gestao.pauta p ON (p.codigo = c.cod_pauta AND p.id_empresa = ?)"
				+ " WHERE c.cod_vendedor = ?"
				+ (dtAtual != null ? " AND c.dt_atual >= ?" : "");
		Log.i("SQL CLIENTE", sql);

		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = null;
		try {
			ps.setInt(1, Global.getEmpresa().getIdMatriz());
			ps.setInt(2, Global.getEmpresa().getIdMatriz());
			ps.setInt(3, Global.getEmpresa().getRepresentante().getCodigo());
			if (dtAtual != null)
				ps.setDate(4, new java.sql.Date(dtAtual.getTime()));

			rs = ps.executeQuery();
			while (rs.next()) {
				Cliente cliente = new Cliente();
				cliente.setId(0);
				cliente.setIdErp(rs.getInt(1));
				cliente.setAtivo(rs.getInt(2) == 1);
				cliente.setRazao(rs.getString(3));
				cliente.setFantasia(rs.getString(4));
				cliente.setPessoa(rs.getInt(5));
				cliente.setConsFinal(rs.getInt(6) == 1);
				cliente.setCgcpf(rs.getString(7));
				cliente.setSufCgcpf(rs.getString(8));
				cliente.setInscricao(rs.getString(9));
				cliente.setEndereco(rs.getString(10));
				cliente.setNumEndereco(rs.getString(11));
				cliente.setBairro(rs.getString(12));
				cliente.setMunicipio(new Municipio(rs.getInt(13)));
				cliente.setCep(rs.getString(14));
				cliente.setDdd(rs.getString(15));
				cliente.setTelefone(rs.getString(16));
				cliente.setEmail(rs.getString(17));
				cliente.setDataCadastro(rs.getDate(18));
				cliente.setObservacao(rs.getString(19));
				if (formasPag.get(rs.getInt(20)) > 0)
					cliente.setFormaPag(new FormaPagamento(formasPag.get(rs.getInt(20))));
				cliente.setIndicadorIe(rs.getInt(21));
				if (pautas.get(rs.getInt(22)) > 0) {
					Pauta pauta = new Pauta();
					pauta.setId(pautas.get(rs.getInt(22)));
					cliente.setPauta(pauta);
				}
				cliente.setStEspecifica(rs.getString(23));
				cliente.setDesc_cliente_rede(rs.getInt(24));
				cliente.setInativo(rs.getInt(25));
				cliente.setLimiteCredito(rs.getDouble(26));
				cliente.setMd5(rs.getString(27));
				cliente.setCtr_vencido(rs.getInt(28));
				result.add(cliente);
			}
		} finally {
			ConnectionManager.closeAll(ps, rs);
		}

		return result;
	}

	/**
	 * Inserts the clients created on the device into the ERP under this representative and stores
	 * the returned ids locally. All clients go in one ERP transaction and one local transaction:
	 * the ERP commits first, so a failure keeps neither.
	 */
	public void save(List<Cliente> clientes, Context context) throws Exception {
		boolean sig = Global.sistema.equals("sig");
		String sql = "INSERT INTO " + (sig ? "sig.corrent" : "gerente.clientes")
				+ "(cod_vendedor, ativo, razao, fantasia, pessoa, cons_final, cgcpf, suf_cgcpf, inscricao,"
				+ " indicador_ie, endereco, num_endereco, bairro, id_municipio, cep, ddd, telefone, email, obs,"
				+ " dt_cadast, cod_formapag, cod_pauta)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				+ " RETURNING " + (sig ? "id_corrent" : "id_cliente");

		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase database = helper.getWritableDatabase();
		ClienteDB clienteDB = new ClienteDB();
		database.beginTransaction();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < clientes.size(); i++) {
				Cliente c = clientes.get(i);
				comunica.postUserFeedback("Enviando cliente " + (i + 1) + " de " + clientes.size() + " - " + c.getRazao(), false, false);

				ps.setInt(1, Global.getEmpresa().getRepresentante().getCodigo());
				ps.setInt(2, c.isAtivo() ? 1 : 0);
				ps.setString(3, c.getRazao());
				ps.setString(4, c.getFantasia());
				ps.setInt(5, c.getPessoa());
				ps.setInt(6, c.isConsFinal() ? 1 : 0);
				ps.setString(7, c.getCgcpf());
				ps.setString(8, c.getSufCgcpf());
				ps.setString(9, c.getInscricao());
				ps.setInt(10, c.getIndicadorIe());
				ps.setString(11, c.getEndereco());
				ps.setString(12, c.getNumEndereco());
				ps.setString(13, c.getBairro());
				// The local select brings the municipio's ERP id in idErp
				ps.setInt(14, c.getMunicipio().getIdErp());
				ps.setString(15, c.getCep());
				ps.setString(16, c.getDdd());
				ps.setString(17, c.getTelefone());
				ps.setString(18, c.getEmail());
				ps.setString(19, c.getObservacao());
				ps.setDate(20, c.getDataCadastro() != null ? new java.sql.Date(c.getDataCadastro().getTime()) : null);
				ps.setObject(21, c.getFormaPag() != null ? c.getFormaPag().getCodigo() : null, Types.INTEGER);
				ps.setObject(22, c.getPauta() != null ? c.getPauta().getCodigo() : null, Types.INTEGER);

				ResultSet rs = ps.executeQuery();
				rs.next();
				c.setIdErp(rs.getInt(1));
				rs.close();
				clienteDB.atualizaIdErp(database, c.getId(), c.getIdErp());
			}
			ps.close();
			conn.commit();
			database.setTransactionSuccessful();
			comunica.postUserFeedback(clientes.size() + " cliente(s) enviado(s)", false, true);
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			database.endTransaction();
			database.close();
			helper.close();
			if (ps != null)
				ps.close();
		}
	}
}
