/*
 * Robolectric tests for the order editor, the product picker and the item screen. seed puts the
 * company and its representative in Global and saves them. It clears the order held in Global,
 * then writes config, city, payment form, pauta, two products with their pauta prices and a client
 * tied to that pauta. The screens and the tests share the order through Global.pedido: a test
 * either leaves it null, so the editor starts a new one, or fills it before building the editor.
 * Background loads are awaited with espera, which polls the main looper. sql and num open a
 * DatabaseHelper for one statement and close it again.
 */
package br.com.zenronor.sarandroid.pedido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;

import br.com.zenronor.sarandroid.Global;
import br.com.zenronor.sarandroid.R;
import br.com.zenronor.sarandroid.cliente.BrowseClienteActivity;
import br.com.zenronor.sarandroid.database.ClienteDB;
import br.com.zenronor.sarandroid.database.DatabaseHelper;
import br.com.zenronor.sarandroid.database.EmpresaDB;
import br.com.zenronor.sarandroid.database.FormaPagamentoDB;
import br.com.zenronor.sarandroid.database.PautaDB;
import br.com.zenronor.sarandroid.database.PedidoDB;
import br.com.zenronor.sarandroid.database.ProdutoDB;
import br.com.zenronor.sarandroid.produto.BrowseProduto;
import br.com.zenronor.sarandroid.vo.Empresa;
import br.com.zenronor.sarandroid.vo.ItemPedido;
import br.com.zenronor.sarandroid.vo.Pauta;
import br.com.zenronor.sarandroid.vo.Pedido;
import br.com.zenronor.sarandroid.vo.Representante;

/**
 * The order editor (UpdatePedidoActivity and its pages), the product picker and the item screen,
 * on a company, a client, a payment form, a pauta and two products put in the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class PedidoEditorTest {

	Context ctx;

	@Before
	public void seed() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		Representante r = new Representante();
		r.setCodigo(7); r.setNome("JOAO"); r.setPassword("1"); r.setFormaPagComissao("F");
		Empresa e = new Empresa();
		e.setNome("ZENRONOR"); e.setRazao("ZENRONOR LTDA"); e.setCnpj("00000000000100"); e.setPassword("1");
		e.setIdERP(1); e.setIdMatriz(1); e.setUltimaAtualizacao(new Date()); e.setOrigemDescMax("P"); e.setUf("PR");
		e.setRepresentante(r); e.setConfigExterna(null); e.setConfigInterna(null); e.setConfigFTP(null);
		// The company is put in Global before EmpresaDB().salvar(ctx), which is given no Empresa.
		// Its id is read only after the save and the load.
		Global.setEmpresa(e);
		new EmpresaDB().salvar(ctx);
		Global.loadEmpresa(ctx, e);
		// Cleared so that no order left over from an earlier test reaches the editor.
		Global.pedido = null;
		Global.pedItem = null;
		int emp = e.getId();
		// preco_padrao 1 is the only one of these flags set above zero.
		sql("INSERT INTO sarcfg(id_empresa, bloq_novo_cliente, bloq_preco_pedido, bloq_desc_pedido, ativa_grupost, ativar_prod_pauta,"
				+ " dias_bloq_credito, preco_padrao, preco_com_ipi, bloq_preco_promocional, bloq_formapag_cliente, bloq_limite_credito)"
				+ " VALUES(?,0,0,0,0,0,0,1,0,0,0,0)", emp);
		sql("INSERT INTO municipio(id_municipio, id_empresa, id_erp, nome, uf, md5) VALUES(1,?,1,'CURITIBA','PR','m')", emp);
		// Payment form 1, "30 DIAS". It starts with no minimum order value; the tests later change
		// vl_ped_min and tx_acrescimo.
		sql("INSERT INTO formapag(id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min)"
				+ " VALUES(1,?,1,1,'30 DIAS',1,1,0,'m',0)", emp);
		// Pauta 1 has ERP id 50 and runs from 2024-01-01 to 2030-01-01, stored as Julian days. All
		// its value bands and discount rates start at zero, with tp_desconto 1.
		sql("INSERT INTO pauta(id_pauta, id_empresa, id_erp, codigo, ativo, numero, data_cadastro, descricao, observacao, data_inicio,"
				+ " data_fim, exclusiva_cliente, vl_pedido1, vl_pedido2, vl_pedido3, vl_pedido4, vl_pedido5, tx_desconto1, tx_desconto2,"
				+ " tx_desconto3, tx_desconto4, tx_desconto5, tp_desconto)"
				+ " VALUES(1,?,50,50,1,'P50',julianday('2024-01-01'),'PAUTA SUL','',julianday('2024-01-01'),julianday('2030-01-01'),"
				+ " 0,0,0,0,0,0,0,0,0,0,0,1)", emp);
		// Each row holds id, ERP id, code, name, catalog price and pauta price. Product 2, for
		// example, costs 30.0 in the catalog and 25.0 in the pauta.
		for (Object[] p : new Object[][] { { 1, 10, "A1", "PARAFUSO", 12.0, 10.0 }, { 2, 20, "B2", "PORCA", 30.0, 25.0 } }) {
			// The name goes into both nome and descr_det, and the catalog price into all three
			// value columns. Every product allows at most a 10% discount and weighs 5.
			sql("INSERT INTO produto(id_produto, id_empresa, id_erp, codigo, referencia, nome, descr_det, ativo, cod_barra, unidade, tipo,"
					+ " valor1, valor2, valor3, dt_atual, desc_max, qtd_estoque, md5, peso, lote_multiplo)"
					+ " VALUES(?,?,?,?,'',?,?,1,'','UN','P',?,?,?,julianday('2024-01-01'),10,100,'m',5,0)",
					p[0], emp, p[1], p[2], p[3], p[3], p[4], p[4], p[4]);
			// Pauta prices are keyed by the product's ERP id (p[1]), not by its local id.
			sql("INSERT INTO pauta_produto(id_pauta, id_produto_erp, valor1, valor2, valor3, md5, valor_pauta_icms_st) VALUES(1,?,?,?,?,'m',0)",
					p[1], p[5], p[5], p[5]);
		}
		// The client points at pauta 1, which the order takes on once this client is chosen.
		sql("INSERT INTO cliente(id_cliente, id_empresa, id_erp, ativo, razao, pessoa, consfinal, cgcpf, suf_cgcpf, inscricao, id_municipio,"
				+ " md5, observacao, id_pauta) VALUES(1,?,100,1,'MERCADO ALFA',1,0,'11111111000101','','ISENTO',1,'m','',1)", emp);
	}

	@After
	public void limpa() {
		// Also cleared after each test, since Global outlives the activities.
		Global.pedido = null;
		Global.pedItem = null;
	}

	@Test
	public void novoPedidoComDoisProdutosDaPautaEhGravadoComItensETotais() throws Exception {
		ActivityController<UpdatePedidoActivity> c = Robolectric.buildActivity(UpdatePedidoActivity.class).setup();
		UpdatePedidoActivity act = c.get();
		// With Global.pedido null, opening the editor creates a new order.
		assertNotNull(Global.pedido);
		final Spinner spForma = act.findViewById(R.id.spFormaPag_pedido);
		// The single seeded payment form loads after setup, so the test waits for it.
		espera(() -> spForma.getAdapter() != null && spForma.getAdapter().getCount() == 1);

		// cliente escolhido na busca de clientes, em modo de escolha
		act.findViewById(R.id.ibSearchCliente_pedido).performClick();
		Intent busca = shadowOf(act).getNextStartedActivity();
		assertEquals(BrowseClienteActivity.class.getName(), busca.getComponent().getClassName());
		assertFalse(BrowseClienteActivity.consulta);
		shadowOf(act).receiveResult(busca, Activity.RESULT_OK,
				new Intent().putExtra("RETURN", new ClienteDB().select(ctx, "A.id_cliente = 1")));
		// The payment form is set only after the picked client has been applied.
		espera(() -> Global.pedido.getFormapag() != null);
		assertEquals("MERCADO ALFA", ((EditText) act.findViewById(R.id.etCliente_pedido)).getText().toString());
		assertEquals(1, Global.pedido.getPauta().getId());

		// aba Itens: + abre o seletor com a pauta do pedido; cada produto escolhido vai para o item
		act.findViewById(R.id.btn_tab_itens).performClick();
		idle();
		act.findViewById(R.id.ibNovo_pedItem).performClick();
		Intent seletor = shadowOf(act).getNextStartedActivity();
		assertEquals(BrowseProduto.class.getName(), seletor.getComponent().getClassName());
		assertEquals(1, ((Pauta) seletor.getSerializableExtra("PAUTA")).getId());
		// Robolectric does not launch the started activities, so the editor is stopped here while
		// the picker and item screens are built by hand from its intents.
		c.pause().stop();
		String[] qtd = { "3", "2" };
		for (int i = 0; i < 2; i++) {
			// The first pass starts from the editor's intent and later passes from the item
			// screen's, picking product 1 and then product 2.
			BrowseProduto bp = Robolectric.buildActivity(BrowseProduto.class, seletor).setup().get();
			final ListView lv = bp.findViewById(R.id.listBrowseProduto);
			espera(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
			shadowOf(lv).performItemClick(i);
			UpdatePedItemActivity item = Robolectric.buildActivity(UpdatePedItemActivity.class,
					shadowOf(bp).getNextStartedActivity()).setup().get();
			((EditText) item.findViewById(R.id.etQuantidade_peditem)).setText(qtd[i]);
			item.findViewById(R.id.btSalvar_peditem).performClick();
			// Saving an item finishes its screen and reopens the picker, which keeps the loop
			// going.
			assertTrue(item.isFinishing());
			seletor = shadowOf(item).getNextStartedActivity();
			assertEquals(BrowseProduto.class.getName(), seletor.getComponent().getClassName());
		}
		// Brought back to the foreground, the editor lists the two items that were added to
		// Global.pedido.
		c.restart().start().resume();
		idle();
		assertEquals(2, ((ListView) act.findViewById(R.id.listViewPedItens)).getAdapter().getCount());

		act.findViewById(R.id.btn_tab_total).performClick();
		idle();
		// pauta: 3 x 10,00 + 2 x 25,00 (o cadastro do produto tem 12,00 e 30,00)
		assertEquals("R$80.00", ((TextView) act.findViewById(R.id.tvTotalGeralPedido)).getText().toString());

		act.findViewById(R.id.btn_tab_dados).performClick();
		idle();
		act.findViewById(R.id.btSalvar_pedido).performClick();
		espera(act::isFinishing);
		assertEquals(null, Global.pedido);
		// The saved order carries the client, the payment form and the client's pauta.
		assertEquals(1, num("SELECT count(*) FROM pedido WHERE id_cliente = 1 AND id_formapag = 1 AND id_pauta = 1"), 0);
		assertEquals(80.0, num("SELECT total FROM pedido"), 0.001);
		assertEquals(30.0, num("SELECT quantidade * valor FROM peditem WHERE id_produto = 1"), 0.001);
		assertEquals(50.0, num("SELECT quantidade * valor FROM peditem WHERE id_produto = 2"), 0.001);
		// The pauta price is stored on the item apart from its value.
		assertEquals(25.0, num("SELECT preco_pauta FROM peditem WHERE id_produto = 2"), 0.001);
	}

	@Test
	public void pedidoReabertoContinuaOMesmoPedido() throws Exception {
		// The 1% surcharge is set before pedido() loads the payment form, so the order carries it.
		sql("UPDATE formapag SET tx_acrescimo = 1");
		int id = pedidoGravado(0, 3);
		// The saved order is reloaded with its items and then opened for editing.
		Global.pedido = new PedidoDB().selectFull(ctx, null, id);
		UpdatePedidoActivity act = Robolectric.buildActivity(UpdatePedidoActivity.class).setup().get();
		final Spinner spForma = act.findViewById(R.id.spFormaPag_pedido);
		espera(() -> spForma.getAdapter() != null && spForma.getAdapter().getCount() == 1);
		// Reopening shows the stored number and client.
		assertEquals(String.valueOf(Global.pedido.getNumero()), ((TextView) act.findViewById(R.id.tvNumero_pedido)).getText().toString());
		assertEquals("MERCADO ALFA", ((EditText) act.findViewById(R.id.etCliente_pedido)).getText().toString());
		assertEquals(1, ((ListView) act.findViewById(R.id.listViewPedItens)).getAdapter().getCount());
		// 3 x 10,00 and the form's 1% surcharge
		act.findViewById(R.id.btn_tab_total).performClick();
		idle();
		assertEquals("R$0.30", ((TextView) act.findViewById(R.id.tvAcrescimoPedido)).getText().toString());
		assertEquals("R$30.30", ((TextView) act.findViewById(R.id.tvTotalGeralPedido)).getText().toString());
		act.findViewById(R.id.btn_tab_dados).performClick();
		idle();

		((EditText) act.findViewById(R.id.etObservacao_pedido)).setText("entregar pela manha");
		act.findViewById(R.id.btSalvar_pedido).performClick();
		espera(act::isFinishing);
		// Saving the reopened order updates its row in place: there is still one order with one
		// item.
		assertEquals(1, num("SELECT count(*) FROM pedido"), 0);
		assertEquals(1, num("SELECT count(*) FROM peditem"), 0);
		assertEquals(1, num("SELECT count(*) FROM pedido WHERE id_pedido = " + id + " AND observacao = 'entregar pela manha'"), 0);
		// 1% of 30.00.
		assertEquals(0.3, num("SELECT vl_acrescimo FROM pedido"), 0.001);
	}

	@Test
	public void pedidoSemClienteOuAbaixoDoMinimoDaFormaEhRecusado() throws Exception {
		UpdatePedidoActivity act = Robolectric.buildActivity(UpdatePedidoActivity.class).setup().get();
		final Spinner spForma = act.findViewById(R.id.spFormaPag_pedido);
		espera(() -> spForma.getAdapter() != null && spForma.getAdapter().getCount() == 1);
		// A new order has no client yet, so saving is refused and the screen stays open.
		act.findViewById(R.id.btSalvar_pedido).performClick();
		assertEquals("Selecione um cliente", ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());

		sql("UPDATE formapag SET vl_ped_min = 1000");
		// 3 × 10.00 = 30.00, well under the 1000 minimum.
		Global.pedido = pedido(3);
		act = Robolectric.buildActivity(UpdatePedidoActivity.class).setup().get();
		final Spinner spForma2 = act.findViewById(R.id.spFormaPag_pedido);
		espera(() -> spForma2.getAdapter() != null && spForma2.getAdapter().getCount() == 1);
		act.findViewById(R.id.btSalvar_pedido).performClick();
		assertEquals("Valor do Pedido abaixo do Permitido para Foma de Pagamento. Valor Minimo (1000.0)",
				ShadowToast.getTextOfLatestToast());
		idle();
		assertFalse(act.isFinishing());
		// A refused save writes nothing.
		assertEquals(0, num("SELECT count(*) FROM pedido"), 0);

		// com uma forma "A VISTA" cadastrada, o pedido oferece trocar para ela
		sql("INSERT INTO formapag(id_formapag, id_empresa, id_erp, codigo, descricao, ativo, parcelas, desco_perc, md5, vl_ped_min)"
				+ " VALUES(2,?,2,2,'A VISTA',1,1,0,'m',0)", Global.getEmpresa().getId());
		// Form 2 is inserted while the editor is open; the next save asks whether to switch to it,
		// and confirming switches the order to form 2 without saving it.
		act.findViewById(R.id.btSalvar_pedido).performClick();
		confirma();
		assertEquals(2, Global.pedido.getFormapag().getId());
		assertEquals(0, num("SELECT count(*) FROM pedido"), 0);
	}

	@Test
	public void descontoAcimaDoLimiteDoProdutoEhRecusado() throws Exception {
		// a company with no discount origin checks the product's maximum
		Global.getEmpresa().setOrigemDescMax(null);
		Global.pedido = pedido(0);
		// Emptied so that the item count starts at zero.
		Global.pedido.getPedItens().clear();
		// The product is read with the order's pauta and handed to the item screen under PRODUTO.
		Intent in = new Intent(ctx, UpdatePedItemActivity.class)
				.putExtra("PRODUTO", new ProdutoDB().select(ctx, "A.id_produto = 1", null, Global.pedido.getPauta()));
		UpdatePedItemActivity act = Robolectric.buildActivity(UpdatePedItemActivity.class, in).setup().get();
		((EditText) act.findViewById(R.id.etQuantidade_peditem)).setText("10");
		EditText descP = act.findViewById(R.id.etDescontoP_peditem);
		descP.setText("20"); // desc_max do produto: 10%
		act.findViewById(R.id.btSalvar_peditem).performClick();
		// 10 × 10.00 = 100.00; a 20% discount leaves 80.00, below the 90.00 that the 10% limit
		// allows, so the item is not added.
		assertEquals("Valor final (R$80.00) abaixo do permitido (R$90.00)", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Global.pedido.getPedItens().size());

		descP.setText("5");
		act.findViewById(R.id.btSalvar_peditem).performClick();
		assertEquals(1, Global.pedido.getPedItens().size());
		// 5% of 100.00 is stored as a discount value of 5.0.
		assertEquals(5.0, Global.pedido.getPedItens().get(0).getDescontoV(), 0.001);
	}

	@Test
	public void descontoProgressivoDaPautaValeAPartirDaFaixa() throws Exception {
		// faixa 1: a partir de 50 (peso total; 5 kg por unidade), 10% sobre o preco de pauta
		sql("UPDATE pauta SET tp_desconto = 2, vl_pedido1 = 50, tx_desconto1 = 10");
		sql("UPDATE formapag SET tx_acrescimo = 1");
		Global.pedido = pedido(8);
		ItemPedido item = Global.pedido.getPedItens().get(0);
		UpdatePedidoActivity act = Robolectric.buildActivity(UpdatePedidoActivity.class).setup().get();
		final Spinner spForma = act.findViewById(R.id.spFormaPag_pedido);
		espera(() -> spForma.getAdapter() != null && spForma.getAdapter().getCount() == 1);
		act.findViewById(R.id.btn_tab_itens).performClick();
		idle();
		View atualizar = act.findViewById(R.id.btAtual_desc);
		// The button for updating the discount shows on an editable order.
		assertEquals(View.VISIBLE, atualizar.getVisibility());

		atualizar.performClick();
		confirma();
		assertEquals(10.0, item.getValor(), 0.001);

		// The quantity is changed on the item itself, and the next update recomputes its price
		// from the new weight.
		item.setQuantidade(10, false);
		atualizar.performClick();
		confirma();
		assertEquals(9.0, item.getValor(), 0.001);

		// back on Dados, the total and the saved surcharge follow the updated prices: 10 x 9,00 and 1%
		act.findViewById(R.id.btn_tab_dados).performClick();
		idle();
		// 10 × 9.00 = 90.00, plus 1% = 0.90, gives 90.90.
		assertEquals("R$90.90", ((TextView) act.findViewById(R.id.tvTotal_pedido_geral)).getText().toString());
		act.findViewById(R.id.btSalvar_pedido).performClick();
		espera(act::isFinishing);
		assertEquals(0.9, num("SELECT vl_acrescimo FROM pedido"), 0.001);
	}

	@Test
	public void pedidoEnviadoAbreSomenteParaLeitura() throws Exception {
		// Status 2 is a sent order.
		int id = pedidoGravado(2, 3);
		Global.pedido = new PedidoDB().selectFull(ctx, null, id);
		UpdatePedidoActivity act = Robolectric.buildActivity(UpdatePedidoActivity.class).setup().get();
		final Spinner spForma = act.findViewById(R.id.spFormaPag_pedido);
		espera(() -> spForma.getAdapter() != null && spForma.getAdapter().getCount() == 1);
		// Read-only mode hides saving, client search, new item and discount update, and disables
		// status, payment form and client code.
		assertEquals(View.GONE, act.findViewById(R.id.btSalvar_pedido).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.ibSearchCliente_pedido).getVisibility());
		assertFalse(act.findViewById(R.id.spStatus_pedido).isEnabled());
		assertFalse(spForma.isEnabled());
		assertFalse(act.findViewById(R.id.etCodCliente_pedido).isEnabled());
		assertEquals(View.GONE, act.findViewById(R.id.ibNovo_pedItem).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.btAtual_desc).getVisibility());
	}

	/** An order in memory for client 1, payment form 1 and pauta 1, with qtd units of product 1 at the pauta price. */
	private Pedido pedido(double qtd) throws Exception {
		Pedido p = new Pedido(ctx);
		p.setCliente(new ClienteDB().select(ctx, "A.id_cliente = 1"));
		p.setFormapag(new FormaPagamentoDB().selectId(ctx, 1));
		p.setPauta(new PautaDB().selectByID(ctx, 1));
		p.setObservacao("");
		ItemPedido it = new ItemPedido();
		it.setProduto(new ProdutoDB().select(ctx, "A.id_produto = 1", null, p.getPauta()), true);
		// Matches product 1's pauta price of 10.00.
		it.setPrecoPauta(10);
		it.setQuantidade(qtd, true);
		p.getPedItens().add(it);
		return p;
	}

	private int pedidoGravado(int status, double qtd) throws Exception {
		Global.pedido = pedido(qtd);
		// The status is set before salvar, and the id is read after it as the key of the saved
		// row.
		Global.pedido.setStatus(status);
		new PedidoDB().salvar(ctx, Global.pedido);
		int id = Global.pedido.getId();
		// Cleared so that each test decides what the editor opens.
		Global.pedido = null;
		return id;
	}

	private void confirma() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the work the screen started in the background has shown its result. */
	private void espera(Callable<Boolean> cond) throws Exception {
		// Up to 500 rounds, each idling the looper and then sleeping 10 ms so background threads
		// can finish, before the test fails.
		for (int i = 0; i < 500; i++) {
			idle();
			if (cond.call())
				return;
			Thread.sleep(10);
		}
		fail("a tela nao chegou ao estado esperado");
	}

	private void sql(String comando, Object... args) {
		// A new helper is opened for each statement and closed right after, so no connection stays
		// open between steps.
		DatabaseHelper h = new DatabaseHelper(ctx);
		SQLiteDatabase db = h.getWritableDatabase();
		db.execSQL(comando, args);
		db.close();
		h.close();
	}

	private double num(String consulta) {
		DatabaseHelper h = new DatabaseHelper(ctx);
		SQLiteDatabase db = h.getReadableDatabase();
		Cursor c = db.rawQuery(consulta, null);
		// Gives NaN when the query returns no row.
		double v = c.moveToFirst() ? c.getDouble(0) : Double.NaN;
		c.close();
		db.close();
		h.close();
		return v;
	}
}
