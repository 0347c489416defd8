/*
 * Seeds a company, five clients, three products, one city and one payment form into the device
 * database; each test then adds synced orders with pedido. The tests check what the Positivação
 * and ranking screens compute and which screens their taps open. The screens load data off the
 * main thread, so espera keeps advancing the main looper until a view condition holds. linhas and
 * proxima build on espera to read RecyclerView rows and the next started Intent.
 */
package br.com.zenronor.sarandroid.consulta

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.cliente.ClienteDetailActivity
import br.com.zenronor.sarandroid.consulta.positivacao.PositivacaoActivity
import br.com.zenronor.sarandroid.consulta.ranking.CurvaAbc
import br.com.zenronor.sarandroid.consulta.ranking.RankingClienteDetalheActivity
import br.com.zenronor.sarandroid.consulta.ranking.RankingClientesActivity
import br.com.zenronor.sarandroid.database.DatabaseHelper
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.pedido.ClientesPorProdutoActivity
import br.com.zenronor.sarandroid.pedido.RankingProdutosActivity
import br.com.zenronor.sarandroid.pedido.UpdatePedidoActivity
import br.com.zenronor.sarandroid.produto.DetalhesProdutoActivity
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.Empresa
import br.com.zenronor.sarandroid.vo.Produto
import br.com.zenronor.sarandroid.vo.Representante
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Positivação, client ranking and detail, product ranking and clients per product, on synced order history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class RankingTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Orders made in the current test; the n-th order gets id_pedido_consulta n, id_erp 900 + n
     * and numero_erp 500 + n.
     */
    private var pedidos = 0

    /** An active company (EmpresaDB.salvar, Global.loadEmpresa as LoginActivity does), clients 1-5, products 1-3. */
    @Before
    fun seed() {
        val emp = Empresa().apply {
            nome = "ZENRONOR"; razao = "ZENRONOR LTDA"; cnpj = "00000000000100"; password = "1"; idERP = 1; idMatriz = 1
            representante = Representante().apply { codigo = 7; nome = "JOAO"; password = "1"; formaPagComissao = "F" }
            listOf(configExterna, configInterna).forEach { it.host = "erp.example"; it.port = "5432"; it.dbname = "erp"; it.user = "sar"; it.password = "x" }
            configFTP.apply { servidorFTP = ""; usuarioFTP = ""; passwordFTP = "" }
        }
        Global.setEmpresa(emp)
        EmpresaDB().salvar(ctx)
        Global.loadEmpresa(ctx, emp)
        // Cleared so the checks on Global.pedido only see orders opened by the current test's
        // taps.
        Global.pedido = null
        sql { db ->
            val e = emp.id
            ins(db, "municipio", "id_municipio" to 1, "id_empresa" to e, "id_erp" to 1, "nome" to "CURITIBA", "uf" to "PR", "md5" to "m")
            ins(db, "formapag", "id_formapag" to 1, "id_empresa" to e, "id_erp" to 1, "codigo" to 1, "descricao" to "A VISTA",
                "ativo" to 1, "parcelas" to 1, "desco_perc" to 0.0, "md5" to "m")
            // Client at index i gets id i + 1 and id_erp 101 + i, and its cgcpf differs from the
            // others only in the last digit.
            listOf("MERCADO ALFA", "LOJA BETA", "BAZAR GAMA", "EMPORIO DELTA", "ARMAZEM EPSILON").forEachIndexed { i, razao ->
                ins(db, "cliente", "id_cliente" to i + 1, "id_empresa" to e, "id_erp" to 101 + i, "ativo" to 1, "razao" to razao,
                    "pessoa" to 1, "consfinal" to 0, "cgcpf" to "1111111100010$i", "suf_cgcpf" to "", "inscricao" to "ISENTO",
                    "id_municipio" to 1, "md5" to "m", "ddd" to 41, "telefone" to "3333-4444")
            }
            // Product at index i gets id i + 1 and id_erp 10, 20 or 30. PARAFUSO's detail
            // therefore carries idErp 10 and PORCA's extra carries 20.
            listOf("PARAFUSO", "PORCA", "ARRUELA").forEachIndexed { i, nome ->
                ins(db, "produto", "id_produto" to i + 1, "id_empresa" to e, "id_erp" to 10 * (i + 1), "codigo" to "${i + 1}",
                    "referencia" to "R", "nome" to nome, "descr_det" to nome, "ativo" to 1, "cod_barra" to "", "unidade" to "UN",
                    "tipo" to "P", "valor1" to 1.0, "valor2" to 1.0, "valor3" to 1.0, "dt_atual" to "2024-01-01", "md5" to "m")
            }
        }
    }

    /**
     * Opens a fresh helper and writable database for each block and closes both even when the
     * block throws.
     */
    private fun sql(bloco: (SQLiteDatabase) -> Unit) {
        val h = DatabaseHelper(ctx)
        val db = h.writableDatabase
        try { bloco(db) } finally { db.close(); h.close() }
    }

    private fun ins(db: SQLiteDatabase, tabela: String, vararg v: Pair<String, Any>) =
        db.insertOrThrow(tabela, null, ContentValues().apply {
            // Int and Double keep their numeric types; anything else, such as Long or Float, is
            // stored as its string.
            for ((k, x) in v) when (x) { is Int -> put(k, x); is Double -> put(k, x); else -> put(k, x.toString()) }
        })

    /** A synced sale (tipo 1) of [cliente] [dias] days ago, with items (product id, quantity, unit price). */
    private fun pedido(cliente: Int, dias: Int, total: Double, status: Int = 4, itens: List<Triple<Int, Double, Double>> = emptyList()) = sql { db ->
        val id = ++pedidos
        // Today minus dias as yyyy-MM-dd, so the day counts the screens show are relative to the
        // date of the run.
        val data = LocalDate.now().minusDays(dias).toString()
        // status defaults to 4; the tests pass 3 for the orders the comments mark as cancelled.
        ins(db, "pedido_consulta", "id_pedido_consulta" to id, "id_empresa" to Global.getEmpresa().id, "id_erp" to 900 + id,
            "numero_erp" to 500 + id, "status" to status, "data" to data, "id_cliente" to cliente, "data_emissao" to data,
            "id_formapag" to 1, "tipo" to 1, "total" to total)
        for ((produto, qtd, valor) in itens)
            ins(db, "peditem_consulta", "id_pedido_consulta" to id, "id_produto" to produto, "quantidade" to qtd, "valor" to valor)
    }

    /** Runs the main looper (posted work and frames) until [cond] holds, while the IO work ends. */
    private fun espera(cond: () -> Boolean) {
        // Runs up to 400 rounds. Each round moves the paused main looper's clock 20 ms so due
        // messages and frames run, checks cond, then sleeps 5 ms of real time for the background
        // work. After 400 failed checks, about 8 s of looper time, the test fails.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(5)
        }
        fail("a tela não chegou ao estado esperado")
    }

    private fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.texto(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits for the first rows, then returns the children laid out at that moment; a RecyclerView
     * only holds views for rows on screen.
     */
    private fun linhas(a: Activity, recycler: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(recycler)
        espera { rv.childCount > 0 }
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one started
     * activity; polling covers starts that happen after queued work.
     */
    private fun proxima(a: Activity): Intent {
        var i: Intent? = null
        espera { i = shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }

    @Test
    fun positivacaoContaQuemComprouNoPeriodoEListaOsAtivosQueNao() {
        pedido(1, 10, 100.0)                // ALFA: comprou no mês
        pedido(2, 50, 100.0)                // BETA: ativa (90 dias), não positivada
        pedido(3, 200, 100.0)               // GAMA: fora dos 90 dias
        pedido(4, 5, 100.0, status = 3)     // DELTA: só pedido cancelado

        // Of the clients with a non-cancelled order in the last 90 days, ALFA at 10 days and BETA
        // at 50, only ALFA bought in the period, giving 1 of 2 and 50.0%. GAMA falls outside the
        // 90 days and DELTA has only a status 3 order, so neither counts.
        val a = Robolectric.buildActivity(PositivacaoActivity::class.java).setup().get()
        espera { a.texto(R.id.tv_indice_detalhe).isNotEmpty() }
        // Formatted with the default locale, so the decimal separator follows the locale of the
        // run.
        assertEquals(String.format("%.1f%%", 50f), a.texto(R.id.tv_indice_pct))
        assertEquals("1 de 2 clientes ativos compraram", a.texto(R.id.tv_indice_detalhe))

        // The list holds active clients without a purchase in the period, so only BETA, 50 days
        // after its order.
        val l = linhas(a, R.id.recycler_positivacao)
        assertEquals(listOf("LOJA BETA"), l.map { it.texto(R.id.tv_nome_positivacao) })
        assertEquals("50 dias", l[0].texto(R.id.tv_dias_positivacao))

        l[0].performClick()
        val i = proxima(a)
        assertEquals(ClienteDetailActivity::class.java.name, i.component!!.className)
        assertEquals(2, (i.getSerializableExtra("CLIENTE") as Cliente).id)
    }

    @Test
    fun rankingOrdenaPorValorComCurvaAbcECiclo() {
        // ALFA's orders are 30 and 25 days apart, an average of 27.5. BETA's are 10 and 10, GAMA's
        // single gap is 1 day and DELTA has one order. Client 5's only order is cancelled and it
        // is absent from the list.
        pedido(1, 60, 100.0); pedido(1, 30, 400.0); pedido(1, 5, 400.0)   // 800, ciclo 28, 5 dias: em dia
        pedido(2, 40, 100.0); pedido(2, 30, 75.0); pedido(2, 20, 75.0)    // 150, ciclo 10, 20 dias: atrasado
        pedido(3, 29, 20.0); pedido(3, 28, 20.0)                          // 40, ciclo 1, 28 dias: sumido
        pedido(4, 10, 10.0)                                               // 10, uma compra: sem ciclo
        pedido(5, 3, 5000.0, status = 3)                                  // cancelado: fora
        // The single open receivable is client 2's, stored as julianday values and due ten days
        // ago; only BETA's row shows tv_vencido.
        sql { db ->
            db.execSQL("INSERT INTO conta_receber(id_empresa, id_erp, prefixo, numero, id_cliente, emissao, vencimento, valor, saldo) " +
                "VALUES(?, 1, 'NF', '1', 2, julianday('now', '-40 days'), julianday('now', '-10 days'), 75, 75)", arrayOf(Global.getEmpresa().id))
        }

        val a = Robolectric.buildActivity(RankingClientesActivity::class.java).setup().get()
        val l = linhas(a, R.id.recycler_ranking)
        assertEquals(listOf("MERCADO ALFA", "LOJA BETA", "BAZAR GAMA", "EMPORIO DELTA"), l.map { it.texto(R.id.tv_nome) })
        assertEquals(listOf("1", "2", "3", "4"), l.map { it.texto(R.id.tv_rank) })
        assertEquals(listOf(CurvaAbc.A, CurvaAbc.B, CurvaAbc.C, CurvaAbc.C).map { a.getString(R.string.rc_curva, it.name) },
            l.map { it.texto(R.id.tv_curva) })
        assertEquals(listOf("Em dia", "Atrasado", "Sumido", "Sem ciclo"), l.map { it.texto(R.id.tv_situacao) })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), l.map { it.findViewById<View>(R.id.tv_vencido).visibility })
        // Four clients, because client 5 has only a cancelled order.
        assertTrue(a.texto(R.id.tv_resumo).endsWith("em 4 clientes"))

        l[1].performClick()
        val i = proxima(a)
        assertEquals(RankingClienteDetalheActivity::class.java.name, i.component!!.className)
        assertEquals(2, i.getIntExtra(RankingClienteDetalheActivity.EXTRA_ID_CLIENTE, 0))
    }

    @Test
    fun detalheDoClienteMostraProdutosParadosEAbreAsTelas() {
        // A cada 20 dias; PARAFUSO (1) parou há 70 dias, PORCA (2) segue, ARRUELA (3) só uma vez.
        val p = { id: Int -> Triple(id, 2.0, 5.0) }
        pedido(5, 90, 30.0, itens = listOf(p(1), p(2), p(3)))
        pedido(5, 70, 20.0, itens = listOf(p(1), p(2)))
        for (d in listOf(50, 30, 10)) pedido(5, d, 10.0, itens = listOf(p(2)))

        // The detail opens for client 5 with EXTRA_DIAS 31.
        val a = Robolectric.buildActivity(RankingClienteDetalheActivity::class.java,
            Intent(ctx, RankingClienteDetalheActivity::class.java)
                .putExtra(RankingClienteDetalheActivity.EXTRA_ID_CLIENTE, 5)
                .putExtra(RankingClienteDetalheActivity.EXTRA_DIAS, 31)).setup().get()
        val secoes = a.findViewById<LinearLayout>(R.id.layout_secoes)
        espera { secoes.childCount > 0 }
        fun secao(titulo: Int) = (0 until secoes.childCount).map { secoes.getChildAt(it) }
            .first { it.texto(R.id.tv_secao_titulo) == a.getString(titulo) }
        val parou = secao(R.string.rc_det_parou)
        assertEquals(a.getString(R.string.rc_det_parou_ajuda, 45), parou.texto(R.id.tv_secao_ajuda))
        val conteudo = parou.findViewById<LinearLayout>(R.id.layout_secao_conteudo)
        // Only PARAFUSO is listed as stopped: its last purchase is the order 70 days ago, and it
        // appears in two orders. ARRUELA is not listed.
        assertEquals(1, conteudo.childCount)
        val linha = conteudo.getChildAt(0)
        assertEquals("PARAFUSO", linha.texto(R.id.tv_linha_titulo))
        assertEquals("70 dias sem comprar · 2 pedidos", linha.texto(R.id.tv_linha_sub))

        linha.performClick()
        // PARAFUSO is product 1, so the extra carries idErp 10.
        assertEquals(10, (proxima(a).getSerializableExtra("PRODUTO") as Produto).idErp)

        // O pedido mais recente do período (o 5º, há 10 dias) abre no editor.
        secao(R.string.rc_det_pedidos_lista).findViewById<LinearLayout>(R.id.layout_secao_conteudo).getChildAt(0).performClick()
        assertEquals(UpdatePedidoActivity::class.java.name, proxima(a).component!!.className)
        // The newest order is the fifth one created, so its id_erp is 900 + 5.
        assertEquals(905, Global.pedido!!.idErp)

        a.findViewById<View>(R.id.btn_ficha).performClick()
        assertEquals(5, (proxima(a).getSerializableExtra("CLIENTE") as Cliente).id)

        a.findViewById<View>(R.id.btn_ligar).performClick()
        // The dial intent joins ddd 41 with telefone 3333-4444, without the dash.
        assertEquals("tel:4133334444", proxima(a).data.toString())

        a.findViewById<View>(R.id.btn_novo_pedido).performClick()
        assertEquals(UpdatePedidoActivity::class.java.name, proxima(a).component!!.className)
        // The new order starts with client 5 and idErp 0, unlike the synced order opened before.
        assertEquals(5, Global.pedido!!.cliente.id)
        assertEquals(0, Global.pedido!!.idErp)
    }

    @Test
    fun rankingDeProdutosLevaAosClientesQueCompraram() {
        // Within 31 days, PORCA sells 10 + 4 = 14 units worth 42.0 and PARAFUSO sells 6 + 1 = 7
        // units worth 14.0. PORCA leads on both units and value. ARRUELA's only sale is 100 days
        // old, and every order total is 0.0.
        pedido(1, 10, 0.0, itens = listOf(Triple(2, 10.0, 3.0)))
        pedido(2, 20, 0.0, itens = listOf(Triple(2, 4.0, 3.0), Triple(1, 6.0, 2.0)))
        pedido(3, 5, 0.0, itens = listOf(Triple(1, 1.0, 2.0)))
        pedido(3, 100, 0.0, itens = listOf(Triple(3, 50.0, 1.0)))            // fora dos 31 dias

        val a = Robolectric.buildActivity(RankingProdutosActivity::class.java).setup().get()
        val l = linhas(a, R.id.recycler_ranking)
        assertEquals(listOf("PORCA", "PARAFUSO"), l.map { it.texto(R.id.tv_nome) })
        l[0].performClick()
        val i = proxima(a)
        assertEquals(ClientesPorProdutoActivity::class.java.name, i.component!!.className)
        // PORCA is product 2, whose id_erp is 20.
        assertEquals(20, i.getIntExtra(ClientesPorProdutoActivity.EXTRA_ID_ERP_PRODUTO, 0))

        val c = Robolectric.buildActivity(ClientesPorProdutoActivity::class.java, i).setup().get()
        val cl = linhas(c, R.id.recycler_clientes)
        assertEquals("PORCA", c.texto(R.id.tv_produto_nome))
        // ALFA with 10 units comes before BETA with 4, and the summary's 14 units is their sum.
        assertEquals(listOf("MERCADO ALFA", "LOJA BETA"), cl.map { it.texto(R.id.tv_nome) })
        assertEquals(listOf("#1", "#2"), cl.map { it.texto(R.id.tv_rank) })
        assertTrue(c.texto(R.id.tv_resumo).startsWith("2 clientes · 14 unid."))
    }
}
