/*
 * Sends orders stored on the device to a PostgreSQL ERP database and reads server orders back for
 * the consultation screens. save drives the upload: it loads the entry/exit type configuration
 * into tesCfg, opens one JDBC transaction and one SQLite transaction, and for each order calls
 * insert (gerente schema) or insertSig (sig schema) according to Global.sistema. Each of those
 * reserves an order number, inserts the header with RETURNING, inserts every item and writes a
 * gestao.log row, and the returned id and number are saved locally before both transactions
 * commit. selectAllSitua and selectAllPedConsulta map server status codes to Pedido constants and
 * attach clients, payment forms, price lists and products from local maps keyed by ERP id.
 * insertItem and calculaComissaoItem read tesCfg, which save fills and clears, so they depend on
 * running inside save.
 */
package br.com.zenronor.sarandroid.postgres;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.Util;
import br.com.zenronor.sarandroid.WarningException;
import br.com.zenronor.sarandroid.comunicacao.ComunicaCallback;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.DatabaseHelper;
import br.com.zenronor.sarandroid.database.FormaPagamentoDB;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.database.ProdutoDB;
import br.com.zenronor.sarandroid.database.SarConfigBD;
import br.com.zenronor.sarandroid.vo.Cliente;
import br.com.zenronor.sarandroid.vo.Empresa;
import br.com.zenronor.sarandroid.vo.FormaPagamento;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Pedido;
import br.com.zenronor.sarandroid.vo.Produto;
import br.com.zenronor.sarandroid.vo.ProdutoMedidas;
import br.com.zenronor.sarandroid.vo.Representante;
import br.com.zenronor.sarandroid.vo.SarConfig;
import br.com.zenronor.sarandroid.vo.TesConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Funcionalidade:	CRUD para Pedido no PostgreSQL
 */

public class PedidoPGSQL {
	/**
	 * JDBC connection shared by every query here; save switches its auto-commit off for the batch
	 * and restores the caller's setting afterwards.
	 */
	private Connection		conn;
	/**
	 * Receives progress messages and supplies the application context that the local map builders
	 * read; methods that post feedback or build those maps need the three-argument constructor.
	 */
	private ComunicaCallback parent;
	/**
	 * Filled at the start of save and set back to null in its finally block; insertItem, insertSig
	 * and calculaComissaoItem read it while save is running.
	 */
	private TesConfig		tesCfg;
	private int				sequenceGerente;

	private static final String TAG = "PedidoPGSQL";


	/**
	 * Leaves parent unset; of the methods here, only itemOcNumerico checks parent for null before
	 * using it.
	 */
	public PedidoPGSQL(Connection conn) {
		this.conn = conn;
	}

	public PedidoPGSQL(Connection conn, ComunicaCallback parent, int sequenceGerente) {
		this.conn = conn;
		this.parent = parent;
		this.sequenceGerente = sequenceGerente;
	}

	/**
	 * Salva os pedidos no banco de dados
	 */
	public void save(List<Pedido> pedidos, Context context) throws Exception {
		// The local database is opened writable here and closed in the finally block, whatever the
		// outcome of the send.
		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase database = db.getWritableDatabase();

		PedidoDB pedidoDB = new PedidoDB();

		// Holds the send error so that an error raised while closing the local database is only
		// printed and does not replace it.
		Exception failure = null;
		// The caller's auto-commit mode is restored in finally, so a shared connection keeps its
		// behaviour after the batch.
		boolean autoCommit = conn.getAutoCommit();
		try {
			parent.postUserFeedback("Carregando Tipos de Entrada/Saída", false, true);
			TesConfigPGSQL tesConfigPGSQL = new TesConfigPGSQL(conn);
			// The configuration is loaded before either transaction starts; "gerente" uses select,
			// every other system value uses selectSig.
			if (Global.sistema.equals("gerente"))	tesCfg = tesConfigPGSQL.select();
			else	tesCfg = tesConfigPGSQL.selectSig();

			// Both transactions cover the whole batch: one failing order rolls back every server
			// insert and, because setTransactionSuccessful is never reached, every local id update
			// as well.
			conn.setAutoCommit(false);
			database.beginTransaction();
			for (int i = 0; i < pedidos.size(); i++) {
				Pedido pedido = pedidos.get(i);

				parent.postUserFeedback("Enviando pedido " + (i + 1) + " de " + pedidos.size()
						+ " - Número: " + pedido.getNumero(), false, false);

				int[] numero;
				if (Global.sistema.equals("gerente")) {
					numero = insert(pedido, database);
				} else {
					numero = insertSig(pedido, database);
				}

				// Stores the {id_pedido, numero} pair returned by the server insert on the local
				// row, inside the still-open SQLite transaction.
				pedidoDB.atualizaIdNumErp(database, pedido.getId(), numero);
			}
			// The server commits first; if commit throws, the catch rolls back and the local
			// transaction ends without being marked successful, so the device does not record ERP
			// ids the server lacks.
			conn.commit();
			database.setTransactionSuccessful();

			parent.postUserFeedback(pedidos.size() + " pedido(s) enviado(s)", false, true);
		} catch (Exception ex) {
			// The exception is recorded before being rethrown so the finally block knows the send
			// already failed.
			conn.rollback();
			failure = ex;
			throw ex;
		} finally {
			// tesCfg is cleared so a later call cannot reuse a configuration loaded for this
			// batch.
			conn.setAutoCommit(autoCommit);
			tesCfg = null;

			// Uma falha ao fechar só é propagada se o envio não falhou antes
			Exception finalization = null;
			try {
				// endTransaction commits the local changes only if setTransactionSuccessful ran;
				// otherwise it rolls them back.
				if (database.inTransaction()) database.endTransaction();
				database.close();
			} catch (Exception ex) {
				// With an earlier failure the close error is only printed; without one it is
				// rethrown after cleanup.
				if (failure != null) ex.printStackTrace();
				else finalization = ex;
			}

			if (finalization != null) {
				throw finalization;
			}
		}
	}

	/**
	 * Insere um novo pedido no Gerente
	 */
	private int[] insert(Pedido pedido, SQLiteDatabase database) throws Exception {
		int idEmpresa = Global.getEmpresa().getIdERP();
		Representante representante = Global.getEmpresa().getRepresentante();
		int codigoRep = representante.getCodigo();
		double totalPedido  = 0;

		// A positive stored total wins; otherwise it is rebuilt, e.g. products 100, discount 10
		// and ICMS ST 5 give 95, and when the order price excludes IPI the IPI (say 8) is added,
		// giving 103.
		if(pedido.getTotal() > 0) {
			totalPedido  = pedido.getTotal();
		}else{
			totalPedido  = pedido.getTotalProduto() - pedido.getTotalDesconto() + pedido.getTotalIcmsST();
		}
		if (!pedido.isPedComIpi()) totalPedido += pedido.getTotalIPI();

		// Embedded as a subquery in VALUES so the server copies the client's tx_desc_fatura into
		// the new order in the same statement.
		String txDFinanceiro = "SELECT tx_desc_fatura " +
								"FROM gerente.clientes " +
								"WHERE id_cliente = " + pedido.getCliente().getIdErp();

		StringBuilder insert = new StringBuilder(
				"INSERT INTO gerente.pedidos( " +
					"numero, numero_dia, id_empresa, data, situa, clien, cod_vendedor, " +
					"cod_formapag, totpr, ipi, fconta, taxa_frete, vl_frete_ton, frete, total, " +
					"id_tipov, ped_v, descp, descp2, descp3, descp4, descv, acrep, acrev, comis, " +
					"forma_pag_com, v_ent, v_fin, avist, obs, prz_con, vl_icms, transp, redesp, " +
					"redesp_frete, num_assist_oc, estoq_vendedor, nao_calc_icms_ipi, inf_usuario, " +
					"atual_estoque, lib_credito_usuario, lib_preco_usuario, id_medidor, id_calculo, " +
					"id_carregador, id_natureza, num_ped_sar, tipo, vl_ctr, num_pauta, usuario_inc, " +
					"cod_supervisor, taxa_com_super, forma_pag_com_super, ped_flex, " +
					"num_client_vend, tx_desc_fatura, vl_icmsst, vol_marca)");

		// A number reserved from gestao.sarcfg is used when available; a null result falls back to
		// the company's highest number plus one.
		Integer numeroPedido = buscaNumero();
		// numero_dia is computed on the server as the company's highest numero_dia for today plus
		// one. The 56 placeholders follow: 54 before the tx_desc_fatura subquery and 2 after, so
		// parameter 54 is num_client_vend, 55 vl_icmsst and 56 vol_marca.
		insert
			.append("VALUES (" + (numeroPedido == null ? buscaMaiorNumeroPedido() : numeroPedido) + ",")
			.append(	" (select coalesce(max(numero_dia),0)+1 from gerente.pedidos " +
						"where id_empresa = " + idEmpresa + " and data = now()::date),")
			.append(	" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
						"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,")
			.append(	" ?, ?, ?, ?, ?, ?, ?, ?, " +
						"(" + txDFinanceiro + "), ?, ?" +
						")");

		// RETURNING yields the generated id and the number actually stored, which is why the
		// statement runs with executeQuery.
		insert.append(" RETURNING id_pedido, numero;");

		PreparedStatement ps = conn.prepareStatement(insert.toString());
		ps.setInt(1, idEmpresa);
		ps.setDate(2, new java.sql.Date(pedido.getData().getTime()));
		// Every new order in the gerente schema is created with situa 5.
		ps.setInt(3, 5);                                                                  // situa
		ps.setInt(4, pedido.getCliente().getIdErp());
		ps.setInt(5, representante.getCodigo());                                   // cod_vendedor
		ps.setInt(6, pedido.getFormapag().getCodigo());
		ps.setDouble(7, totalPedido);                                                  // totpro
		ps.setDouble(8, pedido.getTotalIPI());                                            // ipi
		// A missing or zero freight setting is written as fconta 3, the same default
		// buscaTipoFrete applies to a null registry value.
		Integer tipoFrete = buscaTipoFrete();
		if (tipoFrete == null || tipoFrete == 0) {
			ps.setInt(9, 3);                                                         // fconta
		} else {
			ps.setInt(9, tipoFrete);                                                 // fconta
		}
		ps.setInt(10, 0);                                              // taxa_frete
		ps.setInt(11, 0);                                             // vl_frete_ton
		ps.setInt(12, 0);                                                    // frete
		ps.setDouble(13, totalPedido);                                                   // total
		ps.setInt(14, 1);                                                  // id_tipov
		ps.setInt(15, 0);                                                   // ped_v
		// The payment form's discount percentage is sent only when it is positive; otherwise descp
		// is 0.
		ps.setDouble(16, pedido.getFormapag() != null && pedido.getFormapag().getDescontoPerc() > 0 ? pedido.getFormapag().getDescontoPerc() : 0);                                                 // descp
		ps.setInt(17, 0);                                                  // descp2
		ps.setInt(18, 0);                                                  // descp3
		ps.setInt(19, 0);                                                  // descp4
		ps.setDouble(20, pedido.getDescontoV());           // descv
		ps.setDouble(21, pedido.getFormapag().getTxAcrescimo());          // acrep

		double acrev = pedido.getVlAcrescimo();
		ps.setDouble(22, acrev);                                            // acrev

		ps.setDouble(23, representante.getTaxaComissao());
		ps.setString(24, representante.getFormaPagComissao());
		ps.setInt(25, 0);                                              // v_ent
		ps.setDouble(26, totalPedido);                                                   // v_fin
		ps.setInt(27, 0);                                                  // avist
		ps.setString(28, pedido.getObservacao());                          // obs
		ps.setInt(29, 0);                               // prz_con
		ps.setInt(30, 0);                               // vl_icms
		ps.setInt(31, 0);                               // transp
		ps.setInt(32, 0);                               // redesp
		ps.setInt(33, 0);                               // redesp_frete
		ps.setInt(34, 0);                               // num_assist_oc
		ps.setInt(35, 0);                               // estoq_vendedor
		ps.setInt(36, 0);                               // nao_calc_icms_ipi
		ps.setInt(37, 1);                               // inf_usuario
		ps.setInt(38, 0);                               // atual_estoque
		ps.setString(39, "");                           // lib_credito_usuario
		ps.setString(40, "");                           // lib_preco_usuario
		ps.setInt(41, 0);                               // id_medidor
		ps.setInt(42, 0);                               // id_calculo
		ps.setInt(43, 0);                               // id_carregador
		ps.setInt(44, 0);                               // id_natureza
		// Builds "SAR.<representative code>.<local number>", e.g. rep 12 and order 345 give
		// "SAR.12.345"; selectAllSitua filters on the "SAR.12." prefix and selectAllPedConsulta
		// parses the number back after the last dot.
		ps.setString(45, "SAR." + codigoRep + "." + pedido.getNumero());    // num_ped_sar
		ps.setString(46, "N");                          // tipo
		ps.setInt(47, 0);                               // vl_ctr
		ps.setString(48, pedido.getPauta() != null ? pedido.getPauta().getNumero() : "");                         // num_pauta
		ps.setString(49, "SAR." + codigoRep);                               // userinc
		ps.setInt(50, representante.getCodSupervisor());
		ps.setDouble(51, representante.getTaxaComissaoSupervisor());
		ps.setString(52, representante.getFormaPagSupervisor());  // forma_pag_super
		ps.setInt(53, pedido.isPermiteFlex() ? 1 : 0);                               // ped_flex
		ps.setString(54, ("SAR." + codigoRep + "." + pedido.getNumero()));
		ps.setDouble(55, pedido.getTotalIcmsST());
		ps.setString(56, "*SAR*");

		Log.d("String insert PEDIDO", ps.toString());

		ResultSet result = ps.executeQuery();

		int[] novoNum;
		// The id and number are stored on the order before validation, and a zero in either is
		// treated as a failed insert that aborts the batch.
		if (result.next()) {
			novoNum = new int[] { result.getInt(1), result.getInt(2) };

			pedido.setIdErp(novoNum[0]);
			pedido.setNumeroErp(novoNum[1]);

			if (novoNum[0] == 0 || novoNum[1] == 0) {
				ConnectionManager.closeAll(ps, result);
				throw new WarningException("Falha ao inserir novo pedido. Chave obtida est\ufffd zerada.");
			}
		} else {
			ConnectionManager.closeAll(ps, result);
			throw new WarningException("Falha ao inserir novo pedido. Nenhuma chave obtida.");
		}

		result.close();
		ps.close();

		parent.postUserFeedback("Pedido " + pedido.getNumero() + ": Buscando situações tributárias", false, true);

		// Product situações tributárias for all items are fetched in one query and reused for each
		// item.
		SparseIntArray st = buscaST(pedido.getPedItens());

		// The grupoST flag from the local SarConfig decides whether insertItem looks up ST per
		// product group and TES or uses the product map.
		SarConfig sarConfig = new SarConfigBD().select(database);

		// ordem is the 1-based item position written to peditens.ordem.
		int ordem = 0;
		for (ItemPedido item : pedido.getPedItens()) {
			++ordem;

			parent.postUserFeedback("Pedido " + pedido.getNumero() + ": Inserindo item "
					+ ordem + " de " + pedido.getPedItens().size(), false, true);

			insertItem(item, pedido, ordem, st, sarConfig.isGrupoST());
		}

		// The log row records the new id_pedido as text, with the app version and payment form
		// code as its description.
		String updateLog  = " VALUES (" + Global.getEmpresa().getIdERP() + ", 'SARAndroid', 'SAR Rep. " + codigoRep + "',";
		String updateLog0 = " 'INC', 'pedido', '" + novoNum[0] + "','" + Global.versao + " Formapag: " + pedido.getFormapag().getCodigo() + "');";
		PreparedStatement psLog = conn.prepareStatement(
				"INSERT INTO gestao.log(id_empresa, nome_cpd, nome_usuario, operacao, tabela, id, descricao)" + updateLog + updateLog0);
		psLog.executeUpdate();
		psLog.close();

		return novoNum;
	}
	
	
	/**
	 * Converte item_oc String para int (para tabela gerente.peditens).
	 * Retorna 0 se vazio/invalido, com feedback visual quando invalido.
	 */
	private int itemOcNumerico(String itemOc, Pedido pedido) {
		// Null or blank gives 0 silently; " 7 " gives 7 after trimming; "7A" gives 0 plus a log
		// warning and, when parent is set, a user message naming the order and the bad value.
		if (itemOc == null || itemOc.trim().isEmpty()) return 0;
		try {
			return Integer.parseInt(itemOc.trim());
		} catch (NumberFormatException ex) {
			Log.w(TAG, "item_oc nao numerico no pedido " + pedido.getNumero() + ": " + itemOc);
			if (parent != null) {
				parent.postUserFeedback(
					parent.getApplicationContext().getString(
						R.string.sync_item_oc_invalido, String.valueOf(pedido.getNumero()), itemOc),
					false, true);
			}
			return 0;
		}
	}

	/**
	 * Insere um item no pedido
	 */
	public void insertItem(ItemPedido item, Pedido pedido, int sequencia, SparseIntArray st, boolean hasStExclusiva) throws Exception {
		Produto produto = item.getProduto();

		// Twenty-seven placeholders, filled in column order by the setters below.
		StringBuilder insert = new StringBuilder(
				"INSERT INTO gerente.peditens( "
						+ "id_pedido, ordem, produ, qtd, pruni, descp, descv, ipi, total, comis, "
						+ "obs, custo, preco_pauta, estoq_vendedor, id_tes, num_pesada, peso_bruto, tara, id_st, status, "
						+ "valor_produto, valor_acessorios, vl_flex,preco_com_ipi, vl_icmsst, num_oc, item_oc) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		PreparedStatement cmd = conn.prepareStatement(insert.toString());
		cmd.setInt(1, pedido.getIdErp());
		cmd.setInt(2, sequencia);
		cmd.setInt(3, produto.getIdErp());
		cmd.setDouble(4, item.getQuantidade());
		cmd.setDouble(5, item.getValor());
		cmd.setDouble(6, item.getDescontoP());
		cmd.setDouble(7, item.getDescontoV());
		cmd.setDouble(8, item.getVlIpi());
		cmd.setDouble(9, item.getTotal());
		// The commission percentage comes from calculaComissaoItem, which runs its own queries on
		// the same connection and transaction.
		cmd.setDouble(10, calculaComissaoItem(item, pedido));
		cmd.setString(11, item.getObservacao());
		cmd.setDouble(12, 0); // custo
		cmd.setDouble(13, item.getPrecoPauta());
		cmd.setDouble(14, 0); // estoq_vendedor

		Cliente cliente = pedido.getCliente();
		// The TES is chosen by whether the client is a final consumer and by the order type; 0
		// means no configuration and aborts the whole batch.
		int tes = tesCfg.getTES(cliente.isConsFinal(), pedido.getTipo());
		if (tes == 0) {
			throw new WarningException("Tipo de Entrada/Sa\ufffdda para pedido " + pedido.getNumero() + " inv\ufffdlido");
		}
		cmd.setInt(15, tes);
		cmd.setInt(16, 0);  // num_pesada
		cmd.setInt(17, 0);  // peso_bruto
		cmd.setInt(18, 0);  // tara
		
		// With group ST enabled, gestao.grupost is queried per item by product group and TES;
		// otherwise the value comes from the map, where a product absent from it yields 0.
		if (hasStExclusiva) {			
			int idSt = buscaST(item.getProduto().getGrupoST(), tes);
			cmd.setInt(19, idSt);			
		} else {
			cmd.setInt(19, st.get(produto.getIdErp()));
		}
		
		cmd.setInt(20, 0); // status
		cmd.setDouble(21, item.getValor()); // valor_produto

		double acrev = 0;
		cmd.setDouble(22, acrev); // valor_acessorios
		cmd.setDouble(23, item.getVlFlex());

		cmd.setInt(24, item.isPrecoComIpi() ? 1:0);
		cmd.setDouble(25, item.getVlIcmsST());
		cmd.setString(26, item.getNum_oc());
		// item_oc is stored as an integer column, so non-numeric text is written as 0.
		cmd.setInt(27, itemOcNumerico(item.getItem_oc(), pedido));

		cmd.executeUpdate();
		cmd.close();
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private int[] insertSig(Pedido pedido, SQLiteDatabase database) throws Exception {
		int idEmpresa = Global.getEmpresa().getIdERP();
		Representante representante = Global.getEmpresa().getRepresentante();
		int codigoRep = representante.getCodigo();
		// totpr here is the product total alone; discount, IPI and surcharge are reflected in the
		// total column instead.
		double total = pedido.getTotalProduto();

		// tx_desconto is forced to 0 when tp_desconto is 2; with no matching row the defaults 0, 0
		// and null are kept.
		String sql = "SELECT (CASE WHEN tp_desconto = 2 THEN 0 ELSE tx_desc_financ END) as tx_desconto, " +
				"      tp_desconto," +
				"cod_vendedor2 " +
				"  FROM sig.corrent " +
				"  WHERE id_corrent = " + pedido.getCliente().getIdErp();

		PreparedStatement psCorrent = conn.prepareStatement(sql);
		ResultSet rs = psCorrent.executeQuery();

		Double txDesconto = 0D;
		Integer tpDesconto = 0;
		Integer codVendedor2 = null;

		// JDBC getInt returns 0 for SQL NULL, so codVendedor2 stays null only when the client row
		// is missing.
		if (rs.next()) {
			txDesconto = rs.getDouble("tx_desconto");
			tpDesconto = rs.getInt("tp_desconto");
			codVendedor2 = rs.getInt("cod_vendedor2");
		}
		ConnectionManager.closeAll(psCorrent, rs);

		// Forty placeholders in eight rows of five, matching the forty columns in order.
		PreparedStatement ps = conn.prepareStatement(
			"INSERT INTO sig.pedidos( " +
				"id_empresa, cod_vendedor, tipo, numero,  situa, data, " +
				"clien, e_ender, e_bairr,  e_munic, e_estad, e_cep, " +
				"conta, cod_formapag,  totpr, ipi, fconta, frete, " +
				"total,  descp, descv , com_fat, com_rec , obs, " +
				"prz_con, id_portador, num_ped_sar, num_ped_vendedor, cod_pauta, id_tes, " +
				"inf_usuario, ped_flex, obs_entrega, abater_desc_fin, tx_desc_financ, cod_vend2, " +
				"tx_com_vend2, tp_pg_com_vend2, vol_marca, tx_acrescimo) " +
				" VALUES (?, ?, ?, ?, ?, " +
				"        ?, ?, ?, ?, ?, " +
				"        ?, ?, ?, ?, ?, " +
				"        ?, ?, ?, ?, ?, " +
				"        ?, ?, ?, ?, ?, " +
				"        ?, ?, ?, ?, ?, " +
				"        ?, ?, ?, ?, ?, " +
				"        ?, ?, ?, ?, ?) " +
				"        RETURNING id_pedido, numero;");

		ps.setInt(1, idEmpresa);   // id_empresa
		ps.setInt(2, representante.getCodigo()); // cod_vendedor
		ps.setString(3, "P");     // tipo
		Integer numeroPedido = buscaNumero();
		// Same numbering rule as insert: reserved sarcfg number, else highest plus one.
		ps.setInt(4, numeroPedido == null ? buscaMaiorNumeroPedido() : numeroPedido); // numero
		// Every new order in the sig schema is created with situa 91.
		ps.setInt(5, 91);         // situa
		ps.setDate(6, new java.sql.Date(pedido.getData().getTime()));
		ps.setInt(7, pedido.getCliente().getIdErp());  // clien
		ps.setString(8, ""); // e_ender
		ps.setString(9, ""); // e_bairr
		ps.setString(10, "");  // e_munic
		ps.setString(11, ""); // e_estad
		ps.setString(12, ""); // e_cep
		ps.setString(13, ""); // conta
		ps.setInt(14, pedido.getFormapag().getCodigo()); // cod_formapag
		ps.setDouble(15, total); // totpr
		ps.setDouble(16, pedido.getTotalIPI()); // ipi
		ps.setInt(17, 3);         // fconta
		ps.setInt(18, 0);         // frete
		
		// When the order price excludes IPI it is added: total 100, IPI 8 and surcharge 2 give
		// 110; otherwise 102.
		if(!pedido.isPedComIpi()) {
			ps.setDouble(19, ((pedido.getTotal()+pedido.getTotalIPI()+ pedido.getVlAcrescimo()))); // total
		}else{
			ps.setDouble(19, (pedido.getTotal()) + pedido.getVlAcrescimo()); // total
		}

		ps.setDouble(20, pedido.getFormapag() != null && pedido.getFormapag().getDescontoPerc() > 0 ? pedido.getFormapag().getDescontoPerc() : 0); // descp
		ps.setDouble(21, pedido.getDescontoV()); // descv
		// The representative's rate goes to com_fat when the payment type is "F" and to com_rec
		// when it is "R"; any other value leaves both at 0.
		double txComissao = representante.getFormaPagComissao().equals("F") ? representante.getTaxaComissao() : 0;
		ps.setDouble(22, txComissao); // com_fat
		txComissao = representante.getFormaPagComissao().equals("R") ? representante.getTaxaComissao() : 0;
		ps.setDouble(23, txComissao); // com_rec
		ps.setString(24, pedido.getObservacao());  // obs
		ps.setInt(25, 0); // prz_com
		ps.setInt(26, Global.getEmpresa().getIdPortadorPadrao());  // id_portador
		ps.setString(27, "SAR." + codigoRep + "." + pedido.getNumero()); // num_ped_sar
		ps.setString(28, pedido.getNumero() + "/SAR+");          // num_ped_vendedor
		ps.setInt(29, pedido.getPauta() != null ? pedido.getPauta().getCodigo() : 0); // cod_pauta

		// Looks up a TES configured for the client by ERP id, using the local id when the client
		// has no ERP id yet.
		Integer idTes = findTesByCliente(pedido.getCliente().getIdErp() == 0 ? pedido.getCliente().getId() : pedido.getCliente().getIdErp());
		// Without a client-specific TES, the configuration is chosen by final-consumer flag and
		// the client's state (UF); still none aborts the batch.
		if (idTes == null || idTes.equals(0)) {
			idTes = tesCfg.getTESSig(pedido.getCliente().isConsFinal(),
					pedido.getCliente().getMunicipio().getUf());

			if (idTes == null || idTes.equals(0)) {
				throw new WarningException(
						"Tipo de Entrada/Sa\ufffdda para pedido " + pedido.getNumero() + " inv\ufffdlido");
			}
		}

		ps.setInt(30, idTes);
		ps.setInt(31, 0); // inf_usuario
		ps.setInt(32, pedido.isPermiteFlex() ? 1 : 0);
		ps.setString(33, "");
		// abater_desc_fin is 1 only when the client's tp_desconto is 1.
		ps.setInt(34, tpDesconto == 1 ? 1 : 0);
		ps.setDouble(35, txDesconto);
		ps.setInt(36, codVendedor2 == null ? 0 : codVendedor2);
		ps.setDouble(37, 0D);
		ps.setString(38, "");
		ps.setString(39, "*SAR*");
		ps.setDouble(40, pedido.getFormapag().getTxAcrescimo());

		Log.d("String insert PEDIDO SIG", ps.toString());

		ResultSet result = ps.executeQuery();

		int idPedido = 0;
		int numero = 0;
		// The id and number are stored on the order before validation; a zero in either, or no row
		// at all, aborts the batch.
		if (result.next()) {
			idPedido = result.getInt("id_pedido");
			numero = result.getInt("numero");
			pedido.setIdErp(idPedido);
			pedido.setNumeroErp(numero);

			if (idPedido == 0 || numero == 0) {
				throw new WarningException("Falha ao inserir novo pedido. Chave obtida est\ufffd zerada.");
			}
		} else {
			throw new WarningException("Falha ao inserir novo pedido. Nenhuma chave obtida.");
		}

		parent.postUserFeedback("Pedido " + pedido.getNumero() + ": Buscando situações tributárias", false, true);

		SparseIntArray st = buscaST(pedido.getPedItens());

		SarConfig sarConfig = new SarConfigBD().select(database);

		int ordem = 0;
		for (ItemPedido item : pedido.getPedItens()) {
			++ordem;

			parent.postUserFeedback("Pedido " + pedido.getNumero() + ": Inserindo item "
					+ ordem + " de " + pedido.getPedItens().size(), false, true);

			// The linked product comes from the local database; no link is passed as 0, which
			// insertItemSig reads as "use the item's own product".
			int idProduto = item.getProduto().getId();
			ProdutoDB produtoDB = new ProdutoDB();
			Integer idProdutoVinculado = produtoDB.buscaProdutoVinculado(database, idProduto);

			if (idProdutoVinculado == null)
				idProdutoVinculado = 0;

			insertItemSig(item, pedido, ordem, st, sarConfig.isGrupoST(), idProdutoVinculado);
		}

		// The header statement is closed only after all items are inserted.
		result.close();
		ps.close();

		// Unlike the gerente log, this description carries only the app version.
		String log = " VALUES (" + Global.getEmpresa().getIdERP() + ", 'SARAndroid', 'SAR Rep. " + codigoRep + "',";
		String logFinal = " 'INC', 'pedido', '" + idPedido + "','" + Global.versao +  "');";
		PreparedStatement psLog = conn.prepareStatement(
				"INSERT INTO gestao.log(id_empresa, nome_cpd, nome_usuario, operacao, tabela, id, descricao)" + log + logFinal);
		psLog.executeUpdate();
		psLog.close();

		return new int[] {idPedido, numero};
	}

	/**
	 * Insere um item no pedido
	 */
	private void insertItemSig(ItemPedido item, Pedido pedido, int sequencia, SparseIntArray st, boolean hasStExclusiva, int idProdutoVinculado) throws Exception {
		Produto produto = item.getProduto();

		// Thirty-three placeholders: eight order and product fields, seven pricing and tax fields,
		// thirteen measurement fields and five trailing fields.
		PreparedStatement cmd = conn.prepareStatement(
				"INSERT INTO sig.peditens(id_pedido, ordem, produ, qtd, unidade, pruni, descp, descv," +
						"ipi, total, comis, obs, status, id_st, preco_ipi," +
						"largura,altura,id_acabamento,id_vidro,id_vista," +
						"l1,l2,l3,l4,h1,h2,h3,h4,id_varprod, pr_pauta_liq, vl_flex, preco_pauta, und_estoque)" +
						" VALUES (?, ?, ?, ?, ?, ?, ?, ?, " +
						"        ?, ?, ?, ?, ?, ?, ?, " +
						"        ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

		cmd.setInt(1, pedido.getIdErp());
		cmd.setInt(2, sequencia);

		// With a linked product, produ holds the linked product and the item's own product goes to
		// id_varprod; buscarItensPedConsulta swaps them back when reading.
		if(idProdutoVinculado > 0) cmd.setInt(3, idProdutoVinculado);
		else cmd.setInt(3, produto.getIdErp());

		cmd.setDouble(4, item.getQuantidade());
		cmd.setString(5, produto.getUnidade());
		cmd.setDouble(6, item.getValor());
		cmd.setDouble(7, item.getDescontoP());
		cmd.setDouble(8, item.getDescontoV());
		cmd.setDouble(9, item.getVlIpi());
		cmd.setDouble(10, item.getTotal());
		cmd.setDouble(11, item.getPercComissao());
		cmd.setString(12, item.getObservacao());
		cmd.setInt(13, 1); // status
		
		// The TES here is looked up by the client's ERP id only, without the local-id substitution
		// used in insertSig.
		Integer idTes = findTesByCliente(pedido.getCliente().getIdErp());
		Integer idst;
		
		// When the client's TES uses exclusive ST, the product's ST from the map is translated to
		// the exclusive ST for that TES; otherwise the map value is used directly.
		if(idTes != null){
			if(isStExclusiva(idTes)){
				idst = findSTExclusivoByTES(idTes, st.get(produto.getIdErp()));
				
				if(idst == null || idTes.equals(0))
					throw new Exception("Não existe configuração de ST EXCLUSIVA para o TES #" + idTes + " e ST PRODUTO " + st.get(produto.getIdErp()));
			} 
			else{
				idst = st.get(produto.getIdErp());
			}
		}
		else idst = st.get(produto.getIdErp());
		
		// A product missing from the ST map yields 0 here, which aborts the batch with a plain
		// Exception.
		if (idst == null || idst.equals(0)) {
			throw new Exception("Não existe configuração de ST para produto " + st.get(produto.getIdErp()));
		}
		
		cmd.setInt(14, idst);
		// preco_ipi carries the unit value only when the item price includes IPI; otherwise it is
		// 0.0.
		cmd.setDouble(15, item.isPrecoComIpi() ? item.getValor():0.0);

		// Measurements are fetched from the server once per item through ProdutoPGSQL.
		ProdutoMedidas prodMedidas = buscaProdutoMedidas(produto.getIdErp());

		cmd.setInt(16, prodMedidas.getLargura());
		cmd.setInt(17, prodMedidas.getAltura());
		cmd.setInt(18, prodMedidas.getIdAcabamento());
		cmd.setInt(19, prodMedidas.getIdVidro());
		cmd.setInt(20, prodMedidas.getIdVista());
		cmd.setInt(21, prodMedidas.getL1());
		cmd.setInt(22, prodMedidas.getL2());
		cmd.setInt(23, prodMedidas.getL3());
		cmd.setInt(24, prodMedidas.getL4());
		cmd.setInt(25, prodMedidas.getH1());
		cmd.setInt(26, prodMedidas.getH2());
		cmd.setInt(27, prodMedidas.getH3());
		cmd.setInt(28, prodMedidas.getH4());

		// id_varprod is filled only for linked products, holding the item's original product.
		if(idProdutoVinculado > 0) cmd.setInt(29, produto.getIdErp());
		else cmd.setInt(29, 0);
		// The net price-list price is computed by the item from the order's data.
		cmd.setDouble(30, item.calcPrecoPautaLiquido(pedido)); // pr_pauta_liq
		cmd.setDouble(31, item.getVlFlex()); // vl_flex
		cmd.setDouble(32, item.getPrecoPauta()); // preco_pauta
		cmd.setString(33, produto.getUnidade()); //und_estoque

		cmd.executeUpdate();
		cmd.close();
	}


	/**
	 * Cata Pedidos específicos para consultas
	 */
	public List<Pedido.ResumoPGSQL> selectAllSitua(java.util.Date dataSync) throws Exception {
		// pedidoTemp exists only to create instances of the inner class ResumoPGSQL.
		List<Pedido.ResumoPGSQL> pedidosSitua = new ArrayList<>();
		Pedido pedidoTemp = new Pedido();

		Integer codigoRep = Global.getEmpresa().getRepresentante().getCodigo();

		StringBuilder sql = new StringBuilder(" SELECT id_pedido, situa, ");
		// The emission-date column is named differently in each schema, falling back to the order
		// date when empty.
		if (Global.sistema.equals("gerente"))
			sql.append(" COALESCE(dtemi,data)");
		else
			sql.append(" COALESCE(data_emissao,data)");
		sql.append("   FROM " + Global.sistema + ".pedidos");
		sql.append("  WHERE cod_vendedor = " + codigoRep);
		sql.append("    AND id_empresa = " + Global.getEmpresa().getIdERP());
		// Only orders in the emitted or cancelled codes of each schema are returned; sig also
		// restricts to tipo 'P'.
		if (Global.sistema.equals("sig")) {
			sql.append(" AND tipo = 'P' " +
					"   AND situa IN (4,5)");
		} else {
			sql.append("    AND situa IN (3,4)");
		}
		// Restricts to orders sent by this app for this representative, through the num_ped_sar
		// prefix written by insert and insertSig.
		sql.append("    AND num_ped_sar LIKE 'SAR." + codigoRep + ".%'");
		// With a sync date, the newest gestao.log entry for the order must be on or after it; an
		// order with no log entry uses now() and so always passes.
		if (dataSync != null) {
			sql.append(" AND COALESCE((SELECT data::DATE " +
					"                 FROM gestao.log " +
					"                 WHERE tabela = 'pedido' " +
					"                  AND id = pedidos.id_pedido::TEXT " +
					"                ORDER BY log.data DESC" +
					" LIMIT 1), now()) >= '");
			sql.append(Util.formatDateDB(dataSync) + "'::DATE");
		}


		PreparedStatement ps = conn.prepareStatement(sql.toString());
		ResultSet result = ps.executeQuery();

		// Percorre os pedidos consulta, se existirem
		while (result.next()) {
			// Statuses other than the two handled codes cannot occur because of the WHERE filter,
			// so each summary gets a status.
			Pedido.ResumoPGSQL preSitua = pedidoTemp.new ResumoPGSQL();

			preSitua.setIdErp(result.getInt(1));
			// In gerente, codes 3 and 4 are swapped. In sig, 4 stays 4 and 5 maps to 3.
			if (Global.sistema.equals("sig")) {
				if (result.getInt(2) == 4) preSitua.setSitua(Pedido.STATUS_EMITIDO);
				else if (result.getInt(2) == 5) preSitua.setSitua(Pedido.STATUS_CANCELADO);
			} else {
				if (result.getInt(2) == 3) preSitua.setSitua(Pedido.STATUS_EMITIDO);
				else if (result.getInt(2) == 4) preSitua.setSitua(Pedido.STATUS_CANCELADO);
			}

			preSitua.setDataEmissao(result.getDate(3));

			pedidosSitua.add(preSitua);
		}

		ConnectionManager.closeAll(ps, result);
		return pedidosSitua;
	}
	/**
	 * Returns server orders visible to the representative, with items attached, or null when the
	 * query yields no rows.
	 */
	public List<Pedido> selectAllPedConsulta(ComunicaCallback cb, java.util.Date dataSync, String numMeses) throws Exception {
		cb.postUserFeedback("Reunindo dados para pedidos consulta", false, true);
		Empresa empresa = Global.getEmpresa();


// Pedidos Consulta
		// Mapeando dados que serão procurados

		// Cliente
		SparseArray<Cliente> mapaCliente = buscarMapaCliente();
		// Local maps keyed by ERP id let each row resolve its client, payment form and price list
		// without more queries; an unknown key gives null.
		SparseArray<FormaPagamento> mapaFormaPag = buscarFormasPagamento();
		SparseArray<Pauta> mapaPauta = buscarPautas();

		// The schema holding a table named tes; the gerente path uses it only when it is "gestao"
		// and uses "gerente" otherwise.
		String schemaTES = schemaTes();

		// Items are loaded first, in one query grouped by id_pedido, using the same date and
		// interval filters.
		cb.postUserFeedback("Consultando itens dos pedidos consulta", false, true);
		// Itens
		SparseArray<List<ItemPedido>> mapaItem = buscarItensPedConsulta(dataSync, empresa, numMeses);

		StringBuilder sql;
		if (Global.sistema.equals("gerente")) {    // Gerente
			if (!schemaTES.equals("gestao")) schemaTES = "gerente";

			sql = new StringBuilder();
			// MD5 over the order fields gives a fingerprint that changes when any of them changes;
			// left unaliased, PostgreSQL names the column md5, which the loop reads by that name.
			sql.append("SELECT A.num_ped_sar, A.id_pedido, A.numero, " +
					"      A.tipo, A.situa, A.data, A.clien, A.dtemi, B.id_formapag, coalesce(A.obs,'') as obs, C.id_pauta, " +
					"      MD5(A.num_ped_sar " +
					"        || A.id_pedido " +
					"        || A.numero || A.tipo || A.situa || A.data || A.clien || COALESCE(A.dtemi,NOW()) || " +
					"      COALESCE(B.id_formapag,0) || COALESCE(A.obs,'') || COALESCE(C.id_pauta,0) || A.total || COALESCE(A.acrev, 0.0)), " +
					"      a.ped_flex, a.descv, a.descp, a.total, COALESCE(a.acrev, 0.0) as acrev " +
					" FROM gerente.pedidos A");
			sql.append("  LEFT OUTER JOIN gestao.formapag B ON(B.codigo = A.cod_formapag AND B.id_empresa = " + empresa.getIdMatriz() + ")");
			sql.append("  LEFT OUTER JOIN gestao.pauta    C ON(C.num_pauta = A.num_pauta) " +
					" LEFT OUTER JOIN gerente.clientes F on (f.id_cliente=a.clien)");
			// An order is included when either the order's seller or the client's seller is this
			// representative.
			sql.append(" WHERE (A.cod_vendedor=" + empresa.getRepresentante().getCodigo() + " OR F.cod_vendedor=" + empresa.getRepresentante().getCodigo() + ")");
			sql.append("   AND A.id_empresa = " + empresa.getIdERP());
			// Zero-total orders and tipo 'O' are excluded.
			sql.append("   AND A.total>0 " +
					"  AND NOT A.tipo='O'");
			if (dataSync != null) sql.append(" AND (coalesce(a.dtemi,a.data) >='" + Util.formatDateDB(dataSync) + "')");
			// numMeses is bound as text and cast to INTERVAL, so it must be a valid PostgreSQL
			// interval literal.
			sql.append(" AND A.data>=(NOW()-CAST(? AS INTERVAL))");
			// Keeps only orders having at least one item whose TES is marked operacional = 1.
			sql.append(" AND id_pedido in (select id_pedido from gerente.peditens D left outer join " + schemaTES + ".tes E on (d.id_tes=e.id_tes) where d.id_pedido=a.id_pedido and e.operacional=1)");

			sql.append(" ORDER BY A.id_pedido");
		} else {    // Sig
			if (schemaTES.equals("gestao")) {}
			// Company ids above 9000 are reduced by 9000 for the payment form and price list
			// joins, e.g. 9003 becomes 3; the order filter still uses the full id.
			int idEmpresa = (empresa.getIdERP() > 9000 ? empresa.getIdERP() - 9000 : empresa.getIdERP());

			sql = new StringBuilder();
			// In sig the emission date is taken from the newest tipo 'E' order linked through
			// numer_ped_vinc, falling back to the order's own data_emissao.
			sql.append("SELECT A.num_ped_sar, A.id_pedido, A.numero, " +
					"      A.tipo, A.situa, A.data, A.clien, COALESCE((SELECT data_emissao FROM sig.pedidos WHERE id_empresa=A.id_empresa AND tipo='E' AND numer_ped_vinc=A.numero ORDER BY data_emissao DESC LIMIT 1),A.data_emissao) as data_emissao, " +
					"       B.id_formapag, A.obs, C.id_pauta, " +
					"      MD5(num_ped_sar " +
					"        || id_pedido " +
					"        || numero || A.tipo || situa || data || clien || COALESCE((SELECT data_emissao FROM sig.pedidos WHERE id_empresa=A.id_empresa AND tipo='E' AND numer_ped_vinc=A.numero ORDER BY data_emissao DESC LIMIT 1),A.data) || " +
					"      COALESCE(id_formapag,0) || COALESCE(A.obs,'') || COALESCE(C.id_pauta,0) || A.total || COALESCE(a.tx_acrescimo, 0.0)) as md5," +
					"       a.ped_flex, a.descv, a.descp, a.total, COALESCE(a.tx_acrescimo, 0.0) as tx_acrescimo " +
					" FROM sig.pedidos A");
			sql.append("  LEFT OUTER JOIN gestao.formapag B ON(B.codigo = A.cod_formapag AND B.id_empresa = " + idEmpresa + ")");
			sql.append("  LEFT OUTER JOIN gestao.pauta    C ON(C.codigo = A.cod_pauta    AND c.id_empresa = " + idEmpresa + ")");

			sql.append(" WHERE cod_vendedor = " + empresa.getRepresentante().getCodigo());
			sql.append("   AND A.id_empresa = " + empresa.getIdERP());
			sql.append("   AND A.tipo = 'P'" +
					"   AND A.total>0");
			if (dataSync != null) sql.append(" AND (coalesce(a.data_emissao,a.data) >='" + Util.formatDateDB(dataSync) + "')");
			sql.append(" AND data>=(NOW()-CAST(? AS INTERVAL))");

			sql.append(" ORDER BY A.id_pedido");
		}

		// Constroi pedidos consulta, se existirem
		cb.postUserFeedback("Consultando pedidos consulta", false, true);

		Log.d("SQL PEDIDO CONSULTA = ", sql.toString());

		PreparedStatement ps = conn.prepareStatement(sql.toString());
		// The interval is the only placeholder in either query.
		ps.setString(1, numMeses);
		ResultSet result = ps.executeQuery();

		// The list is created on the first row, so no rows leaves it null.
		List<Pedido> novosConsulta = null;
		while (result.next()) {
			if (novosConsulta == null) novosConsulta = new ArrayList<>();

			// Pedido
			Pedido pedido = new Pedido();

			pedido.setId(0); // id

			// "SAR.12.345" yields "345" after the last dot; the "#" search then finds nothing
			// (index -1) and keeps the whole text, giving 345. A non-numeric remainder throws
			// NumberFormatException and aborts the load.
			String num_ped_sar = result.getString("num_ped_sar");
			if (num_ped_sar != null && num_ped_sar.contains("SAR")) {
				num_ped_sar = num_ped_sar.substring(num_ped_sar.lastIndexOf(".") + 1);
				pedido.setNumero(Integer.parseInt(num_ped_sar.substring(num_ped_sar.lastIndexOf("#") + 1).trim())); // numero
			} else {
				pedido.setNumero(0); // numero
			}
			pedido.setIdErp(result.getInt("id_pedido")); // id_erp
			pedido.setNumeroErp(result.getInt("numero")); // numero_erp

			// Codes 1 to 4 map in order to pending, released, emitted and cancelled; any other
			// code is treated as sent.
			int stat = result.getInt("situa");
			if (Global.sistema.equals("gerente")) {
				if (stat == 1) pedido.setStatus(Pedido.STATUS_PENDENTE);
				else if (stat == 2) pedido.setStatus(Pedido.STATUS_LIBERADO);
				else if (stat == 3) pedido.setStatus(Pedido.STATUS_EMITIDO);
				else if (stat == 4) pedido.setStatus(Pedido.STATUS_CANCELADO);
				else pedido.setStatus(Pedido.STATUS_ENVIADO);
			} else {
				// In sig both 3 and 4 count as emitted and 5 as cancelled; other codes are treated
				// as sent.
				if (stat == 1) pedido.setStatus(Pedido.STATUS_PENDENTE);
				else if (stat == 2) pedido.setStatus(Pedido.STATUS_LIBERADO);
				else if (stat == 3) pedido.setStatus(Pedido.STATUS_EMITIDO);
				else if (stat == 4) pedido.setStatus(Pedido.STATUS_EMITIDO);
				else if (stat == 5) pedido.setStatus(Pedido.STATUS_CANCELADO);
				else pedido.setStatus(Pedido.STATUS_ENVIADO);
			}

			pedido.setData(result.getDate("data")); // data

			pedido.setCliente(mapaCliente.get(result.getInt("clien"))); // cliente

			pedido.setFormapag(mapaFormaPag.get(result.getInt("id_formapag"))); // formapag

			// Single quotes are stripped from the observation before storing it.
			pedido.setObservacao(result.getString("obs") == null ? "" : result.getString("obs").replace("'", "")); // observacao
			pedido.setPauta(mapaPauta.get(result.getInt("id_pauta")));

			pedido.setMd5(result.getString("md5")); // md5

			pedido.setPermiteFlex(result.getInt("ped_flex") == 1);

			pedido.setDescontoV(result.getDouble("descv"));
			pedido.setDescontoP(result.getDouble("descp"));
			pedido.setTotal(result.getDouble("total"));

			// gerente stores the surcharge value directly in acrev.
			if (Global.sistema.equals("gerente")) pedido.setVlAcrescimo(result.getDouble("acrev"));
			else {
				// sig stores a percentage, so the value is taken back out of the total: total 110
				// with 10% gives 110 / 110 * 10 = 10; a 0% rate gives 0.
				double total = result.getDouble("total");
				double tx_acrescimo = result.getDouble("tx_acrescimo");
				double vl_acrescimo = total / (tx_acrescimo + 100) * tx_acrescimo;
				pedido.setVlAcrescimo(vl_acrescimo);
			}


			// In gerente, tipo "N" is a sale and anything else a bonus; sig orders are all sales.
			if (Global.sistema.equals("gerente")) {
				if (result.getString("tipo").equals("N")) pedido.setTipo(Pedido.TIPO_VENDA);
				else pedido.setTipo(Pedido.TIPO_BONIFICACAO);
			} else {
				pedido.setTipo(Pedido.TIPO_VENDA);
			}

			// Itens
			pedido.setPedItens(mapaItem.get(pedido.getIdErp()));
			// The emission-date column name differs per schema, matching each SELECT.
			if (Global.sistema.equals("gerente")) {
				pedido.setDataEmissao(result.getDate("dtemi"));
			} else {
				pedido.setDataEmissao(result.getDate("data_emissao"));
			}
			novosConsulta.add(pedido);
		}

// Fim pedidos consulta

		ConnectionManager.closeAll(ps, result);

		return novosConsulta;
	}

	/**
	 * Monta a lista de itens de pedidos consulta
	 */
	private SparseArray<List<ItemPedido>> buscarItensPedConsulta(java.util.Date dataSync, Empresa empresa, String numMeses) throws Exception {
		// Maps id_pedido to its items, each list kept in the ordem order returned by the query.
		SparseArray<List<ItemPedido>> mapaItens = new SparseArray<>();

		// Mapas
		SparseArray<Produto> mapaProduto = buscaMapaProduto();
		// Same schema choice as selectAllPedConsulta: "gestao" or, for gerente, "gerente" for
		// anything else.
		String schemaTES = schemaTes();

		StringBuilder sql;
		if (Global.sistema.equals("gerente")) {    // Gerente
			if (!schemaTES.equals("gestao")) schemaTES = "gerente";

			sql = new StringBuilder();
			// The IPI value is derived from the base and the rate, e.g. base 200 at 10% gives 20.
			sql.append(" SELECT a.id_pedido, a.produ, a.qtd, a.pruni, a.descp, a.descv, a.obs, " +
					"       a.preco_pauta, a.vl_flex, a.comis, a.preco_com_ipi, a.bc_ipi, " +
					"       (a.bc_ipi * a.aliq_ipi/100) as vl_ipi, a.bc_icmsst, a.vl_icmsst, a.vl_totliq, a.num_oc, a.item_oc" +
					"   FROM gerente.peditens A");
			sql.append("   LEFT OUTER JOIN " + schemaTES + ".tes B ON (a.id_tes=b.id_tes) ");
			sql.append("  WHERE a.id_pedido IN(SELECT c.id_pedido" +
					"                         FROM gerente.pedidos C" +
					"                         LEFT OUTER JOIN gerente.clientes D on (d.id_cliente=c.clien)");
			sql.append("                       WHERE (c.cod_vendedor="+ empresa.getRepresentante().getCodigo() +" OR d.cod_vendedor="+ empresa.getRepresentante().getCodigo() +")");
			if (dataSync != null)
			sql.append(" AND coalesce(c.dtemi,c.data) >='" + Util.formatDateDB(dataSync) + "'");
			sql.append("   AND c.id_empresa = " + empresa.getIdERP());
			// The final parenthesis closes the IN subquery; the interval placeholder sits inside
			// it.
			sql.append("   AND c.data>=(NOW()-CAST(? AS INTERVAL)))");

			// Filtering on b.operacional in WHERE drops items whose TES has no matching row,
			// despite the outer join.
			sql.append("   AND a.total>0 " +
					"  AND b.operacional=1 ORDER BY id_pedido, ordem");
		} else {    // Sig
			if (schemaTES.equals("gestao")) {}

			sql = new StringBuilder();
			// Where id_varprod is set, it replaces produ, undoing the swap insertItemSig makes for
			// linked products.
			sql.append(" SELECT id_pedido, CASE WHEN id_varprod>0 THEN id_varprod ELSE produ END AS produ, qtd, pruni, descp, descv, obs, " +
					"       preco_pauta, vl_flex, comis, " +
					"       ipi as vl_ipi, bc_icmsst, vl_icmsst, vl_totliq " +
					"  FROM sig.peditens " +
					" WHERE id_pedido IN(SELECT id_pedido" +
					"                        FROM sig.pedidos" +
					"                      WHERE cod_vendedor = " + empresa.getRepresentante().getCodigo());
			if (dataSync != null)
				sql.append(" AND coalesce(data_emissao,data) >='" + Util.formatDateDB(dataSync) + "'");
			sql.append("   AND id_empresa = " + empresa.getIdERP());
			sql.append("   AND data>=(NOW()-CAST(? AS INTERVAL))" +
					"   AND tipo = 'P')" +
					"   AND total > 0 ORDER BY id_pedido, ordem");
		}

		Log.d("SQL ITENS PEDIDO CONSULTA =", sql.toString());

		PreparedStatement cmd = conn.prepareStatement(sql.toString());
		cmd.setString(1, numMeses);
		ResultSet result = cmd.executeQuery();

		while (result.next()) {
			ItemPedido item = new ItemPedido();

			item.setId(0); // id

			// The product comes from the local map; an id not stored locally gives a null product.
			item.setProduto(mapaProduto.get(result.getInt("produ")), false); // produto

			item.setQuantidade(result.getDouble("qtd"), false); // quantidade

			item.setValor(result.getDouble("pruni")); // valor
			item.setDescontoP(result.getDouble("descp")); // descontop
			item.setDescontoV(result.getDouble("descv")); // descontov
			item.setObservacao(result.getString("obs") == null ? "" : result.getString("obs").replace("'", "")); // observacao
			item.setPrecoPauta(result.getDouble("preco_pauta")); // preco_pauta
			item.setVlFlex(result.getDouble("vl_flex")); // vl_flex
			item.setPercComissao(result.getDouble("comis")); // perc_comissao
			item.setVlIpi(result.getDouble("vl_ipi")); // vl_ipi
			item.setBaseIcmsST(result.getDouble("bc_icmsst"));
			item.setVlIcmsST(result.getDouble("vl_icmsst")); // vl_icmsst
			item.setVlLiquido(result.getDouble("vl_totliq")); // vl_totliq

			// num_oc, item_oc, preco_com_ipi and bc_ipi are selected only by the gerente query, so
			// they are read only there.
			if (Global.sistema.equals("gerente")) {
				item.setNum_oc(result.getString("num_oc")); // num_oc
				item.setItem_oc(result.getString("item_oc")); // item_oc
			}

			List<ItemPedido> itens = mapaItens.get(result.getInt("id_pedido"));
			if (Global.sistema.equals("gerente")) {
				item.setPrecoComIpi(result.getInt("preco_com_ipi") == 1);
				item.setBaseIpi(result.getDouble("bc_ipi"));// bc_ipi
			}
			// A list is created on the first item of each order.
			if (itens == null) {
				itens = new ArrayList<>();
				mapaItens.put(result.getInt("id_pedido"), itens);
			}

			itens.add(item);
		}

		ConnectionManager.closeAll(cmd, result);
		return mapaItens;
	}

	/**
	 * Monta um mapa de clientes
	 *
	 * @throws Exception
	 */
	private SparseArray<Cliente> buscarMapaCliente() throws Exception {
		// Keyed by ERP id; clients sharing an ERP id overwrite each other, the last one read
		// winning.
		SparseArray<Cliente> mapaCliente = new SparseArray<>();
		ClienteDB db = new ClienteDB();

		// The local filter uses the company's local id, not its ERP id.
		String where = "A.id_empresa = " + Global.getEmpresa().getId();

		List<Cliente> clientes = db.selectAll(parent.getApplicationContext(), where, null, 0);
		for (Cliente cliente : clientes) {
			mapaCliente.put(cliente.getIdErp(), cliente);
		}

		return mapaCliente;
	}

	/**
	 * Monta um mapa de formas de pagamento
	 *
	 * @throws Exception
	 */
	private SparseArray<FormaPagamento> buscarFormasPagamento() throws Exception {
		// All local payment forms are loaded, without a company filter.
		SparseArray<FormaPagamento> mapaFormapag = new SparseArray<>();
		FormaPagamentoDB db = new FormaPagamentoDB();

		List<FormaPagamento> formasPag = db.selectAll(parent.getApplicationContext());
		for (FormaPagamento formapag : formasPag) {
			mapaFormapag.put(formapag.getIdErp(), formapag);
		}

		return mapaFormapag;
	}

	/**
	 * Monta um mapa de pautas
	 *
	 * @throws Exception
	 */
	private SparseArray<Pauta> buscarPautas() throws Exception {
		SparseArray<Pauta> mapaPautas = new SparseArray<>();
		PautaDB db = new PautaDB();

		// Price lists are filtered by the company's local id.
		List<Pauta> pautas = db.selectAll(parent.getApplicationContext(), Global.getEmpresa().getId());
		for (Pauta pauta : pautas) {
			mapaPautas.put(pauta.getIdErp(), pauta);
		}

		return mapaPautas;
	}

	/**
	 * Monta um mapa de produtos
	 *
	 * @throws Exception
	 */
	private SparseArray<Produto> buscaMapaProduto() throws Exception {
		// Keyed by ERP id, the value stored in peditens.produ.
		SparseArray<Produto> mapaProduto = new SparseArray<>();
		ProdutoDB db = new ProdutoDB();

		String where = "A.id_empresa = " + Global.getEmpresa().getId();

		List<Produto> produtos = db.selectAll(parent.getApplicationContext(), where, null, 0, null);
		for (Produto produto : produtos) {
			mapaProduto.put(produto.getIdErp(), produto);
		}

		return mapaProduto;
	}

	/**
	 * Calcula o percentual de comissao de um item de pedido consultando a estrutura de preco ou
	 * as informacoes do representante
	 *
	 * @throws Exception
	 */
	private Double calculaComissaoItem(ItemPedido item, Pedido pedido) throws Exception {
		// Starts from the item's own percentage; the steps below may scale it or replace it.
		Double perc = item.getPercComissao();

		String schemaTES = schemaTes();
		if (schemaTES.equals("gestao")) {}
		else schemaTES = "gerente";

		// Verifica se existe TES que gere comissao
		String sql = "  FROM " + schemaTES + ".tes";
		// Whether a row exists for the order's TES decides the path; with none the item gets 0.0
		// commission.
		PreparedStatement ps = conn.prepareStatement("SELECT gerar_comissao" + sql + " WHERE id_tes = ?");
		ps.setInt(1, tesCfg.getTES(pedido.getCliente().isConsFinal(), pedido.getTipo()));
		ResultSet result = ps.executeQuery();
		if (result.next()) {
			String bcComissao = null;

			// Pega a base de calculo de comissao da pauta
			Pauta pauta = pedido.getPauta();
			// The commission base comes from the price list; only when that price list has no row
			// is the vendor's base used, and without a price list the base stays null.
			if (pauta != null) {
				sql = "SELECT bc_comissao" +
						"  FROM gestao.pauta" +
						" WHERE id_pauta = ?";
				ConnectionManager.closeAll(ps, result);
				ps = conn.prepareStatement(sql);
				ps.setInt(1, pedido.getPauta().getIdErp());
				result = ps.executeQuery();
				if (result.next()) {
					bcComissao = result.getString("bc_comissao");
				} else {
					// Base de calculo de comissao do vendedor
					sql = "SELECT bc_comissao" +
							"  FROM gestao.vendedor" +
							" WHERE id_vendedor = ?";
					ConnectionManager.closeAll(ps, result);
					ps = conn.prepareStatement(sql);
					ps.setInt(1, Global.getEmpresa().getRepresentante().getIdErp());
					result = ps.executeQuery();
					if (result.next()) {
						bcComissao = result.getString("bc_comissao");
					}
				}
			}

			// Busca o percentual de comissao
			if (bcComissao != null && !bcComissao.isEmpty()) {
				Double percVariacao = 0.0;

				// Price variation against the list price: with a value discount, total 90 for 10
				// units at list price 10 gives 90; otherwise unit value 11 at list 10 gives 110.
				if(item.getDescontoV() > 0){
					percVariacao = ((item.getTotal() / item.getQuantidade())  / item.getPrecoPauta() * 100);
				}
				else{
					percVariacao = (item.getValor()  / item.getPrecoPauta() * 100);
				}

				// Picks the lowest band whose variation range contains the value; a null rate
				// counts as 100, leaving the percentage unchanged.
				sql = "SELECT coalesce(tx_bc_comissao, 100) AS tx_bc_comissao" +
						"  FROM gestao.bccomissao" +
						" WHERE id_empresa = ?" +
						"   AND grupo      = ?" +
						"   AND ? BETWEEN tx_var_preco1 AND tx_var_preco2" +
						" ORDER BY  faixa" +
						" LIMIT 1";
				ConnectionManager.closeAll(ps, result);
				ps = conn.prepareStatement(sql);
				ps.setInt(1, Global.getEmpresa().getIdERP());
				ps.setString(2, bcComissao);
				ps.setDouble(3, percVariacao);

				result = ps.executeQuery();
				if (result.next()) {
					// Scales the percentage, e.g. 5% with a 80 rate gives 4%.
					perc = perc * result.getDouble("tx_bc_comissao") / 100;
				}
			}
		} else {
			// Sem TES cadastrada nao ha comissao
			ConnectionManager.closeAll(ps, result);
			return 0.0;
		}

		// Se a comissão continua zerada usa a taxa de comissão do representante
		if (perc == null || perc <= 0) {
			if (Global.getEmpresa().getRepresentante().getTaxaComissao() > 0) {
				perc = Global.getEmpresa().getRepresentante().getTaxaComissao();
			}
		}

		ConnectionManager.closeAll(ps, result);
		return perc;
	}

	/**
	 * Retorna a situação tributária a ser aplicada para o item de acordo com a tributação básica
	 *
	 * @throws Exception
	 */
	private int buscaST(String grupo, int tes) throws Exception {
		// The company whose ST groups apply may differ from the current one, per gestao.tabcomp.
		int idempresa = buscaEmpresaGrupoSt();

		PreparedStatement ps = conn.prepareStatement(
				"SELECT id_st FROM gestao.grupost WHERE id_tes   = " + tes +
						"   AND grupo_st = ?" +
						"   AND id_empresa = " + idempresa + ";");
		ps.setString(1, grupo);
		ResultSet result = ps.executeQuery();
		int retorno = 0;
		// An exact match on TES is preferred; otherwise the generic row with id_tes 0 is tried,
		// and with neither the result is 0.
		if (result.next()) {
			retorno = result.getInt("id_st");
		} else {
			ConnectionManager.closeAll(ps, result);
			ps = conn.prepareStatement(
					"SELECT id_st FROM gestao.grupost WHERE id_tes = 0" +
							"   AND grupo_st = ?" +
							"   AND id_empresa = " + idempresa);
			ps.setString(1, grupo);
			result = ps.executeQuery();
			if (result.next()) {
				retorno = result.getInt("id_st");
			}
		}

		ConnectionManager.closeAll(ps, result);

		return retorno;
	}

	/**
	 * Retorna a empresa que será pesquisada para a configuração de st
	 *
	 * @throws Exception
	 */
	private int buscaEmpresaGrupoSt() throws Exception {
		// When the company shares its grupost table with another, that company's id is used;
		// otherwise its own ERP id.
		int idEmpresa = Global.getEmpresa().getIdERP();

		PreparedStatement ps = conn.prepareStatement(
				"SELECT id_empresa_tabcomp" +
				"  FROM  gestao.tabcomp" +
				" WHERE nome_tabcomp = 'grupost'" +
				"   AND id_empresa = " + idEmpresa);

		ResultSet result = ps.executeQuery();
		int retorno;
		if (result.next()) {
			retorno = result.getInt("id_empresa_tabcomp");
		} else {
			retorno = Global.getEmpresa().getIdERP();
		}

		ConnectionManager.closeAll(ps, result);

		return retorno;
	}


	/**
	 * Monta um mapa da situação tributária a ser aplicada para cada item de acordo com a tributação básica
	 *
	 * @throws Exception
	 */
	private SparseIntArray buscaST(List<ItemPedido> itens) throws Exception {

		// Maps product ERP id to id_st; products with no matching ST are absent and read as 0.
		SparseIntArray st = new SparseIntArray();

		// An empty list returns early, which also avoids building an empty IN() clause.
		if (itens.size() == 0) {
			return st;
		}

		// Builds a comma-separated id list, e.g. "10,11,12".
		String idProdutos = "";
		for (ItemPedido item : itens) {
			if (!idProdutos.equals("")) {
				idProdutos += ",";
			}

			idProdutos += item.getProduto().getIdErp();
		}

		int idMatriz;
		// Products are looked up under the parent company in gerente, and in sig under the ERP id
		// less 9000 when it exceeds 9000.
		if (Global.sistema.equals("gerente")) idMatriz = Global.getEmpresa().getIdMatriz();
		else idMatriz = (Global.getEmpresa().getIdERP() > 9000 ? Global.getEmpresa().getIdERP() - 9000 : Global.getEmpresa().getIdERP());

		StringBuilder sql = new StringBuilder("SELECT A.id_erp, B.id_st" +
				"  FROM gestao.produto A " +
				" LEFT OUTER JOIN gestao.st B ON (B.codigo = A.cod_st)");

		// The ST table is always filtered by the parent company, and filtering B in WHERE drops
		// products that have no ST row.
		sql.append(" WHERE A.id_empresa = " + idMatriz +
				" AND B.id_empresa = " + Global.getEmpresa().getIdMatriz() +
				" AND A.id_erp IN(" + idProdutos + ");");

		Log.d("qweqweqweqwe", sql.toString());

		PreparedStatement ps = conn.prepareStatement(sql.toString());
		ResultSet result = ps.executeQuery();

		while (result.next()) {
			st.put(result.getInt(1), result.getInt(2));
		}

		ConnectionManager.closeAll(ps, result);

		return st;
	}

	/**
	 * A null id returns null without querying.
	 */
	private Integer findTesByCliente(Integer idCliente) throws SQLException, WarningException {
		if(idCliente == null) return null;

		TesConfigPGSQL tesPGSQL = new TesConfigPGSQL(conn);
		return tesPGSQL.findTesByCliente(idCliente);
	}
	
	/**
	 * Stores the last reserved number so the next reservation starts after it.
	 */
	private void atualizaNumeroPedidoSarCfg(int numped) throws Exception {
		String update  = " SET numped_gestao=" + numped;
		String where = " WHERE id_empresa=" + Global.getEmpresa().getIdERP() + ";";
		PreparedStatement ps = conn.prepareStatement("UPDATE gestao.sarcfg" +  update + where);
		ps.executeUpdate();
		ps.close();
	}
	
	/**
	 * Reserva o próximo número livre a partir do registrado na sarcfg
	 */
	private Integer buscaNumero() throws Exception {
		String update  = "";
		// FOR UPDATE locks the sarcfg row until the surrounding transaction ends, so concurrent
		// senders for the same company wait instead of reading the same number.
		String where = " WHERE id_empresa= " + Global.getEmpresa().getIdERP() + " FOR UPDATE;";

		PreparedStatement ps = conn.prepareStatement("SELECT numped_gestao FROM gestao.sarcfg" + update + where);
		ResultSet result = ps.executeQuery();
		int numped = 0;
		if (result.next()) {
			numped = result.getInt("numped_gestao");
			// A zero or missing counter returns null, which makes the callers use the highest
			// existing number plus one.
			if (numped == 0) {
				ConnectionManager.closeAll(ps, result);
				return null;
			}
		} else {
			ConnectionManager.closeAll(ps, result);
			return null;
		}
		
		ConnectionManager.closeAll(ps, result);
		// Candidate is the stored number plus one; up to 100 existing numbers at or above it are
		// scanned in order, skipping consecutive ones: stored 100 with 101, 102 and 104 taken
		// gives 103.
		Integer numpedAtualizado = ++numped;

		StringBuilder query = new StringBuilder("SELECT numero");
		query.append("  FROM " + Global.sistema + ".pedidos");
		query.append(" WHERE id_empresa =");
		query.append(Global.getEmpresa().getIdERP());
		query.append("   AND numero >= ");
		query.append(numpedAtualizado);
		if (Global.sistema.equals("sig")) {
			query.append(" AND tipo = 'P'");
		}
		query.append(" ORDER BY numero LIMIT 100;");

		PreparedStatement ps2 = conn.prepareStatement(query.toString());
		ResultSet result2 = ps2.executeQuery();
		
		// The loop stops at the first gap, which is the number returned.
		while(result2.next()){
			int num = result2.getInt("numero");
			if(num == numpedAtualizado.intValue()) numpedAtualizado++;
			else break;
		}

		// The reserved number is written back before returning, within the same transaction as the
		// lock.
		atualizaNumeroPedidoSarCfg(numpedAtualizado.intValue());
		ConnectionManager.closeAll(ps2, result2);
		
		return numpedAtualizado;
	}

	/**
	 * Busca o número do último pedido digitado para manter o padrão no sistema
	 *
	 * @throws Exception
	 */
	private Integer buscaMaiorNumeroPedido() throws Exception {
		// Highest number plus one for the company, counting only tipo 'P' in sig; with no orders
		// the result is 1.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT coalesce(MAX(numero),0)+1 as numero " +
				 "FROM "+Global.sistema+".pedidos " +
				"WHERE id_empresa = "+Global.getEmpresa().getIdERP());
		// Monta a query do sig
		if (Global.sistema.equals("sig")) sql.append(" AND tipo = 'P'");

		PreparedStatement ps = conn.prepareStatement(sql.toString());
		ResultSet result = ps.executeQuery();
		Integer numero = null;
		if (result.next()) {
			numero = result.getInt("numero");
		}

		ConnectionManager.closeAll(ps, result);

		return numero;
	}

	/**
	 * Retorna o tipo de frete
	 *
	 * @throws Exception
	 */
	private Integer buscaTipoFrete() throws Exception {
		// A null registry value becomes 3; with no registry row the result is null, which insert
		// also treats as 3.
		String update  = "";
		String sql = "SELECT coalesce(valor::int,3) as valor FROM gestao.registro WHERE chave='" + Global.getEmpresa().getIdERP() + "/ConfigSIS' and nome='Tipo Frete'";

		PreparedStatement ps = conn.prepareStatement(update + sql);
		ResultSet result = ps.executeQuery();
		Integer tipo = null;
		if (result.next()) {
			tipo = result.getInt("valor");
		}

		ConnectionManager.closeAll(ps, result);

		return tipo;
	}
	
	/**
	 * Each call creates a new StIcmsPGSQL on the same connection.
	 */
	public boolean isStExclusiva(Integer idTes) throws Exception{
	
		StIcmsPGSQL stIcmsPGSQL = new StIcmsPGSQL(conn);
		
		return stIcmsPGSQL.isStExclusiva(idTes);
	}
	
	public Integer findSTExclusivoByTES(Integer idTes, Integer cst) throws Exception{
		
		StIcmsPGSQL stIcmsPGSQL = new StIcmsPGSQL(conn);
		
		return stIcmsPGSQL.findSTExclusivoByTES(idTes, cst);
	}
	
	/**
	 * Each call creates a new ProdutoPGSQL on the same connection.
	 */
	public ProdutoMedidas buscaProdutoMedidas(Integer idProduto) throws Exception{
		ProdutoPGSQL prodPGSQL = new ProdutoPGSQL(conn);
		return prodPGSQL.buscaProdutoMedidas(idProduto);
	}
	
	/**
	 * Returns the schema of the first table named tes in information_schema, or null if there is
	 * none.
	 */
	private String schemaTes() throws Exception {
		PreparedStatement ps = conn.prepareStatement("SELECT table_schema FROM information_schema.tables WHERE table_name='tes'");
		ResultSet result = ps.executeQuery();
		
		String retorno = null;
		if (result.next()) retorno = result.getString("table_schema");
		
		ConnectionManager.closeAll(ps, result);
		
		return retorno;	
	}
}
