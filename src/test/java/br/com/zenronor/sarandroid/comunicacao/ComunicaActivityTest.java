/*
 * Drives ComunicaActivity end to end against the PostgreSQL ERP database that ErpDb reaches, then
 * checks both the device's SQLite tables and the ERP side. Before every test, registraEmpresa
 * saves a company whose connections point at that database. Each test then reloads the ERP with
 * the rows from erp, whose argument becomes the representative's exp_sar column. sincroniza opens
 * the screen, may pick a sync type, presses the connect button and blocks on the AtualizaDados
 * thread, then drains the main looper so the results it posted land. assertDone, feedback and
 * local then read the outcome: the started HomeActivity, the result lines and single values from
 * the device database.
 */
package br.com.zenronor.sarandroid.comunicacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.zenronor.sarandroid.AtualizacaoApp;
import br.com.zenronor.sarandroid.ConfigActivity;
import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.HomeActivity;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.database.DatabaseHelper;
import br.com.zenronor.sarandroid.database.EmpresaDB;
import br.com.zenronor.sarandroid.vo.Config;
import br.com.zenronor.sarandroid.vo.Empresa;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sync with the ERP stand-in (a real PostgreSQL, see stubs/erp) the way the user runs it: the
 * company registered as ConfigActivity saves it, ComunicaActivity's type chosen and its button
 * pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class ComunicaActivityTest {
	/**
	 * Item positions that sincroniza hands to the type dropdown's click listener; no test here
	 * selects position 2.
	 */
	static final int APENAS_PEDIDOS = 0, PARCIAL = 1, TOTAL = 3;

	/**
	 * Application context, set before each test, used both to save the company and to open the
	 * device database in local.
	 */
	private Context ctx;

	/** The ERP rows of company 1 and representative 1 (password 123), dated ten days ago. */
	static String[] erp(int expSar) {
		// ErpDb.reset runs these statements in this order after reloading the schema, and later
		// rows refer to earlier ids: order 70 points at client 500, and its item points at order
		// 70. The setval calls move the id sequences to the fixed ids 500 and 70, so the next id
		// PostgreSQL hands out is 501 or 71. Rows the app inserts later, such as the new client
		// and order in enviaClienteNovoEPedidoFechado, therefore do not collide with the seeded
		// ones.
		return new String[] {
			"INSERT INTO gestao.empresa VALUES (1, 'Empresa Teste', 'Empresa Teste Ltda', '11222333000181', 1, 'SP', 1)",
			"INSERT INTO gestao.sarcfg (id_empresa, origem_descmax, bloq_preco_pedido, ativa_grupost, ativar_prod_pauta, preco_padrao,"
					+ " preco_com_ipi, tp_estoque, numped_gestao, id_tes_dentro, id_tes_dentro_cf, id_tes_fora, id_tes_fora_cf, cod_pauta1)"
					+ " VALUES (1, 'V', 0, 0, 1, 0, 0, 'E', 0, 1, 2, 1, 2, 1)",
			"INSERT INTO gestao.vendedor (id_vendedor, id_empresa, codigo, nome, taxa_com, forma_pag, cod_supervisor, taxa_com_super,"
					+ " forma_pag_super, desconto_max, permitir_flex, vl_ped_minimo, desc_rateio_com, origem_com, exp_sar, senha, bc_comissao, cod_pauta1)"
					+ " VALUES (7, 1, 1, 'Rep Teste', 5, 'F', 0, 0, 'F', 10, 1, 0, 0, 0, " + expSar + ", '123', '', 1)",
			"INSERT INTO gestao.flex VALUES (7, 1, 50)",
			"INSERT INTO gestao.municipio VALUES (10, 'Campinas', 'SP', 3509502), (11, 'Curitiba', 'PR', 4106902)",
			"INSERT INTO gestao.formapag VALUES (20, 1, 1, 'A vista', 1, 1, 0, 0, 1, 0, 1, current_date - 10)",
			"INSERT INTO gestao.grupo VALUES (1, 1, 1, current_date - 10, 10, 0)",
			"INSERT INTO gestao.marca VALUES (1, 1, 'Marca')",
			"INSERT INTO gestao.st VALUES (1, 1, 1, 0, 0)",
			"INSERT INTO gestao.sticms VALUES (1, 1, 'SP', NULL, 100, 18, NULL, 0, 0, 0, 1, current_date - 10)",
			"INSERT INTO gestao.tes (id_tes, codigo, id_empresa, ativo, tes_valida_cons_final, tipo_sar, operacional, gerar_comissao, usar_st_exclusiva)"
					+ " VALUES (1, 1, 1, 1, 0, 1, 1, 1, 0), (2, 2, 1, 1, 1, 1, 1, 1, 0)",
			"INSERT INTO gestao.produto (id_produto, id_erp, id_empresa, codigo, referencia, descricao, ativo, unidade, tipo, vl_preco1, vl_preco2,"
					+ " vl_preco3, dt_atual, grupo_st, classe_abc, taxa_comissao, cod_st, lote_mul_venda, permitir_dif_lote, preco_promocional,"
					+ " tx_desc_lote, id_prodvinc, vol_m3, peso_liquido, qtd_volume, cod_grupo, cod_subgrupo, cod_marca, lista_pauta, cod_estlocal)"
					+ " VALUES (1, 101, 1, '0001', 'R1', 'Parafuso', 1, 'UN', '00', 2, 2, 2, current_date - 10, '', 'A', 5, 1, 0, 1, 0, 0, 0, 0, 0.01, 1, 1, 1, 1, 1, 1),"
					+ " (2, 102, 1, '0002', 'R2', 'Porca', 1, 'UN', '00', 1, 1, 1, current_date - 10, '', 'B', 5, 1, 0, 1, 0, 0, 0, 0, 0.01, 1, 1, 1, 1, 1, 1)",
			"INSERT INTO gestao.estsaldo VALUES (101, 1, 1, 100, 0, 0), (102, 1, 1, 50, 0, 0)",
			"INSERT INTO gestao.pauta (id_pauta, id_empresa, codigo, ativo, num_pauta, dt_cadast, descricao, obs, pauta_exclusiva_cliente,"
					+ " tp_desconto, bloq_descontos, dt_atual) VALUES (30, 1, 1, 1, '1', current_date - 10, 'Pauta', '', 0, 0, 0, current_date - 10)",
			"INSERT INTO gestao.pauxpro VALUES (30, 101, 0, 2, 2, 2, 0, 0), (30, 102, 0, 1, 1, 1, 0, 0)",
			"INSERT INTO gestao.descpromo VALUES (40, 1, 1, 'Promo', current_date - 10, current_date + 10, 101, NULL, NULL, NULL, 5, 1, 0, 1, current_date - 10, NULL)",
			"INSERT INTO gerente.clientes (id_cliente, cod_vendedor, ativo, dt_atual, id_municipio, cod_pauta, tx_desc_fatura, razao, fantasia, pessoa,"
					+ " cons_final, cgcpf, suf_cgcpf, inscricao, indicador_ie, endereco, num_endereco, bairro, cep, ddd, telefone, email, obs, dt_cadast,"
					+ " cod_formapag, st_especifica, desc_cliente_rede, inativo, limite_credito) VALUES (500, 1, 1, current_date - 10, 10, 1, 0,"
					+ " 'Cliente ERP Ltda', 'Cliente ERP', 1, 0, '44555666', '0001-90', '123', 1, 'Rua A', '1', 'Centro', '13000000', '19', '33334444',"
					+ " 'a@b.invalid', '', current_date - 100, 1, '', 0, 0, 1000)",
			"SELECT setval('gerente.clientes_id_cliente_seq', 500)",
			"INSERT INTO gerente.ctr VALUES (60, 1, 1, 'NF', '900', '900/1', 500, 70, current_date - 40, current_date - 10, 80, 0, 80, 'A', NULL)",
			"INSERT INTO gerente.pedidos (id_pedido, numero, id_empresa, data, dtemi, situa, clien, cod_vendedor, cod_formapag, total, tipo, num_ped_sar, num_pauta)"
					+ " VALUES (70, 900, 1, current_date - 20, current_date - 19, 4, 500, 1, 1, 20, 'N', 'SAR.1.3', '1')",
			"SELECT setval('gerente.pedidos_id_pedido_seq', 70)",
			"INSERT INTO gerente.peditens (id_pedido, ordem, produ, qtd, pruni, total, obs, id_tes, bc_ipi, aliq_ipi) VALUES (70, 1, 101, 10, 2, 20, '', 1, 0, 0)",
		};
	}

	/**
	 * Rebuilds and saves the same company before every test so each sync starts from identical
	 * settings.
	 */
	@Before
	public void registraEmpresa() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// forcarTotal is static and totalTrazOsDadosDoErp sets it, so it is cleared here before
		// each test.
		ComunicaActivity.forcarTotal = false;
		// The company as ConfigActivity saves it, its external connection pointing at the ERP
		Empresa emp = new Empresa();
		emp.setIdERP(1);
		emp.setIdMatriz(1);
		emp.getRepresentante().setCodigo(1);
		emp.getRepresentante().setPassword("123");
		// Both the external and internal connections get the same ErpDb settings, so the sync
		// reaches the test database whichever one it uses.
		for (Config cfg : new Config[] {emp.getConfigExterna(), emp.getConfigInterna()}) {
			cfg.setHost(ErpDb.HOST);
			cfg.setPort(ErpDb.PORT);
			cfg.setDbname(ErpDb.DB);
			cfg.setUser(ErpDb.USER);
			cfg.setPassword(ErpDb.PASSWORD);
		}
		// no FTP, as the screen leaves those fields empty
		emp.getConfigFTP().setServidorFTP("");
		emp.getConfigFTP().setUsuarioFTP("");
		emp.getConfigFTP().setPasswordFTP("");
		// Placed in Global before salvar, which receives only the context.
		Global.setEmpresa(emp);
		new EmpresaDB().salvar(ctx);
	}

	/** Opens ComunicaActivity, picks the type (unless forced) and presses Sincronizar; returns once the sync ended. */
	private ComunicaActivity sincroniza(int tipo) throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// they are looked up.
		ComunicaActivity a = Robolectric.buildActivity(ComunicaActivity.class).setup().get();
		AutoCompleteTextView sp = a.findViewById(R.id.spTipoConexao);
		// A negative tipo skips the selection and leaves the type the screen chose by itself. The
		// listener is called directly, with a null parent and the position passed as both position
		// and id.
		if (tipo >= 0)
			sp.getOnItemClickListener().onItemClick(null, sp, tipo, tipo);
		a.findViewById(R.id.btConectarConexao).performClick();
		// The button hands the work to the AtualizaDados thread kept in threadAtualizaDados; a
		// null there means the click started nothing.
		AtualizaDados t = a.threadAtualizaDados;
		assertNotNull("a sync started", t);
		// join waits at most two minutes. A thread still running after that makes later assertions
		// fail instead of hanging the test. Idling the main looper afterwards runs what the thread
		// posted, such as result lines, dialogs and the start of HomeActivity, because Robolectric
		// holds those messages until then.
		t.join(120_000);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Joins the text of every child of the result layout, one per line, to serve as the failure
	 * message; it casts each child to TextView.
	 */
	private static String feedback(ComunicaActivity a) {
		StringBuilder sb = new StringBuilder();
		ViewGroup g = a.findViewById(R.id.layoutResultConexao);
		for (int i = 0; i < g.getChildCount(); i++)
			sb.append(((TextView) g.getChildAt(i)).getText()).append('\n');
		return sb.toString();
	}

	/**
	 * A sync counts as finished when the screen started HomeActivity and is finishing itself. With
	 * no started activity, the screen's result text becomes the failure message.
	 */
	private void assertDone(ComunicaActivity a) {
		Intent home = shadowOf(a).getNextStartedActivity();
		assertNotNull(feedback(a), home);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * Opens the device database through the app's own helper and returns the first column of the
	 * first row as text. It returns null both when there are no rows and when that value is SQL
	 * NULL.
	 */
	private String local(String sql) {
		SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Each expected value follows from erp(1): two municipios, two active products, the two
	 * pauxpro rows, client 500, the receivable's balance of 80 and order 900.
	 */
	@Test
	public void totalTrazOsDadosDoErp() throws Exception {
		ErpDb.reset(erp(1));
		// as SplashScreen sends a new company (or one 7 days without sync, or a new version) here
		ComunicaActivity.forcarTotal = true;
		// With forcarTotal set and tipo -1, the screen must show Total on its own.
		ComunicaActivity a = sincroniza(-1);
		assertEquals("Total", ((TextView) a.findViewById(R.id.spTipoConexao)).getText().toString());
		assertDone(a);
		assertFalse(AtualizacaoApp.exigeComunicacaoTotal(ctx));
		// Both dates come from SQLite, so the expected day and the stored stamp use the same local
		// timezone.
		assertEquals(local("SELECT date('now', 'localtime')"), local("SELECT date(ultima_atualizacao) FROM empresa"));
		assertEquals("2", local("SELECT count(*) FROM municipio"));
		assertEquals("2", local("SELECT count(*) FROM produto WHERE ativo = 1"));
		assertEquals("Pauta", local("SELECT descricao FROM pauta"));
		assertEquals("2", local("SELECT count(*) FROM pauta_produto"));
		assertEquals("Promo", local("SELECT descricao FROM descpromo"));
		assertEquals("A vista", local("SELECT descricao FROM formapag"));
		assertEquals("500", local("SELECT id_erp FROM cliente"));
		assertEquals("80", local("SELECT saldo FROM conta_receber"));
		assertEquals("900", local("SELECT numero_erp FROM pedido_consulta"));
		// an item without a customer order number keeps it missing, not the text "null"
		assertNull(local("SELECT num_oc FROM peditem_consulta"));
		// Exactly one ERP log row shows the Total authentication.
		assertEquals("1", ErpDb.value("SELECT count(*) FROM gestao.log WHERE descricao LIKE 'Conexão Total autenticada%'"));
	}

	/**
	 * Running the Total first fills municipio, formapag, pauta and produto, which the client,
	 * order and item built below take their ids from.
	 */
	@Test
	public void enviaClienteNovoEPedidoFechado() throws Exception {
		ErpDb.reset(erp(1));
		assertDone(sincroniza(TOTAL));
		// a client made on the device and a closed order (status 1) for it
		SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
		// The client takes the local id of the municipio with id_erp 11, yet the ERP row is later
		// looked up with id_municipio 11, so the sent client carries the ERP id.
		db.execSQL("INSERT INTO cliente (id_empresa, ativo, razao, fantasia, pessoa, consfinal, cgcpf, suf_cgcpf, inscricao, id_municipio, md5, data_cadastro)"
				+ " SELECT 1, 1, 'Cliente Novo', 'Novo', 2, 1, '12345678909', '', 'ISENTO', id_municipio, '', date('now') FROM municipio WHERE id_erp = 11");
		// Order number 5 with status 1; FROM formapag yields one row because erp loads a single
		// payment form.
		db.execSQL("INSERT INTO pedido (id_empresa, numero, status, data, id_cliente, data_emissao, id_formapag, id_pauta, tipo, total)"
				+ " SELECT 1, 5, 1, date('now'), (SELECT id_cliente FROM cliente WHERE razao = 'Cliente Novo'), date('now'), id_formapag,"
				+ " (SELECT id_pauta FROM pauta), 1, 4 FROM formapag");
		db.execSQL("INSERT INTO peditem (id_pedido, id_produto, quantidade, valor, preco_pauta)"
				+ " SELECT (SELECT id_pedido FROM pedido WHERE numero = 5), id_produto, 2, 2, 2 FROM produto WHERE id_erp = 101");

		// APENAS_PEDIDOS sends what the device created. The ERP order is then found by its
		// num_ped_sar ending in the device order number 5.
		assertDone(sincroniza(APENAS_PEDIDOS));
		String idCliente = ErpDb.value("SELECT id_cliente FROM gerente.clientes WHERE razao = 'Cliente Novo' AND cod_vendedor = 1 AND id_municipio = 11");
		assertNotNull(idCliente);
		// The id the ERP gave the new client is written back to the local row.
		assertEquals(idCliente, local("SELECT id_erp FROM cliente WHERE razao = 'Cliente Novo'"));
		String idPedido = ErpDb.value("SELECT id_pedido FROM gerente.pedidos WHERE num_ped_sar = 'SAR.1.5' AND clien = " + idCliente);
		assertNotNull(idPedido);
		// qtd is cast to int so the text reads 2 and not a decimal form.
		assertEquals("101|2", ErpDb.value("SELECT produ || '|' || qtd::int FROM gerente.peditens WHERE id_pedido = " + idPedido));
		// After sending, the local order goes from status 1 to 2 and stores the ERP's id_pedido.
		assertEquals("2|" + idPedido, local("SELECT status || '|' || id_erp FROM pedido WHERE numero = 5"));
		// both syncs ended with their commit, no error shown, each disconnection logged as error-free
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The count of 2 covers the Total and the APENAS_PEDIDOS sync of this test; '7' is the
		// representative's id_vendedor in erp.
		assertEquals("2", ErpDb.value("SELECT count(*) FROM gestao.log WHERE descricao LIKE 'Conectado durante%Nenhum erro ocorreu.' AND id = '7'"));
		// the second sync of the session keeps the Total's stamp
		assertEquals(local("SELECT date('now', 'localtime')"), local("SELECT date(ultima_atualizacao) FROM empresa"));
	}

	@Test
	public void parcialTrazSoOQueMudouDesdeAUltima() throws Exception {
		ErpDb.reset(erp(1));
		assertDone(sincroniza(TOTAL));
		// Only some of these changes must reach the device. Product 101 changes with dt_atual
		// moved to today and is updated. Product 102 changes its description but keeps its old
		// date, so the device keeps Porca. Client 500 is renamed without a date change and keeps
		// its old razao locally. The client added today is received.
		ErpDb.exec("UPDATE gestao.produto SET descricao = 'Parafuso Inox', dt_atual = current_date WHERE id_erp = 101",
				"UPDATE gestao.produto SET descricao = 'Porca Velha' WHERE id_erp = 102",
				"UPDATE gerente.clientes SET razao = 'Cliente Renomeado' WHERE id_cliente = 500",
				"INSERT INTO gerente.clientes (cod_vendedor, ativo, id_municipio, razao, pessoa, cons_final, indicador_ie, endereco, bairro,"
						+ " dt_cadast, desc_cliente_rede, inativo, limite_credito) VALUES (1, 1, 11, 'Cliente de Hoje', 2, 1, 9, 'Rua B', 'Centro',"
						+ " current_date, 0, 0, 0)");

		assertDone(sincroniza(PARCIAL));
		assertEquals("Parafuso Inox", local("SELECT nome FROM produto WHERE id_erp = 101"));
		assertEquals("Porca", local("SELECT nome FROM produto WHERE id_erp = 102"));
		assertEquals("Cliente ERP Ltda", local("SELECT razao FROM cliente WHERE id_erp = 500"));
		assertEquals("1", local("SELECT count(*) FROM cliente WHERE razao = 'Cliente de Hoje'"));
		// One Parcial authentication is logged, apart from the earlier Total.
		assertEquals("1", ErpDb.value("SELECT count(*) FROM gestao.log WHERE descricao LIKE 'Conexão Parcial autenticada%'"));
	}

	@Test
	public void representanteSemExpSarERecusado() throws Exception {
		// erp(0) stores exp_sar 0 for the representative, and the sync is refused. The result
		// lines show ComunicaActivity.ERROR, no HomeActivity starts and a dialog gives the reason.
		// Nothing is copied to the device, and a Total is still required afterwards.
		ErpDb.reset(erp(0));
		ComunicaActivity a = sincroniza(TOTAL);
		assertTrue(feedback(a), feedback(a).contains(ComunicaActivity.ERROR));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("não está habilitado"));
		assertEquals("0", local("SELECT count(*) FROM municipio"));
		assertEquals("0", local("SELECT count(*) FROM produto"));
		assertTrue(AtualizacaoApp.exigeComunicacaoTotal(ctx));
		// the menu leads to the settings
		((Toolbar) a.findViewById(R.id.toolbar_comunica)).getMenu().performIdentifierAction(R.id.action_options_config, 0);
		assertEquals(ConfigActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the refused attempt is logged
		assertEquals("1", ErpDb.value("SELECT count(*) FROM gestao.log WHERE descricao LIKE 'Conexão Total falhou: Representante não está habilitado%'"));
	}
}
