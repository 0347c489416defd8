/*
 * Robolectric tests for the browser of orders stored on the device. Before each test, four orders
 * with one item each are written to pedido and peditem. abrir waits until the list has rows, so
 * every test starts from loaded data. The tests drive the status chip, the client picker's result,
 * the sort chip and the options dialog that a long press opens. opcoes finds a row by order number
 * and returns the latest AlertDialog. itens reads that dialog's labels, and escolher clicks an
 * entry by its label, so the tests depend on the exact label texts.
 */
package br.com.zenronor.sarandroid.pedido

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.cliente.BrowseClienteActivity
import br.com.zenronor.sarandroid.Dados.espera
import br.com.zenronor.sarandroid.pedido.PedidosSeed.ins
import br.com.zenronor.sarandroid.produto.ShadowPdfDocument
import br.com.zenronor.sarandroid.uimodels.vo.PedidoList
import br.com.zenronor.sarandroid.vo.Cliente
import org.joda.time.LocalDate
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w411dp-h891dp")
class BrowsePedidosActivityTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val ano = LocalDate.now().year

    /** Orders 1 (ALFA, open), 2 (BETA, sent), 3 (ALFA, released) this year; 4 (ALFA, open) last year. */
    @Before
    fun seed() {
        PedidosSeed.empresa(ctx)
        PedidosSeed.sql(ctx) { db ->
            val e = Global.getEmpresa().id
            // Each Triple is client, status and date. n becomes both id and numero, the total is
            // 25n, and the item is 10n units at 2.5. Order 3, for example, has 30 units and a
            // total of 75.
            listOf(Triple(1, 0, "$ano-01-10"), Triple(2, 2, "$ano-02-10"), Triple(1, 1, "$ano-03-10"), Triple(1, 0, "${ano - 1}-06-10"))
                .forEachIndexed { i, (cliente, status, data) ->
                    val n = i + 1
                    ins(db, "pedido", "id_pedido" to n, "id_empresa" to e, "numero" to n, "status" to status, "data" to data,
                        "id_cliente" to cliente, "data_emissao" to data, "id_formapag" to 1, "observacao" to "", "tipo" to 1,
                        "total" to 25.0 * n, "vl_acrescimo" to 0.0, "desconto_v" to 0.0)
                    ins(db, "peditem", "id_pedido" to n, "id_produto" to 1, "quantidade" to 10.0 * n, "valor" to 2.5,
                        "desconto_v" to 0.0, "vl_ipi" to 0.0, "vl_icmsst" to 0.0, "preco_com_ipi" to 0)
                }
        }
    }

    /**
     * Waiting for a non-empty list here means no test reads the rows before the background load
     * has shown them.
     */
    private fun abrir(): BrowsePedidosActivity =
        Robolectric.buildActivity(BrowsePedidosActivity::class.java).setup().get().also { a -> espera { lista(a).isNotEmpty() } }

    /**
     * The rows are read from the adapter's current list, in the order displayed.
     */
    private fun lista(a: Activity): List<PedidoList> =
        (a.findViewById<RecyclerView>(R.id.recycler_pedidos).adapter as PedidoAdapter).currentList

    private fun numeros(a: Activity) = lista(a).map { it.numero }

    /** Long-presses the row of order [numero] and returns the options dialog. */
    private fun opcoes(a: Activity, numero: Int): AlertDialog {
        val rv = a.findViewById<RecyclerView>(R.id.recycler_pedidos)
        // The adapter position comes from the displayed list, so the order must be showing under
        // the current filters.
        rv.findViewHolderForAdapterPosition(numeros(a).indexOf(numero))!!.itemView.performLongClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Entries are compared as text through toString.
     */
    private fun itens(d: AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }

    private fun escolher(d: AlertDialog, item: String) {
        // Clicks the entry at the label's index, with a null view and id 0.
        d.listView.performItemClick(null, itens(d).indexOf(item), 0)
    }

    @Test
    fun filtrosMantemSoOsPedidosQueCombinam() {
        val a = abrir()
        // default period is this year, most recent first: last year's order 4 is left out
        assertEquals(listOf(3, 2, 1), numeros(a))

        // Selecting "enviado" leaves only order 2, the one seeded with status 2; clicking the chip
        // again brings all three back.
        a.findViewById<com.google.android.material.chip.Chip>(R.id.chip_status_enviado).performClick()
        espera { numeros(a) == listOf(2) }
        a.findViewById<com.google.android.material.chip.Chip>(R.id.chip_status_enviado).performClick()
        espera { numeros(a).size == 3 }

        // client picker: BrowseClienteActivity in selection mode returns the client under "RETURN"
        a.findViewById<android.view.View>(R.id.et_cliente).performClick()
        // Reading the intent as a started-for-result one lets receiveResult deliver the picked
        // client back to this activity.
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(BrowseClienteActivity::class.java.name, pedido.intent.component!!.className)
        assertFalse(BrowseClienteActivity.consulta)
        val alfa = Cliente().apply { id = 1; razao = "MERCADO ALFA" }
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra("RETURN", alfa))
        // Client 1 has orders 1, 3 and 4, but order 4 falls outside this year's period.
        espera { numeros(a) == listOf(3, 1) }

        // The sort chip flips the list to oldest first.
        a.findViewById<com.google.android.material.chip.Chip>(R.id.chip_ordem).performClick()
        espera { numeros(a) == listOf(1, 3) }
    }

    @Test
    fun duplicarAbreUmNovoPedidoEmAbertoComOsMesmosItens() {
        val a = abrir()
        // Order 2 is the sent order for LOJA BETA.
        escolher(opcoes(a, 2), "Duplicar")
        espera { Global.pedido != null }
        espera { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(UpdatePedidoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        val dup = Global.pedido!!
        // Id 0 and status 0 mean a new, open order that is not saved yet. Its number, 5, comes
        // right after the four seeded numbers.
        assertEquals(0, dup.id)
        assertEquals(0, dup.status)
        assertEquals(5, dup.numero)
        assertEquals("LOJA BETA", dup.cliente.razao)
        assertEquals(1, dup.pedItens.size)
        assertEquals("PARAFUSO SEXTAVADO", dup.pedItens[0].produto.descrDet)
        // The item quantity of order 2 was seeded as 10 × 2 = 20. Its id of 0 marks the item as
        // new too.
        assertEquals(20.0, dup.pedItens[0].quantidade, 0.0)
        assertEquals(0, dup.pedItens[0].id)
    }

    @Test
    fun pedidoEnviadoNaoSeExcluiEmAbertoSim() {
        val a = abrir()
        val enviado = opcoes(a, 2)
        // A sent order (status 2) is offered no Excluir entry; an open one (status 0) is.
        assertEquals(listOf("Duplicar", "Compartilhar"), itens(enviado))
        enviado.dismiss()

        val aberto = opcoes(a, 1)
        assertEquals(listOf("Duplicar", "Excluir", "Compartilhar"), itens(aberto))
        escolher(aberto, "Excluir")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Choosing Excluir first asks for confirmation, and the positive button confirms it; after
        // that, order 1 leaves the list.
        espera { numeros(a) == listOf(3, 2) }

        PedidosSeed.sql(ctx) { db ->
            db.rawQuery("SELECT (SELECT count(*) FROM pedido WHERE id_pedido = 1), (SELECT count(*) FROM peditem WHERE id_pedido = 1)," +
                " (SELECT count(*) FROM pedido)", null).use { c ->
                c.moveToFirst()
                // Order 1's pedido row and its peditem rows are gone, and orders 2, 3 and 4
                // remain.
                assertEquals(listOf(0, 0, 3), listOf(c.getInt(0), c.getInt(1), c.getInt(2)))
            }
        }
    }

    @Test
    fun compartilharEscreveOPdfDoPedidoEAbreOVisualizador() {
        val a = abrir()
        // Order 3 is a released MERCADO ALFA order with 30 units and a total of 75,00.
        escolher(opcoes(a, 3), "Compartilhar")
        espera { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        // the texts the generator drew on its pages, as the test's PdfDocument stand-in writes them
        val texto = PedidosSeed.textoDoPdf(ctx, chooser)
        // number, client, its CNPJ and IE, item, quantity, total
        for (t in listOf("Nº 000003", "MERCADO ALFA", "CNPJ: 11111111000101    IE: ISENTO", "PARAFUSO SEXTAVADO", "30,00", "R$ 75,00"))
            // Each text must appear as the operand of a PDF "Tj" text operator.
            assertTrue(t, texto.contains("($t) Tj"))
    }
}
