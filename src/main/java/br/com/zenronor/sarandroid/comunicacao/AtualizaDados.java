/*
 * Runs one synchronization session with a remote PostgreSQL server on a background thread and
 * reports each step as text through the ComunicaCallback. run() connects, authenticates, refreshes
 * company, configuration and representative data, then runs the download and upload steps chosen
 * by tipo, each writing what it receives to the local database classes. The ok and stop flags are
 * static, so every instance reads and writes the same pair. interrupt() closes the shared
 * connection to end run() early. When run() has not validated the connection, interrupt() starts a
 * helper thread that waits for run() to finish and then writes the disconnect log itself.
 */
package br.com.zenronor.sarandroid.comunicacao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.zenronor.sarandroid.AtualizacaoApp;
import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.ContasReceberDB;
import br.com.zenronor.sarandroid.database.DescPromoDB;
import br.com.zenronor.sarandroid.database.EmpresaDB;
import br.com.zenronor.sarandroid.database.EstoqueBD;
import br.com.zenronor.sarandroid.database.FormaPagamentoDB;
import br.com.zenronor.sarandroid.database.MunicipioDB;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.PedidoConsultaDB;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.database.ProdutoDB;
import br.com.zenronor.sarandroid.database.RepresentanteDB;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.database.StIcmsBD;
import br.com.zenronor.sarandroid.fotos.AtualizaFotos;
import br.com.zenronor.sarandroid.postgres.ClientePGSQL;
import br.com.zenronor.sarandroid.postgres.ConnectionManager;
import br.com.zenronor.sarandroid.postgres.ContasReceberPGSQL;
import br.com.zenronor.sarandroid.postgres.DescPromoPGSQL;
import br.com.zenronor.sarandroid.postgres.EmpresaPGSQL;
import br.com.zenronor.sarandroid.postgres.EstoquePGSQL;
import br.com.zenronor.sarandroid.postgres.FormaPagamentoPGSQL;
import br.com.zenronor.sarandroid.postgres.MunicipioPGSQL;
import br.com.zenronor.sarandroid.postgres.PautaPGSQL;
import br.com.zenronor.sarandroid.postgres.PedidoPGSQL;
import br.com.zenronor.sarandroid.postgres.ProdutoPGSQL;
import br.com.zenronor.sarandroid.postgres.RepresentantePGSQL;
import br.com.zenronor.sarandroid.postgres.SarConfigPGSQL;
import br.com.zenronor.sarandroid.postgres.StIcmsPGSQL;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.Config;
import br.com.zenronor.sarandroid.vo.ContaReceber;
import br.com.zenronor.sarandroid.vo.DescPromo;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.Municipio;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Pedido;
import br.com.zenronor.sarandroid.vo.Produto;
import br.com.zenronor.sarandroid.vo.SarConfig;
import br.com.zenronor.sarandroid.vo.StIcms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * A Thread subclass, so the work in run() happens once start() is called. The connection, the
 * sequences and the validation flag are per-instance state set during run().
 */
public class AtualizaDados extends Thread {
	/**
	 * Values for tipo that pick which steps run() performs. Only TIPO_TOTAL also stamps the last
	 * update date, stores the consultation start date in preferences and registers the synced app
	 * version. TIPO_APENAS_FOTOS does nothing but photos after the common steps.
	 */
	public static final int TIPO_TOTAL = 0;
	public static final int TIPO_PARCIAL = 1;
	public static final int TIPO_ENVIAR_PEDIDOS = 2;
	public static final int TIPO_COMPLETA = 3;
	public static final int TIPO_APENAS_FOTOS = 4;
	
	private ComunicaCallback comunica;
	private Context context;
	/**
	 * Static, so a session started on another instance resets or overwrites these flags for this
	 * one too.
	 */
	private static boolean ok, stop;
	private int tipo;
	private Config config;
	/**
	 * Filled by atualizaEmpresaVendedor. sequenceGerente is set only when the system is "gerente",
	 * otherwise sequenceSig is set instead and sequenceGerente stays 0 when passed to PedidoPGSQL.
	 */
	private int sequenceGerente, sequenceGestao, sequenceSig;
	/**
	 * Replaced or closed by interrupt() and by its helper thread as well as by run(), so it can
	 * change under a running step.
	 */
	public Connection conn;
	/**
	 * Taken just before connecting; the log duration is measured from this moment.
	 */
	private Date connStart;
	/**
	 * Set only once validaConexao succeeds. It decides whether run() or the helper thread in
	 * interrupt() writes the disconnect log.
	 */
	private boolean validada;
	/**
	 * Interval text such as "2 MONTH" or "14 DAY", passed to the order-consultation and
	 * receivables queries.
	 */
	private String intervalo; 

	/**
	 * Leaves intervalo null. atualizaPedidosConsulta then falls back to "2 MONTH", while
	 * atualizaRecebimentos passes the null on as is.
	 */
	public AtualizaDados(Context context, ComunicaCallback comunica, int tipo, Config config) {
		this.context = context;
		this.comunica = comunica;
		this.tipo = tipo;
		this.config = config;
		this.intervalo = null;
	}
	
	/**
	 * A null interval becomes the day count since the stored consultation date; for example, a
	 * date stored 14 days ago gives "14 DAY". If that lookup throws, "2 MONTH" is used. Any other
	 * value gets " MONTH" appended, so "3" becomes "3 MONTH".
	 */
	public AtualizaDados(Context context, ComunicaCallback comunica, int tipo, Config config, String intervalo) {
		this.context = context;
		this.comunica = comunica;
		this.tipo = tipo;
		this.config = config;
		if (intervalo == null) {
			try {
				this.intervalo = getPreferenciaIntervaloConsulta();
			} catch (Exception e) {
				this.intervalo = "2 MONTH";
			}
		} else {
			this.intervalo = intervalo + " MONTH";
		}
	}

	@Override
	public void run() {
		// Reset at the start of every run, since the static flags may hold the outcome of an
		// earlier session.
		conn = null;
		ok = true;
		stop = false;
		validada = false;
		EmpresaDB empresaDB = new EmpresaDB();
		try {
			comunica.postUserFeedback("Conectando...", false, true);
			connStart = new Date();
			// Read from the local store before connecting. The partial and send-orders cases pass
			// it as a cutoff, while null asks each step for a full load.
			Date ultimaAtualizacao = empresaDB.getUltimaAtualizacao(context);
			conn = ConnectionManager.getConnection(context, config);
			// Must come first: validation sets validada, and atualizaEmpresaVendedor fills
			// Global.sistema and the sequences that later steps read.
			validaConexao();
			atualizaEmpresaVendedor();
			switch (tipo) {
			case TIPO_TOTAL :
				atualizaMunicipio(null);
				atualizaProduto(null);
				atualizaPauta(null);
				atualizaDescPromo(null);
				atualizaFormaPag(null);
				// Within each case, new clients are sent before clients are downloaded, and new
				// orders are sent before the flex balance and order statuses are fetched.
				enviaCliente();
				atualizaCliente(null);
				enviaPedido();
				atualizaFlex();
				atualizaPedido(null);
				atualizaEstoque();
				atualizaST(null);
				
				// Stamped before the order-consultation and receivables steps, so if those fail
				// the date still moves forward even though ok ends false.
				empresaDB.updateLastUpdate(context);
				atualizaPedidosConsulta(null);
				atualizaRecebimentos (null);
				// Saves today's date; a later instance built with a null interval turns it into
				// the "N DAY" count.
				setPreferenciaIntervaloConsulta();
				break;
			case TIPO_PARCIAL :
				atualizaMunicipio(ultimaAtualizacao);
				atualizaProduto(ultimaAtualizacao);
				atualizaPauta(ultimaAtualizacao);
				// Discounts and payment methods always get null, so even a partial update reloads
				// them in full.
				atualizaDescPromo(null);
				atualizaFormaPag(null);
				enviaCliente();
				atualizaCliente(ultimaAtualizacao);
				enviaPedido();
				atualizaFlex();
				atualizaPedido(ultimaAtualizacao);
				atualizaEstoque();
				atualizaST(ultimaAtualizacao);
				atualizaRecebimentos(ultimaAtualizacao);
				atualizaPedidosConsulta(ultimaAtualizacao);
				break;
			// Downloads everything with no cutoff, but sends no clients or orders and touches
			// neither municipalities nor the flex balance.
			case TIPO_COMPLETA :
				atualizaProduto(null);
				atualizaPauta(null);
				atualizaDescPromo(null);
				atualizaFormaPag(null);
				atualizaCliente(null);
				atualizaPedido(null);
				atualizaEstoque();
				atualizaST(null);
				atualizaRecebimentos(null);
				atualizaPedidosConsulta(null);
				break;
			case TIPO_ENVIAR_PEDIDOS :
				enviaCliente();
				atualizaCliente(ultimaAtualizacao);
				enviaPedido();
				atualizaFlex();
				atualizaPedido(ultimaAtualizacao);
				atualizaEstoque();
				break;
			case TIPO_APENAS_FOTOS :
				atualizaFotos();
				break;
			}
		}catch (Exception e) {
			// Any exception marks the session failed. The error is reported only when the stop was
			// not requested and the callback is an Activity.
			ok = false;
			comunica.postUserFeedback("\nComunicação abortada.\nOcorreram erros durante a comunicação. Tente se conectar novamente, se o problema persistir entre em contato com o suporte técnico.", false, true);
			if (!stop && comunica instanceof Activity)
				Util.sendError((Activity) comunica, e);
		} finally {
			try {
				// Only a validated session writes its log here. The connection is reopened when
				// interrupt() has closed or cleared it, and commit makes the log insert permanent.
				if (validada) {
					if(conn == null || (conn != null && conn.isClosed()))
						conn = ConnectionManager.getConnection(context, config);
					enviaLogDesconexao(new Date().getTime() - connStart.getTime());
					conn.commit();
					conn.close();
				}
			} catch (Exception e) {
				if (!stop && comunica instanceof Activity)
					Util.sendError((Activity) comunica, e);
			}
			// Runs whether or not the log step succeeded.
			ConnectionManager.closeAll(conn);
		}
		
		// ok is false after an exception or an interrupt, so the completion message and the
		// version registration are both skipped then.
		if (ok) {
			// The synced version is registered only after a successful total update.
			if (tipo == TIPO_TOTAL)
				AtualizacaoApp.registraVersaoSincronizada(context);
			comunica.postUserFeedback("\nComunicação concluída", false, true);
		}
	}
	
	/**
	 * Closing the connection makes any blocking call in run() fail, so run() ends through its
	 * catch block. run() writes the log itself when the connection was validated; otherwise a
	 * separate thread writes it on a fresh connection once run() has ended.
	 */
	@Override
	public void interrupt() {
		// Set before closing, so the failing call in run() skips error reporting and the log text
		// reads as a deliberate cancel.
		stop = true;
		ConnectionManager.closeAll(conn);
		conn = null;
        ok = false;
        super.interrupt();
        
        /* disparando no final uma thread para gravar
         * o LOG de desconexão no servidor */
        Thread t = new Thread(new Runnable(){
        	@Override
        	public void run() {
        		try {
        			// Waits until run() has fully ended. If it validated, its finally block
        			// already wrote the log, so the helper returns.
        			AtualizaDados.this.join();
        			if (validada)
        				return;
        			// If interrupt() came before run() set connStart, the subtraction below throws
        			// and the exception is only printed.
        			conn = ConnectionManager.getConnection(context, config);
        			enviaLogDesconexao(new Date().getTime() - connStart.getTime());
					conn.commit();
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ConnectionManager.closeAll(conn);
				}
        	}
        });
        t.start();
    }
	
	private void validaConexao() throws Exception {
		comunica.postUserFeedback("Autenticando conexão", false, true);
		RepresentantePGSQL representantePGSQL = new RepresentantePGSQL(conn);
		// Any rejection from valida throws here, leaving validada false.
		representantePGSQL.valida(tipo);
		validada = true;
	}
	
	private void enviaLogDesconexao(long tempoConectado) throws Exception {
		Log.w("LOG DESCONECTADO", "Entrou");
		comunica.postUserFeedback("Finalizando conexão", false, true);
		
		String descricao = "Conectado durante " + Util.tempoExtenso(tempoConectado) + ".";
		
		// stop is tested before ok because interrupt() sets both stop true and ok false; this
		// order picks the cancel message for that case.
		if (stop)
			descricao += " A conexão foi cancelada propositalmente.";
		else if (ok)
			descricao += " Nenhum erro ocorreu.";
		else
			descricao += " Um erro ocorreu. Conexão cancelada.";
		
		// Keeps at most the first 100 characters of the description.
		if (descricao.length() > 100)
			descricao = descricao.substring(0, 100);
		
		// Builds the statement text from concatenated values. The id column comes from a subquery
		// that finds the vendor by matrix company id and representative code.
		String insert = "INSERT INTO " +
						"gestao.log(" +
						"nome_cpd, " +
						"nome_usuario, " +
						"operacao, " +
						"tabela, " +
						"id, " +
						"descricao) " +
						"VALUES (" +
						"'SARAndroid'," +
						" 'SAR Rep. "+ Global.getEmpresa().getRepresentante().getCodigo() +"'," +
						" 'LOG', " +
						"'vendedor', "+
						"(SELECT id_vendedor::text FROM gestao.vendedor " +
							"WHERE id_empresa = " + Global.getEmpresa().getIdMatriz() + " " +
							"AND codigo = " + Global.getEmpresa().getRepresentante().getCodigo() + "), " +
						"'" + descricao + "');";

		PreparedStatement ps = conn.prepareStatement(insert);
		Log.d("qwewqewe", ps.toString());
		ps.executeUpdate();
		ps.close();
		 
	}
	
	private void atualizaEmpresaVendedor() throws Exception {
		EmpresaPGSQL empresaPGSQL = new EmpresaPGSQL(conn);
		RepresentantePGSQL representantePGSQL = new RepresentantePGSQL(conn);
		SarConfigPGSQL sarConfigPGSQL = new SarConfigPGSQL(conn);
		
		Global.sistema = empresaPGSQL.verificaSistema();
		int[] retornoSequences = empresaPGSQL.buscaSequence(context);
		// Exactly two values are required: the first is the system sequence and the second is the
		// Gestão one.
		if (retornoSequences.length != 2)
			throw new WarningException("Sequências dos esquemas Gerente e/ou Gestão não encontrados.\nContate o suporte tecnico.");
		
		// The first value goes to sequenceGerente or sequenceSig depending on the system name read
		// just above.
		if(Global.sistema.equals("gerente"))
			sequenceGerente = retornoSequences[0];
		else
			sequenceSig = retornoSequences[0];
		sequenceGestao = retornoSequences[1];
		
		EmpresaDB db = new EmpresaDB();
		this.comunica.postUserFeedback("Consultando empresa", false, true);
		empresaPGSQL.select();
		
		SarConfigBD sarConfigDB = new SarConfigBD();
		this.comunica.postUserFeedback("Consultando configurações da empresa", false, true);
		// The configuration is saved locally right away, before the representative is queried and
		// before the company is saved.
		SarConfig sarConfig = sarConfigPGSQL.select(sequenceGestao);
		sarConfigDB.salvar(context, sarConfig);
		
		
		this.comunica.postUserFeedback("Consultando representante", false, true);
		representantePGSQL.select(sequenceGestao);
		
		
		this.comunica.postUserFeedback("Atualizando empresa/configurações/representante", false, true);
		// Runs after all three remote queries, so a failure in any of them leaves the local
		// company record untouched.
		db.salvar(context);
		
		this.comunica.postUserFeedback("Consulta sequencial do banco de dados", false, true);
	}
	
	private void atualizaMunicipio(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA MUNICIPIO", "Entrou");
		comunica.postUserFeedback("Consultando municípios", false, true);
		MunicipioPGSQL db = new MunicipioPGSQL(conn);
		MunicipioDB municipioDB = new MunicipioDB(comunica);
		List<Municipio> municipios = db.selectAll(ultimaAtualizacao);
		// An empty list changes nothing locally, even on a full load.
		if(municipios.size() == 0) {
			comunica.postUserFeedback("Nenhum municipio recebido", false, true);
			return;
		}
		comunica.postUserFeedback("Atualizando municípios", false, true);
		municipioDB.salvar(context, municipios);
	}
	
	private void atualizaDescPromo(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA DESCPROMO", "Entrou");
		comunica.postUserFeedback("Consultando descontos promocionais", false, true);
		DescPromoPGSQL db = new DescPromoPGSQL(conn);
		DescPromoDB descPromoDB = new DescPromoDB(comunica);
		List<DescPromo> listDescPromo = db.selectAll(ultimaAtualizacao);
		if(listDescPromo.size() == 0) {
			comunica.postUserFeedback("Nenhum desconto promocional recebido", false, true);
			// Local discounts are deleted only on a full load with an empty result; since run()
			// always passes null here, an empty server list always clears them.
			if(ultimaAtualizacao == null)
				descPromoDB.apagaAll(context);
			return;
		}
		comunica.postUserFeedback("Atualizando descontos promocionais", false, true);
		descPromoDB.salvar(context, listDescPromo, ultimaAtualizacao);
	}
	
	private void atualizaProduto(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA PRODUTO", "Entrou");

		int idEmpProd = Global.getEmpresa().getIdEmpresaProd();
		int idEmpGrup = Global.getEmpresa().getIdEmpresaGrup();
		comunica.postUserFeedback("Consultando produtos"+idEmpProd+" - "+idEmpGrup, false, true);
		ProdutoPGSQL db = new ProdutoPGSQL(conn);
		ProdutoDB produtoDB = new ProdutoDB(comunica);
		List<Produto> listProdutos = db.selectAll(ultimaAtualizacao, sequenceGestao);
		if(listProdutos.size() == 0) {
			comunica.postUserFeedback("Nenhum produto recebido", false, true);
			// On a full load with no products, local products are inactivated rather than deleted.
			if(ultimaAtualizacao == null)
				produtoDB.inativaAll(context);
			return;
		}
		comunica.postUserFeedback("Atualizando produtos", false, true);
		produtoDB.salvar(context, listProdutos, ultimaAtualizacao);
	}
	
	private void atualizaEstoque() throws Exception{
		Log.w("ATUALIZANDO ESTOQUE", "Entrou");
		comunica.postUserFeedback("Consultando estoques", false, true);
		EstoquePGSQL db =  new EstoquePGSQL(conn);
		EstoqueBD estoqueDB = new EstoqueBD(comunica);
		List<Produto> listEstoque = db.selectAll();
		// A null list is treated like an empty one.
		if(listEstoque == null || listEstoque.isEmpty()){
			comunica.postUserFeedback("Nenhum estoque atualizado", false, true);
			return;
		}
		estoqueDB.salvar(context, listEstoque);
	}

	private void atualizaST(Date ultimaAtualizacao)throws Exception{
		Log.w("ATUALIZANDO ST", "entrou");
		comunica.postUserFeedback("Atualizando ST", false, true);
		StIcmsPGSQL db =  new StIcmsPGSQL(conn);
		StIcmsBD stIcmsDB = new StIcmsBD(comunica);
		List<StIcms> listST = db.selectAll(ultimaAtualizacao);
		if(listST == null || listST.isEmpty()){
			comunica.postUserFeedback("Nenhuma ST foi atualizada", false, true);
			return;
		}
		stIcmsDB.salvar(context, listST);
	}
	
	private void atualizaPauta(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA PAUTA", "Entrou");
		comunica.postUserFeedback("Consultando pautas", false, true);
		PautaPGSQL db = new PautaPGSQL(conn);
		PautaDB pautaDB = new PautaDB(comunica);
		List<Pauta> listPautas = db.selectAll(ultimaAtualizacao, sequenceGestao, context);
		if(listPautas.size() == 0) {
			comunica.postUserFeedback("Nenhuma pauta recebida", false, true);
			if(ultimaAtualizacao == null)
				pautaDB.inativaAll(context);
			return;
		}
		comunica.postUserFeedback("Atualizando pautas", false, true);
		pautaDB.salvar(context, listPautas, ultimaAtualizacao);
	}
	
	private void atualizaFormaPag(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA FORMA PAGAMENTO", "Entrou");
		comunica.postUserFeedback("Consultando formas de pagamento", false, true);
		FormaPagamentoPGSQL db = new FormaPagamentoPGSQL(conn);
		FormaPagamentoDB formaPagamentoDB = new FormaPagamentoDB(comunica);
		List<FormaPagamento> listFormaPagamentos = db.selectAll(ultimaAtualizacao);
		if(listFormaPagamentos.size() == 0) {
			comunica.postUserFeedback("Nenhuma forma de pagamento recebida", false, true);
			return;
		}
		// Unlike products, inactivation happens only when the list is non-empty; an empty result
		// returns earlier and keeps the local payment methods.
		if(ultimaAtualizacao == null)
			formaPagamentoDB.inativaAll(context);
		comunica.postUserFeedback("Atualizando formas de pagamento", false, true);
		formaPagamentoDB.salvar(context, listFormaPagamentos);
	}
	
	private void enviaCliente() throws Exception {
		Log.w("ENVIA CLIENTE", "Entrou");
		comunica.postUserFeedback("Reunindo novos clientes", false, true);
		ClientePGSQL db = new ClientePGSQL(conn, comunica);
		ClienteDB clienteDB = new ClienteDB(comunica);
		// Picks local clients of the current company that have no ERP id yet.
		List<Cliente> listClientes = clienteDB.selectAll(context, "A.id_erp is null AND A.id_empresa = " + Global.getEmpresa().getId(), null, 0);
		if(listClientes.size() == 0) {
			comunica.postUserFeedback("Nenhum cliente novo para envio", false, true);
			return;
		}
		comunica.postUserFeedback("Enviando clientes", false, true);
		db.save(listClientes, context);
	}
	
	private void atualizaCliente(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA CLIENTE", "Entrou");
		comunica.postUserFeedback("Consultando clientes", false, true);
		ClientePGSQL db = new ClientePGSQL(conn, comunica);
		ClienteDB clienteDB = new ClienteDB(comunica);
		List<Cliente> listClientes = null;
		// The "gerente" system uses selectAll and any other name uses selectAllSig.
		if(Global.sistema.equals("gerente"))
			listClientes = db.selectAll(ultimaAtualizacao, sequenceGestao);
		else
			listClientes = db.selectAllSig(ultimaAtualizacao, sequenceGestao);
		if(listClientes.size() == 0) {
			comunica.postUserFeedback("Nenhum cliente recebido", false, true);
			return;
		}
		comunica.postUserFeedback("Atualizando clientes", false, true);
		// The last argument is true only on a full load.
		clienteDB.salvar(context, listClientes, ultimaAtualizacao == null);
	}
	
	private void enviaPedido() throws Exception {
		Log.w("ENVIA PEDIDO", "Entrou");
		comunica.postUserFeedback("Reunindo novos pedidos", false, true);
		PedidoPGSQL db = new PedidoPGSQL(conn, comunica, sequenceGerente);
		PedidoDB pedidoDB = new PedidoDB(comunica);
		// Only local orders of the current company with status 1 are sent.
		List<Pedido> listPedido = pedidoDB.selectAllFull(context, "A.id_empresa = " + Global.getEmpresa().getId() + " AND A.status = 1");
		if(listPedido.size() == 0) {
			comunica.postUserFeedback("Nenhum pedido novo para envio", false, true);
			return;
		}
		comunica.postUserFeedback("Enviando pedidos", false, true);
		db.save(listPedido, context);
	}
	
	private void atualizaPedido(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA PEDIDO", "Entrou");
		comunica.postUserFeedback("Consultando pedidos", false, true);
		PedidoPGSQL db = new PedidoPGSQL(conn);
		PedidoDB pedidoDB = new PedidoDB(comunica);
		List<Pedido.ResumoPGSQL> listPedido = db.selectAllSitua(ultimaAtualizacao);
		int tot = listPedido.size();
		if(tot == 0) {
			comunica.postUserFeedback("Nenhum pedido recebido", false, true);
			return;
		}
		// Uses the plural for more than one, so 1 gives "Atualizando 1 pedido" and 3 gives
		// "Atualizando 3 pedidos".
		comunica.postUserFeedback("Atualizando "+ tot +" pedido"+(tot > 1 ? "s" : ""), false, true);
		pedidoDB.updateStatus(context, listPedido);
	}
	
	private void atualizaPedidosConsulta(Date ultimaAtualizacao) throws Exception {
		Log.w("ATUALIZA PEDIDO CONSULTA","Entrou" );
		PedidoPGSQL pedidoPGSQL = new PedidoPGSQL(conn, this.comunica, this.sequenceGerente);
		PedidoConsultaDB pedidoDB = new PedidoConsultaDB(comunica);
		// Falls back to "2 MONTH" when no interval was set by the constructor.
		List<Pedido> listPedido = pedidoPGSQL.selectAllPedConsulta(this.comunica, ultimaAtualizacao, this.intervalo==null?"2 MONTH":this.intervalo);
		if(listPedido == null || listPedido.size() == 0) {
			comunica.postUserFeedback("Nenhum pedido recebido", false, true);
			return;
		}
		comunica.postUserFeedback("Atualizando pedidos consulta", false, true);
		pedidoDB.saveAll(context, listPedido);
	}
	
	private void atualizaRecebimentos(Date ultimaAtualizacao) throws Exception {
		Log.w("Atualizando recebimentos", "Entrou...");
		this.comunica.postUserFeedback("Consultando contas a receber", false, true);
		ContasReceberPGSQL receberPGSQL = new ContasReceberPGSQL(conn);
		ContasReceberDB receberDB = new ContasReceberDB(this.comunica);
		List<ContaReceber> listRecebimentos;
		if(Global.sistema.equals("gerente"))
			listRecebimentos = receberPGSQL.selectAll(this.comunica,ultimaAtualizacao, this.intervalo);
		else
			listRecebimentos = receberPGSQL.selectAllSig(this.comunica,ultimaAtualizacao, this.intervalo);
		// Local receivables are deleted before the size check, so an empty result leaves the table
		// empty.
		receberDB.deleteAll(context);
		if(listRecebimentos.size() == 0) {
			comunica.postUserFeedback("Nenhuma conta a receber recebida", false, true);
			return;
		}
		this.comunica.postUserFeedback("Atualizando contas a receber/recebimentos", false, true);
		receberDB.saveAll(context, listRecebimentos);
	}
	
	private void atualizaFotos() throws Exception {
		// Photos are fetched over this same connection.
		AtualizaFotos atualizaFotos = new AtualizaFotos(comunica, conn);
		atualizaFotos.execute();
	}
	
	private void atualizaFlex() throws Exception{
		this.comunica.postUserFeedback("Atualizando Saldo Flex", false, true);
		RepresentantePGSQL pgsql = new RepresentantePGSQL(conn);
		RepresentanteDB representanteDB = new RepresentanteDB();
		// The balance is stored both on the in-memory representative and in the local database.
		double valor = pgsql.consultaFlex();
		Global.getEmpresa().getRepresentante().setSaldoFlex(valor);
		representanteDB.autualizaFlex(context, Global.getEmpresa().getRepresentante());
		this.comunica.postUserFeedback("Saldo Flex Atualizado", false, true);
	}
	
	/** Método usado para salvar em preferência do sistema
	 * a data inicial da consulta de pedido consulta
	 * @throws Exception
	 */
	private void setPreferenciaIntervaloConsulta() throws Exception {
		// Every exception is swallowed, so a failure here never aborts the session.
		try {
			String dt = Util.formatDateDB(new Date());
			if (dt != null) {
				SharedPreferences.Editor editor = context.getSharedPreferences("sar_preferences", Context.MODE_PRIVATE).edit();
				editor.putString("comunicaMesesConsulta", dt);
				editor.commit();
			}
		} catch (Exception e) {}
	}
	
	/** Método usado para calcular, a partir da preferência do sistema,
	 * o intervalo em dias desde a data inicial da consulta de pedido consulta
	 * @return Intervalo no formato "N DAY"
	 * @throws Exception
	 */
	private String getPreferenciaIntervaloConsulta() throws Exception{
		SharedPreferences preferences = context.getSharedPreferences("sar_preferences", Context.MODE_PRIVATE);
		String data = preferences.getString("comunicaMesesConsulta", null);
		
		Date dataInicial = null, dataFinal = new Date();
		// With no stored date the start equals now, which gives 0 days and then "1 DAY".
		if( data == null)
			dataInicial = dataFinal;
		else
			dataInicial = Util.deformatDateDB(data);
		
		DateTime dtInicial = new DateTime(dataInicial);
		DateTime dtFinal = new DateTime();
		
		// Counts whole days between the two instants; a date stored 14 days and a few hours ago
		// gives 14, while the same day gives 0, which becomes 1.
		int days = Days.daysBetween(dtInicial, dtFinal).getValue(0);
		days = days == 0 ? 1 : days;
		
		return days + " DAY";
	}
}
