/*
 * Loads and checks the logged-in sales representative against the ERP schema. select fills the
 * Representante held by Global.getEmpresa() in place, choosing columns by versao and
 * Global.sistema, and consultaFlex re-reads only its flex balance. valida checks that the
 * representative is enabled and that the stored password matches. It writes and commits an audit
 * row to gestao.log unless the representative was not found, then throws WarningException on any
 * failure. Vendor rows are keyed by the head office id plus codigo, while flex rows use the
 * company's own ERP id.
 */
package br.com.zenronor.sarandroid.postgres;

import android.os.Build;
import android.util.Log;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.comunicacao.AtualizaDados;
import br.com.zenronor.sarandroid.vo.Representante;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RepresentantePGSQL {

	/**
	 * Same texts as the literals valida builds its error from; a change on one side must be made
	 * on the other for them to keep matching.
	 */
	public static final String RESPONSE_SENHA_INCORRETA = "Senha incorreta";
	public static final String RESPONSE_NAO_HABILITADO  = "Representante não está habilitado para uso do SAR";
	public static final String RESPONSE_NAO_ENCONTRADO  = "Representante não encontrado";
	
	private Connection conn;

	public RepresentantePGSQL(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * Changes and returns the Representante object held by Global; when no vendor row matches, it
	 * comes back unchanged.
	 */
	public Representante select(int versao) throws Exception {
		Representante rep = Global.getEmpresa().getRepresentante();
		StringBuilder sql = new StringBuilder();
		//Retorna a taxa de comissão conforme o sistema (gerente ou representante).
		
		if(versao >= 508){
			// For the gerente system taxa_com is read as stored; otherwise it is com_ven when
			// forma_pag is 'F' and com_rec for any other value, null included.
			if(Global.sistema.equals("gerente")){
				sql.append("SELECT vendedor.id_vendedor, nome, taxa_com, forma_pag, cod_supervisor, taxa_com_super, forma_pag_super, desconto_max, permitir_flex, coalesce(flex.saldo_flex,0) as saldo_flex, vl_ped_minimo,");
			}else{
				sql.append("SELECT vendedor.id_vendedor, nome, case forma_pag when 'F' then com_ven else com_rec end as taxa_com, forma_pag, cod_supervisor, taxa_com_super, forma_pag_super, desconto_max, permitir_flex, coalesce(flex.saldo_flex,0) as saldo_flex, vl_ped_minimo,");
			}		
		}else{
			// Before 508 no taxa_com, forma_pag or vl_ped_minimo is selected, so the reads of
			// those columns below stay behind the same test.
			sql.append("SELECT vendedor.id_vendedor, nome, cod_supervisor, taxa_com_super, forma_pag_super, desconto_max, permitir_flex, coalesce(flex.saldo_flex,0)  as saldo_flex,");			
		}
		sql.append("       desc_rateio_com, origem_com  FROM gestao.vendedor");
		// The outer join keeps a vendor with no flex row, and coalesce then gives saldo_flex 0.
		sql.append("  LEFT OUTER JOIN gestao.flex on (vendedor.id_vendedor = flex.id_vendedor AND flex.id_empresa = " + Global.getEmpresa().getIdERP() + ")");
		sql.append(" WHERE vendedor.id_empresa = " + Global.getEmpresa().getIdMatriz());
		sql.append("   AND codigo = " + rep.getCodigo());
		Log.i("SQL", sql.toString());
		
		PreparedStatement stmt = this.conn.prepareStatement(sql.toString());
		ResultSet rs = null;
		try {
		rs = stmt.executeQuery();
		if (rs.next()) {
			rep.setIdErp(rs.getInt("id_vendedor"));
			rep.setNome(Util.corrigeString(rs.getString("nome")));
			if(versao >= 508){
				// Column 3 is taxa_com in both select lists of the 508 branch.
				rep.setTaxaComissao(rs.getDouble(3));
				rep.setFormaPagComissao(Util.corrigeString(rs.getString("forma_pag")));
			}
			rep.setCodSupervisor(rs.getInt("cod_supervisor"));
			rep.setTaxaComissaoSupervisor(rs.getDouble("taxa_com_super"));
			rep.setFormaPagSupervisor(Util.corrigeString(rs.getString("forma_pag_super")));
			rep.setDescontoMaximo(rs.getDouble("desconto_max"));
			rep.setPermiteFlex(rs.getInt("permitir_flex") == 1);
			rep.setSaldoFlex(rs.getDouble("saldo_flex"));
			rep.setDescRateioComissao(rs.getDouble("desc_rateio_com"));
			rep.setOrigemComissao(rs.getInt("origem_com"));
			if(versao >= 508){
				rep.setValorPedMinimo(rs.getDouble("vl_ped_minimo"));
			}
		}
		} finally {
			if (rs != null) rs.close();
			stmt.close();
		}
		
		return rep;
	}
	
	/**
	 * Returns 0 when no flex row exists for this company. It uses the idErp that select stores, so
	 * select must have run first.
	 */
	public double consultaFlex() throws Exception{
		StringBuilder sqlFlex = new StringBuilder();
		double valorFlex = 0;
		sqlFlex.append("SELECT saldo_flex  FROM gestao.flex WHERE id_vendedor = ");
		sqlFlex.append(Global.getEmpresa().getRepresentante().getIdErp());
		sqlFlex.append("   AND id_empresa  = ");
		sqlFlex.append(Global.getEmpresa().getIdERP());
		PreparedStatement stmtFlex = conn.prepareStatement(sqlFlex.toString());		
		Log.i("CONSULTA FLEX", sqlFlex.toString());
		ResultSet rsFlex = stmtFlex.executeQuery();		
		if (rsFlex.next()) {
			valorFlex = rsFlex.getDouble("saldo_flex");
		}
		rsFlex.close();
		stmtFlex.close();
		return valorFlex;
	}
	
	
	public void valida(int mode) throws Exception {
		Representante rep = Global.getEmpresa().getRepresentante();
		
		StringBuilder sql = new StringBuilder("SELECT exp_sar, COALESCE(senha, '')  FROM gestao.vendedor");
		sql.append(" WHERE id_empresa = " + Global.getEmpresa().getIdMatriz());
		sql.append("   AND codigo = " + rep.getCodigo());
		Log.i("SQL", sql.toString());
		
		PreparedStatement stmt = this.conn.prepareStatement(sql.toString());
		ResultSet rs = stmt.executeQuery();		
		
		String erro = null;
		if (rs.next()) {			
			// exp_sar must be exactly 1, and the stored password, coalesced to empty and trimmed,
			// must equal rep.getPassword(); a null password from rep never matches.
			if (rs.getInt(1) != 1) {
				erro = "Representante não está habilitado para uso do SAR";
			}else if(!rs.getString(2).trim().equals(rep.getPassword())){
				erro = "Senha incorreta";
			}
		} else {
			erro = "Representante não encontrado";
		}
		
		rs.close();
		stmt.close();
		
		String modo = "";
		// A mode outside these four cases leaves modo empty, so the log reads Conexão followed
		// directly by the result.
		switch (mode) {
			case AtualizaDados.TIPO_TOTAL:
				modo = "Total";
				break;
				
			case AtualizaDados.TIPO_PARCIAL:
				modo = "Parcial";
				break;
				
			case AtualizaDados.TIPO_ENVIAR_PEDIDOS:
				modo = "Apenas pedidos";
			break;
			
			case AtualizaDados.TIPO_COMPLETA:
				modo = "Completa";
			break;
		}
		
		// No log row is written when the representative was not found, because the nome_usuario
		// subquery would find no vendor either.
		if(erro == null || (erro != null && !erro.equals("Representante não encontrado"))){
			String log = "Conexão " + modo + (erro == null ? " autenticada" : " falhou: " + erro) + ". " + Global.versao + " " + Build.MODEL ;
			// Cut to 100 characters before being bound as descricao.
			log = log.length() > 100 ? log.substring(0, 100) : log;
			
			String strNomeCPD     = " 'SAR Rep. " + Global.getEmpresa().getRepresentante().getCodigo() + "',";
			String strNomeUsuario = " (SELECT id_vendedor::text FROM gestao.vendedor WHERE id_empresa = " +  Global.getEmpresa().getIdMatriz() + " AND codigo = " +  Global.getEmpresa().getRepresentante().getCodigo() + "),";
			String strFimLog      = " ?);";
		
			StringBuilder sqlLog   = new StringBuilder("INSERT INTO gestao.log(nome_cpd, nome_usuario, operacao, tabela, id, descricao) VALUES ('SARAndroid'," + strNomeCPD + " 'LOG', 'vendedor'," + strNomeUsuario + strFimLog);
			PreparedStatement stmtLog = this.conn.prepareStatement(sqlLog .toString());
			stmtLog.setString(1, log);
			Log.d("qwewqewe", stmtLog.toString());
			stmtLog .executeUpdate();		
			stmtLog .close();
			// Committing here keeps the log row even when the method throws just below.
			this.conn.commit();
		}
		
		if (erro != null) {
			throw new WarningException("Erro ao autenticar representante.\n" + erro);
		}
	}
}
