/*
 * Robolectric tests for the screen that looks up orders synced from the ERP. Before each test,
 * three orders and their items are written to pedido_consulta and peditem_consulta. Each test then
 * opens the activity and waits, through espera, for the adapter's list to show the expected order
 * numbers. It narrows that list with the period chip's two date dialogs or with typed search text.
 * Finally it either taps a row, which opens UpdatePedidoActivity with Global.pedido set, or asks
 * for the PDF report and reads its text back from the chooser intent.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.pedido.PedidosSeed
import br.com.zenronor.sarandroid.Dados.espera
import br.com.zenronor.sarandroid.pedido.PedidosSeed.ins
import br.com.zenronor.sarandroid.pedido.UpdatePedidoActivity
import br.com.zenronor.sarandroid.produto.ShadowPdfDocument
import com.google.android.material.textfield.TextInputEditText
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w411dp-h891dp")
class ConsultaPedidosActivityTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Seed dates and period bounds are built from the current year, so the tests pass in any year:
     * in 2025 the orders fall on 2024-03-15, 2024-06-20 and 2025-01-10.
     */
    private val ano = LocalDate.now().year

    /** Synced orders (ERP numbers) 501 ALFA and 502 BETA last year, 503 ALFA this year. */
    @Before
    fun seed() {
        // Runs first, because the inserts take their company id from Global.getEmpresa().
        PedidosSeed.empresa(ctx)
        PedidosSeed.sql(ctx) { db ->
            val e = Global.getEmpresa().id
            // Each Triple is client id, status and date; its index gives n = 1..3.
            listOf(Triple(1, 4, "${ano - 1}-03-15"), Triple(2, 4, "${ano - 1}-06-20"), Triple(1, 1, "$ano-01-10"))
                .forEachIndexed { i, (cliente, status, data) ->
                    val n = i + 1
                    // For n = 2 this writes id_erp 902, numero_erp 502 and total 200.0; the item
                    // below is 8 × 25.0, which also comes to 200.
                    ins(db, "pedido_consulta", "id_pedido_consulta" to n, "id_empresa" to e, "id_erp" to 900 + n, "numero_erp" to 500 + n,
                        "status" to status, "data" to data, "id_cliente" to cliente, "data_emissao" to data, "id_formapag" to 1,
                        "tipo" to 1, "total" to 100.0 * n, "vl_acrescimo" to 0.0)
                    ins(db, "peditem_consulta", "id_pedido_consulta" to n, "id_produto" to 1, "quantidade" to 4.0 * n, "valor" to 25.0)
                }
        }
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun abrir() = Robolectric.buildActivity(ConsultaPedidosActivity::class.java).setup().get()

    private fun numeros(a: ConsultaPedidosActivity) = a.adapter.currentList.map { it.numero }

    /** Picks a period through the chip's two date dialogs, as the user does. */
    private fun periodo(a: ConsultaPedidosActivity, de: LocalDate, ate: LocalDate) {
        // The chip opens the start-date dialog, and confirming it opens the end-date dialog, so
        // the loop answers them in that order.
        a.findViewById<android.view.View>(R.id.chip_periodo).performClick()
        for (d in listOf(de, ate)) {
            val dlg = ShadowDialog.getLatestDialog() as DatePickerDialog
            // Joda months run 1..12 and DatePickerDialog months run 0..11, so March (3) is passed
            // as 2.
            dlg.updateDate(d.year, d.monthOfYear - 1, d.dayOfMonth)
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Lets the confirm click's posted work run, so the next dialog is the latest one.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun filtrosPorPeriodoEClienteEAbrirSomenteLeitura() {
        val a = abrir()
        // By default only this year's order appears.
        espera { numeros(a) == listOf(503) }

        periodo(a, LocalDate(ano - 1, 1, 1), LocalDate(ano, 12, 31))
        // Widening the period to all of last year and this year shows all three, newest first.
        espera { numeros(a) == listOf(503, 502, 501) }

        a.findViewById<TextInputEditText>(R.id.et_busca).setText("alfa")
        // Moves the main looper's clock 600 ms ahead, so work that the text change scheduled with
        // a delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Lower-case "alfa" still matches the two MERCADO ALFA orders.
        espera { numeros(a) == listOf(503, 501) }

        // Position 0 is order 503, the newest.
        a.findViewById<RecyclerView>(R.id.recycler_pedidos).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        espera { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(UpdatePedidoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // order 503 is status 1 (liberado) in the ERP: it opens as 2, which the editor keeps read-only
        assertEquals(503, Global.pedido!!.numeroErp)
        assertEquals(2, Global.pedido!!.status)
    }

    @Test
    fun relatorioPdfListaOsPedidosDoPeriodoEscolhido() {
        val a = abrir()
        espera { numeros(a) == listOf(503) }
        // March 1 to June 30 of last year takes in 501 (03-15) and 502 (06-20) but not 503.
        periodo(a, LocalDate(ano - 1, 3, 1), LocalDate(ano - 1, 6, 30))
        espera { numeros(a) == listOf(502, 501) }

        shadowOf(a).clickMenuItem(R.id.action_relatorio_pdf)
        espera { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        val texto = PedidosSeed.textoDoPdf(ctx, chooser)
        // The PDF text is matched through its "(…) Tj" text-showing operators. The period is
        // printed as dd/MM/yyyy, and the R$ 300,00 total is 100,00 + 200,00.
        assertTrue(texto, texto.contains("(01/03/${ano - 1}  a  30/06/${ano - 1}) Tj"))
        assertTrue(texto, texto.contains("(000501) Tj\n(MERCADO ALFA) Tj"))
        assertTrue(texto, texto.contains("(000502) Tj\n(LOJA BETA) Tj"))
        assertFalse(texto, texto.contains("000503"))
        assertTrue(texto, texto.contains("(R$ 300,00) Tj"))   // total of the two orders
    }
}
