/*
 * Drives the product list, product details and PDF catalogue screens under Robolectric against a
 * database seeded before each test. The setup stores a company through Global and EmpresaDB, then
 * inserts two price lists, two products and four list prices. Tests start real activities, wait
 * through espera until the view model stops loading, and read results from laid-out views, started
 * intents and files. The catalogue test checks the text that ShadowPdfDocument writes out.
 */
package br.com.zenronor.sarandroid.produto

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util
import br.com.zenronor.sarandroid.database.DatabaseHelper
import br.com.zenronor.sarandroid.database.EmpresaDB
import br.com.zenronor.sarandroid.database.ProdutoDB
import br.com.zenronor.sarandroid.vo.Empresa
import br.com.zenronor.sarandroid.vo.Produto
import br.com.zenronor.sarandroid.vo.Representante
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import br.com.zenronor.sarandroid.Dados.espera

/**
 * LEGACY graphics mode is needed because ShadowPdfDocument reads each page canvas as a
 * ShadowLegacyCanvas to get its drawn texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [ShadowPdfDocument::class])
class ProdutosTest {

    /**
     * The activities, the DAOs and DatabaseHelper all use this application context, so they all
     * see the same seeded database.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun empresaEProdutos() {
        // With no external, internal or FTP config, the company row can be saved, and loadEmpresa
        // makes it the active company for the screens.
        val emp = Empresa().apply {
            nome = "MODELO"; razao = "DISTRIBUIDORA MODELO LTDA"; cnpj = "12345678000190"
            representante = Representante().apply { codigo = 7; nome = "ANA"; password = "1"; formaPagComissao = "" }
            configExterna = null; configInterna = null; configFTP = null
        }
        Global.setEmpresa(emp)
        EmpresaDB().salvar(ctx)
        Global.loadEmpresa(ctx, emp)
        DatabaseHelper(ctx).writableDatabase.use { db ->
            for (p in listOf(arrayOf<Any>(10, "1", "VAREJO"), arrayOf<Any>(20, "2", "ATACADO")))
                db.execSQL("INSERT INTO pauta(id_empresa, id_erp, codigo, ativo, numero, data_cadastro, descricao, observacao," +
                        " data_inicio, data_fim, exclusiva_cliente, vl_pedido1, vl_pedido2, vl_pedido3, vl_pedido4, vl_pedido5," +
                        " tx_desconto1, tx_desconto2, tx_desconto3, tx_desconto4, tx_desconto5, tp_desconto)" +
                        " VALUES(?, ?, ?, 1, ?, julianday('2026-01-01'), ?, '', julianday('2026-01-01'), julianday('2026-12-31')," +
                        " 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)", arrayOf(emp.id, p[0], p[0], p[1], p[2]))
            // Each row is id_erp, codigo, nome, valor1, qtd_estoque and preco_promocional; only
            // 101 has the promotion flag, so only it should show the "Promoção" chip.
            for (p in listOf(arrayOf<Any>(101, "PAR-101", "PARAFUSO SEXTAVADO", 15.0, 35.0, 1), arrayOf<Any>(202, "ARR-202", "ARRUELA LISA", 1.0, 8.0, 0)))
                db.execSQL("INSERT INTO produto(id_empresa, id_erp, codigo, referencia, nome, descr_det, ativo, cod_barra, unidade," +
                        " tipo, valor1, valor2, valor3, dt_atual, md5, qtd_estoque, preco_promocional) VALUES(?, ?, ?, '', ?, ?, 1, '', 'UN', 'P', ?, 0, 0," +
                        " julianday('2026-01-01'), '', ?, ?)", arrayOf(emp.id, p[0], p[1], p[2], p[2], p[3], p[4], p[5]))
            for (pp in listOf(arrayOf<Any>(10, 101, 12.5), arrayOf<Any>(10, 202, 0.8), arrayOf<Any>(20, 101, 11.0), arrayOf<Any>(20, 202, 0.7)))
                // The subquery turns the list's id_erp (10 or 20) into its generated id_pauta, and
                // id_produto_erp points at the product's id_erp, not its row id.
                db.execSQL("INSERT INTO pauta_produto(id_pauta, id_produto_erp, valor1, valor2, valor3, md5, valor_pauta_icms_st)" +
                        " VALUES((SELECT id_pauta FROM pauta WHERE id_erp = ?), ?, ?, 0, 0, '', 0)", pp)
        }
    }

    @After
    fun semEmpresa() = Global.setEmpresa(null)

    @Test
    fun buscaPorNomeOuCodigoEAbreDetalhes() {
        val act = Robolectric.buildActivity(BrowseProdutoActivity::class.java).setup().get()
        espera { !act.viewModel.state.value.isLoading }
        // With no search, both products are listed, ARRUELA LISA first.
        assertEquals(listOf("ARRUELA LISA", "PARAFUSO SEXTAVADO"), nomesNaLista(act))

        busca(act, "paraf")
        assertEquals(listOf("PARAFUSO SEXTAVADO"), nomesNaLista(act))
        // "202" is in ARRUELA LISA's code ARR-202 and id_erp; PARAFUSO's code and name do not
        // contain it.
        busca(act, "202")
        assertEquals(listOf("ARRUELA LISA"), nomesNaLista(act))

        linhas(act)[0].performClick()
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(DetalhesProdutoActivity::class.java.name, intent.component!!.className)
        // The details screen receives the whole Produto as a Serializable extra named "PRODUTO".
        assertEquals(202, (intent.getSerializableExtra("PRODUTO") as Produto).idErp)
    }

    @Test
    fun detalhesMostramPrecosPorPautaEstoqueEPromocao() {
        val produto = ProdutoDB().selectAll(ctx, "id_erp = 101", null, 0, null)[0]
        val act = Robolectric.buildActivity(DetalhesProdutoActivity::class.java,
            Intent(ctx, DetalhesProdutoActivity::class.java).putExtra("PRODUTO", produto)).setup().get()
        val precos = act.findViewById<ViewGroup>(R.id.llPrecosContainer)
        espera { textos(precos).contains("2 — ATACADO") }
        // Product 101 has 12.5 on list 10 (VAREJO) and 11.0 on list 20 (ATACADO); its valor1 of
        // 15.0 is not expected among these texts.
        assertEquals(listOf("1 — VAREJO", Util.formataValorMonetario(12.5), "2 — ATACADO", Util.formataValorMonetario(11.0)), textos(precos))
        // the main price in the theme's primary colour, not transparent
        val preco = (precos.getChildAt(0) as ViewGroup).getChildAt(1) as TextView
        assertEquals(ctx.getColor(R.color.color_jcs_blue), preco.currentTextColor)
        assertEquals(Util.formataValor2(35.0) + " UN", act.findViewById<TextView>(R.id.tvEstoque).text.toString())
        assertEquals(listOf("Promoção"), textos(act.findViewById(R.id.chipGroup)))
    }

    @Test
    fun catalogoPdfComOsSelecionadosECompartilhado() {
        val act = Robolectric.buildActivity(BrowseProdutoActivity::class.java).setup().get()
        espera { !act.viewModel.state.value.isLoading }
        shadowOf(act).clickMenuItem(R.id.action_catalogo)
        // In catalogue mode a tap on a row selects that product and does not open its details.
        linhas(act).first { it.findViewById<TextView>(R.id.tv_nome).text == "PARAFUSO SEXTAVADO" }.performClick()
        assertEquals("1 selecionado(s)", act.findViewById<TextView>(R.id.tv_selection_count).text.toString())

        act.findViewById<View>(R.id.fab_gerar_catalogo).performClick()
        // Running the main looper lets the pending fragment transaction add the bottom sheet, so
        // the lookup by tag can find it.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = act.supportFragmentManager.findFragmentByTag("CatalogConfig") as CatalogConfigBottomSheet
        sheet.requireView().findViewById<View>(R.id.btn_gerar).performClick()
        espera { shadowOf(act).peekNextStartedActivity() != null }

        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // single() also checks that the catalogue folder in the cache holds exactly one generated
        // file.
        val arquivo = File(ctx.cacheDir, "catalogo").listFiles()!!.single()
        assertEquals(FileProvider.getUriForFile(ctx, "br.com.zenronor.sarandroid.fileprovider", arquivo),
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        val pdf = arquivo.readText()
        assertTrue(pdf, pdf.startsWith("%PDF"))
        // ShadowPdfDocument writes one "(text) Tj" line per drawn text, in drawing order, so this
        // checks that name, code with unit, and the ATACADO price of 11.00 are drawn one after
        // another.
        assertTrue(pdf, pdf.contains("(PARAFUSO SEXTAVADO) Tj\n(PAR-101  ·  UN) Tj\n(R$ 11,00) Tj"))
        assertTrue(pdf, pdf.contains("(PROMOÇÃO) Tj"))
        assertTrue(pdf, pdf.contains("(Tabela: 2 – ATACADO) Tj"))
        // ARRUELA was not selected, so none of its texts may reach the PDF.
        assertFalse(pdf, pdf.contains("ARRUELA"))
    }

    private fun busca(act: BrowseProdutoActivity, texto: String) {
        act.findViewById<EditText>(R.id.et_busca).setText(texto)
        // The main looper clock moves forward 300 ms, so work that typing posted with a delay of
        // up to that long can run before the wait for loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        espera { !act.viewModel.state.value.isLoading }
    }

    private fun linhas(act: Activity): List<View> {
        val rv = act.findViewById<RecyclerView>(R.id.recycler_produtos)
        // RecyclerView creates its row views only during layout, so an exact measure and layout
        // pass is needed before its children can be read; 4000 px of height leaves room for every
        // seeded row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun nomesNaLista(act: Activity) = linhas(act).map { it.findViewById<TextView>(R.id.tv_nome).text.toString() }

    /**
     * Walks the view tree depth first and collects each TextView's text in child order; other leaf
     * views add nothing.
     */
    private fun textos(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else if (v is TextView) listOf(v.text.toString()) else emptyList()
}
