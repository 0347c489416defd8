/*
 * Robolectric tests for the client screens: search, the detail screen, new-client entry, editing
 * and deleting, accounts receivable and purchase history, all over the app's own SQLite. Before
 * each test an active company is saved, with one town, CAMPINAS, and two clients. BETA has ERP id
 * 5001; ALFA is saved with id 0 and is the client the tests find with id_erp IS NULL, the local
 * one. The tests seed rows with plain SQL helpers, open screens from intents and wait on
 * background loads with Dados.espera. Rows are bound by hand through linha, so they can be read or
 * clicked without a layout pass.
 */
package br.com.zenronor.sarandroid.cliente

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.consulta.historico.HistoricoActivity
import br.com.zenronor.sarandroid.database.ClienteContatoDB
import br.com.zenronor.sarandroid.database.ClienteDB
import br.com.zenronor.sarandroid.database.DatabaseHelper
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.municipio.BrowseMunicipio
import br.com.zenronor.sarandroid.pedido.BrowseHistorico
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.Config
import br.com.zenronor.sarandroid.vo.ConfigFTP
import br.com.zenronor.sarandroid.vo.Empresa
import br.com.zenronor.sarandroid.vo.Municipio
import br.com.zenronor.sarandroid.vo.Representante
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date
import br.com.zenronor.sarandroid.Dados.espera

/** Clientes: busca, cadastro, novo, edição/exclusão, contas a receber e histórico, sobre o SQLite do app. */
@RunWith(RobolectricTestRunner::class)
class ClientesTest {

    /**
     * Each test gets a new Application, so the context is read once per test instance.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var idMunicipio = 0

    /**
     * Order matters: the company must be saved first because the town row needs its id, and the
     * town must exist before salva because the clients point to it.
     */
    @Before
    fun empresaAtiva() {
        Global.setEmpresa(Empresa().apply {
            nome = "EMPRESA TESTE"; razao = "EMPRESA TESTE LTDA"; idERP = 1; idMatriz = 1
            representante = Representante().apply { codigo = 7; password = "1234" }
            configExterna = Config().apply { tipo = 0; host = "localhost"; port = "5432"; dbname = "erp"; user = "u"; password = "p" }
            // The internal config is built from the external one, with tipo 1 in place of 0.
            configInterna = Config(configExterna).apply { tipo = 1 }
            configFTP = ConfigFTP().apply { servidorFTP = ""; usuarioFTP = ""; passwordFTP = "" }
        })
        EmpresaDB().salvar(ctx)
        sql("INSERT INTO municipio(id_empresa, id_erp, nome, uf, pais, codigo_ibge, md5) VALUES(?, 100, 'CAMPINAS', 'SP', 'BRASIL', '3509502', 'x')",
            Global.getEmpresa().id)
        // Only one town is inserted, so the first row is CAMPINAS.
        idMunicipio = DatabaseHelper(ctx).readableDatabase.rawQuery("SELECT id_municipio FROM municipio", null)
            .use { it.moveToFirst(); it.getInt(0) }
        salva("ALFA COMERCIO", "11222333000181", 0)
        salva("BETA DISTRIBUIDORA", "11444777000161", 5001)
    }

    /**
     * One test sets the static pick-mode flag to false; it is put back so that later tests start
     * in browse mode.
     */
    @After
    fun fim() { BrowseClienteActivity.consulta = true }

    @Test
    fun buscaAchaOClientePeloNomeEDevolveONaEscolha() {
        val busca = abreBusca("ALFA")
        // Searching "ALFA" must leave only ALFA in the list.
        assertEquals(listOf("ALFA COMERCIO"), nomes(busca))

        // The row's ver cadastro button opens the detail screen with the client passed as the
        // "CLIENTE" extra.
        linha(busca, 0).findViewById<View>(R.id.btn_ver_cadastro).performClick()
        val cadastro = shadowOf(busca).nextStartedActivity
        assertEquals(ClienteDetailActivity::class.java.name, cadastro.component!!.className)
        assertEquals("ALFA COMERCIO", (cadastro.getSerializableExtra("CLIENTE") as Cliente).razao)

        shadowOf(busca).clickMenuItem(R.id.menu_generic)
        assertEquals(NovoClienteActivity::class.java.name, shadowOf(busca).nextStartedActivity.component!!.className)

        // With consulta false the search screen works as a picker: tapping a row ends it with
        // RESULT_OK and the client in "RETURN". Here that is BETA, id 5001.
        BrowseClienteActivity.consulta = false
        val escolha = abreBusca("BETA")
        linha(escolha, 0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(escolha).resultCode)
        assertEquals(5001, (shadowOf(escolha).resultIntent.getSerializableExtra("RETURN") as Cliente).idErp)
    }

    @Test
    fun novoClienteComMunicipioEContatoESalvoEListado() {
        val novo = Robolectric.buildActivity(NovoClienteActivity::class.java).setup().get()
        novo.findViewById<TextView>(R.id.et_razao).text = "GAMA MERCADO"
        novo.findViewById<TextView>(R.id.et_cnpj).text = "45997418000153"

        // The town field's end icon starts BrowseMunicipio for a result. The test builds that
        // screen from the same intent, taps its only row and hands the result back with
        // receiveResult, because Robolectric does not pass results from one activity to another.
        novo.findViewById<TextInputLayout>(R.id.til_municipio)
            .findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val pedido = shadowOf(novo).nextStartedActivityForResult
        val municipios = Robolectric.buildActivity(BrowseMunicipio::class.java, pedido.intent).setup().get()
        val lista = municipios.findViewById<ListView>(R.id.listBrowseMunicipio)
        espera { lista.adapter?.count == 1 }
        lista.performItemClick(null, 0, 0)
        shadowOf(novo).receiveResult(pedido.intent, shadowOf(municipios).resultCode, shadowOf(municipios).resultIntent)
        assertEquals("CAMPINAS - SP", novo.findViewById<TextView>(R.id.et_municipio).text.toString())

        // Adding a contact puts a new row into contatos_container; child 0 is the first one added.
        novo.findViewById<View>(R.id.btn_adicionar_contato).performClick()
        val contato = novo.findViewById<ViewGroup>(R.id.contatos_container).getChildAt(0)
        contato.findViewById<TextView>(R.id.et_contato_nome).text = "JOAO"
        contato.findViewById<TextView>(R.id.et_contato_whatsapp).text = "19999990000"
        novo.findViewById<View>(R.id.btn_salvar).performClick()
        // Idling lets the save work finish before the test checks that the screen closed and reads
        // the rows it saved.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(novo.isFinishing)
        val salvo = ClienteDB().select(ctx, "A.cgcpf = '45997418000153'")
        assertEquals("CAMPINAS", salvo.municipio.nome)
        val contatos = ClienteContatoDB().selectByCliente(ctx, salvo.id, Global.getEmpresa().id)
        assertEquals(listOf("JOAO" to "19999990000"), contatos.map { it.nome to it.whatsapp })
        assertEquals(listOf("GAMA MERCADO"), nomes(abreBusca("GAMA")))
    }

    @Test
    fun clienteLocalEditadoEExcluidoOSincronizadoNao() {
        val local = ClienteDB().select(ctx, "A.id_erp IS NULL")
        val cadastro = Robolectric.buildActivity(ClienteDetailActivity::class.java,
            Intent(ctx, ClienteDetailActivity::class.java).putExtra("CLIENTE", local)).setup().get()
        cadastro.findViewById<View>(R.id.btn_editar).performClick()
        val edicao = Robolectric.buildActivity(UpdateCliente::class.java, shadowOf(cadastro).nextStartedActivity).setup().get()
        // The edit screen shows its form only after the client has loaded, so the test waits for
        // the layout before it types.
        espera { edicao.findViewById<View>(R.id.layout_cliente).visibility == View.VISIBLE }
        edicao.findViewById<TextView>(R.id.etRazao_cliente).text = "ALFA EDITADO"
        edicao.findViewById<View>(R.id.btSalvar_cliente).performClick()
        assertEquals("ALFA EDITADO", ClienteDB().select(ctx, "A.id_cliente = ${local.id}").razao)

        val busca = abreBusca("")
        // The number of dialogs shown so far is noted, so the test can prove that a long press on
        // BETA opens none.
        val dialogos = ShadowDialog.getShownDialogs().size
        // BETA has an ERP id, so a long press must not offer to delete it.
        linha(busca, nomes(busca).indexOf("BETA DISTRIBUIDORA")).performLongClick()
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size)

        // ALFA is local, so a long press asks for confirmation, and the positive button deletes it
        // from the list and from the database.
        linha(busca, nomes(busca).indexOf("ALFA EDITADO")).performLongClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        espera { nomes(busca) == listOf("BETA DISTRIBUIDORA") }
        assertNull(ClienteDB().select(ctx, "A.id_cliente = ${local.id}"))
    }

    @Test
    fun campoObrigatorioVazioERecusadoComSuaMensagem() {
        val novo = Robolectric.buildActivity(NovoClienteActivity::class.java).setup().get()
        novo.findViewById<TextView>(R.id.et_cnpj).text = "45997418000153"
        novo.findViewById<View>(R.id.btn_salvar).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Campo obrigatório", novo.findViewById<TextInputLayout>(R.id.til_razao).error.toString())
        // textos walks the whole window, so the message is found wherever the screen places it.
        assertEquals("Preencha a razão social", textos(novo.window.decorView).firstOrNull { it.startsWith("Preencha") })
        assertNull(ClienteDB().select(ctx, "A.cgcpf = '45997418000153'"))

        val local = ClienteDB().select(ctx, "A.id_erp IS NULL")
        val edicao = Robolectric.buildActivity(UpdateCliente::class.java,
            Intent(ctx, UpdateCliente::class.java).putExtra("CLIENTE", local)).setup().get()
        espera { edicao.findViewById<View>(R.id.layout_cliente).visibility == View.VISIBLE }
        // With an empty razão the edit screen refuses to save, shows a toast and leaves the stored
        // name unchanged.
        edicao.findViewById<TextView>(R.id.etRazao_cliente).text = ""
        edicao.findViewById<View>(R.id.btSalvar_cliente).performClick()
        assertEquals("Preencha a Razao Social", ShadowToast.getTextOfLatestToast())
        assertEquals("ALFA COMERCIO", ClienteDB().select(ctx, "A.id_cliente = ${local.id}").razao)
    }

    @Test
    fun contasAReceberMostramOsTotaisVencidos() {
        val beta = ClienteDB().select(ctx, "A.id_erp = 5001")
        // Worked numbers for BETA: account 1 fell due 10 days ago with 80.0 left, account 2 falls
        // due in 10 days with 50.0 left, and account 4 is fully paid. Account 3 belongs to ALFA
        // and is left out. That gives 3 rows, 80 + 50 = 130 to receive, 80 overdue, and 1 overdue
        // account.
        conta(beta, "1", -10, 100.0, 80.0)
        conta(beta, "2", 10, 50.0, 50.0)
        conta(ClienteDB().select(ctx, "A.id_erp IS NULL"), "3", -5, 999.0, 999.0)
        conta(beta, "4", 10, 70.0, 0.0)

        val ctr = Robolectric.buildActivity(BrowseCTRActivity::class.java,
            Intent(ctx, BrowseCTRActivity::class.java).putExtra("CLIENTE", beta)).setup().get()
        val rv = ctr.findViewById<RecyclerView>(R.id.recycler_ctr)
        espera { rv.adapter?.itemCount == 3 }
        // the paid one is listed as settled, not as due today
        assertTrue((0 until 3).map { linha(rv, it).findViewById<TextView>(R.id.tv_status).text.toString() }.contains("Quitada"))
        assertEquals(Util.formataValorMonetario(130.0), texto(ctr, R.id.tv_total_receber))
        assertEquals(Util.formataValorMonetario(80.0), texto(ctr, R.id.tv_total_vencido))
        assertEquals("1", texto(ctr, R.id.tv_qtd_vencidas))

        val cadastro = Robolectric.buildActivity(ClienteDetailActivity::class.java,
            Intent(ctx, ClienteDetailActivity::class.java).putExtra("CLIENTE", beta)).setup().get()
        // The detail screen shows its summary only after the totals load, and it must match the
        // receivables screen.
        espera { cadastro.findViewById<View>(R.id.layout_summary).visibility == View.VISIBLE }
        assertEquals(Util.formataValorMonetario(80.0), texto(cadastro, R.id.tv_total_vencido))
        assertEquals(Util.formataValorMonetario(130.0), texto(cadastro, R.id.tv_total_receber))
    }

    @Test
    fun historicoListaAsComprasDoCliente() {
        val beta = ClienteDB().select(ctx, "A.id_erp = 5001")
        // Only BETA's PARAFUSO purchase may be listed; ALFA's PORCA proves that the list is
        // filtered by client.
        compra(beta, 1, "PARAFUSO", 12.0)
        compra(ClienteDB().select(ctx, "A.id_erp IS NULL"), 2, "PORCA", 3.0)

        val hist = Robolectric.buildActivity(HistoricoActivity::class.java, HistoricoActivity.intent(ctx, beta)).setup().get()
        val rv = hist.findViewById<RecyclerView>(R.id.recyclerHistorico)
        espera { rv.adapter?.itemCount == 1 }
        assertEquals("PARAFUSO", linha(rv, 0).findViewById<TextView>(R.id.tvHistDescricao).text.toString())
        assertEquals("1 produto", texto(hist, R.id.tvHistSummaryProdutos))

        // The older history screen, BrowseHistorico, must list the same single purchase.
        val antigo = Robolectric.buildActivity(BrowseHistorico::class.java,
            Intent(ctx, BrowseHistorico::class.java).putExtra("CLIENTE", beta)).setup().get()
        val lista = antigo.findViewById<ListView>(R.id.listHisto)
        espera { lista.adapter?.count == 1 }
        assertEquals("PARAFUSO", lista.adapter.getView(0, null, lista).findViewById<TextView>(R.id.descricao_list_item).text.toString())
    }

    // --- apoio ---

    private fun sql(comando: String, vararg args: Any) {
        // Opens and closes a helper on each call; the vararg array is passed to execSQL as bind
        // values for the ? marks.
        val helper = DatabaseHelper(ctx)
        helper.writableDatabase.execSQL(comando, args)
        helper.close()
    }

    /**
     * Saves a client through ClienteDB, as the app does. Text fields the tests don't use get empty
     * strings, and the client points to the seeded town.
     */
    private fun salva(razao: String, cnpj: String, idErp: Int) {
        ClienteDB().salvar(ctx, Cliente().apply {
            this.razao = razao; fantasia = ""; pessoa = 1; cgcpf = cnpj; sufCgcpf = ""; inscricao = ""
            this.idErp = idErp; isAtivo = true; municipio = Municipio(idMunicipio); indicadorIe = 1
            dataCadastro = Date(); md5 = ""; stEspecifica = ""
        })
    }

    /**
     * Dates are stored as Julian days: issued 30 days ago, due at now plus diasVenc days. For
     * example, -10 builds the modifier '-10 days' and 10 builds '10 days'. The account number also
     * serves as its ERP id.
     */
    private fun conta(c: Cliente, numero: String, diasVenc: Int, valor: Double, saldo: Double) =
        sql("INSERT INTO conta_receber(id_empresa, id_erp, prefixo, numero, id_cliente, emissao, vencimento, valor, saldo) " +
            "VALUES(?, ?, 'NF', ?, ?, julianday('now', '-30 days'), julianday('now', ? || ' days'), ?, ?)",
            Global.getEmpresa().id, numero.toInt(), numero, c.id, diasVenc, valor, saldo)

    /**
     * Seeds a product, a past order dated 5 days ago and one item priced 2.5. The item links to
     * the newest order through MAX and to the product through its ERP id, so that id must be
     * unique among products.
     */
    private fun compra(c: Cliente, idErpProduto: Int, nome: String, qtd: Double) {
        val emp = Global.getEmpresa().id
        sql("INSERT INTO produto(id_empresa, id_erp, codigo, referencia, nome, descr_det, ativo, cod_barra, unidade, tipo, valor1, valor2, valor3, dt_atual, md5) " +
            "VALUES(?, ?, ?, '', ?, '', 1, '', 'UN', 'P', 1, 1, 1, julianday('now'), '')", emp, idErpProduto, idErpProduto.toString(), nome)
        sql("INSERT INTO pedido_consulta(id_empresa, status, data, id_cliente, tipo) VALUES(?, 1, julianday('now', '-5 days'), ?, 1)", emp, c.id)
        sql("INSERT INTO peditem_consulta(id_pedido_consulta, id_produto, quantidade, valor) " +
            "VALUES((SELECT MAX(id_pedido_consulta) FROM pedido_consulta), (SELECT id_produto FROM produto WHERE id_erp = ?), ?, 2.5)", idErpProduto, qtd)
    }

    /** Abre a busca de clientes, digita o texto e espera a lista da busca. */
    private fun abreBusca(busca: String): BrowseClienteActivity {
        // Waits for the first load to end before typing, lets 350 ms of looper time pass for the
        // search the text triggers, then waits for that load to end too.
        val a = Robolectric.buildActivity(BrowseClienteActivity::class.java).setup().get()
        espera { a.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        a.findViewById<TextView>(R.id.et_busca).text = busca
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        espera { a.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        return a
    }

    private fun nomes(a: BrowseClienteActivity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.recycler_clientes)
        // A hidden list counts as empty, so a search with no hits gives no names instead of rows
        // left from an earlier search.
        if (rv.visibility != View.VISIBLE) return emptyList()
        return (0 until rv.adapter!!.itemCount).map { linha(rv, it).findViewById<TextView>(R.id.tv_nome).text.toString() }
    }

    private fun linha(a: BrowseClienteActivity, pos: Int) = linha(a.findViewById(R.id.recycler_clientes), pos)

    @Suppress("UNCHECKED_CAST")
    private fun linha(rv: RecyclerView, pos: Int): View {
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val vh = adapter.createViewHolder(rv, adapter.getItemViewType(pos))
        adapter.bindViewHolder(vh, pos)
        return vh.itemView
    }

    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Walks the view tree depth first and collects the text of every TextView, EditText included.
     */
    private fun textos(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }
}
