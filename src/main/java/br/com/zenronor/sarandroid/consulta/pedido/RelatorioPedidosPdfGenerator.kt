/*
 * Renders a list of order rows into a multi-page A4 PDF with Android's PdfDocument, saves it in an
 * app-private folder and can open it in an external viewer. gerar computes the totals and page
 * count first, then builds each page in turn: page 1 gets the large header and the filter box,
 * later pages get a slim continuation banner, every page gets a table header, its share of rows
 * and a footer, and only the last page gets the totals box. All drawing helpers share one Paint
 * per page and take the current y, returning the y just below what they drew, so the order of
 * calls sets the vertical layout. Because the Paint is reused, helpers that switch text alignment
 * set it back to LEFT before returning.
 */
package br.com.zenronor.sarandroid.consulta.pedido

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

import androidx.core.content.FileProvider

import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.R
import br.com.zenronor.sarandroid.Util

import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gera PDF do relatório de pedidos usando PdfDocument nativo do Android.
 * Suporta multi-página com repetição do cabeçalho da tabela em cada página.
 */
object RelatorioPedidosPdfGenerator {

    /**
     * Both bounds arrive already formatted as text and are printed unchanged in the filter box as
     * "de  a  ate".
     */
    data class Periodo(val de: String, val ate: String)

    // ── Dimensões A4 @ 72 dpi ───────────────────────────────────────────────

    private const val PG_W      = 595
    /**
     * Page size in points is passed to PageInfo.Builder; PG_H also anchors the footer and the
     * rows-per-page calculation.
     */
    private const val PG_H      = 842
    private const val MARGIN    = 28f
    /**
     * The five COL_W widths add up to exactly this value (58+56+311+50+64 = 539), so the table
     * runs from margin to margin.
     */
    private const val CONTENT_W = PG_W - MARGIN * 2   // 539

    /**
     * Section heights in points. Each helper moves y down by its height plus a fixed gap, for
     * example 82 + 8 after the main header.
     */
    private const val H_HEADER  = 82f
    private const val H_INFO    = 38f
    private const val H_TH      = 22f
    /**
     * H_ROW is also the divisor in rowsOnPage, so changing it changes how many rows fit on every
     * page.
     */
    private const val H_ROW     = 19f
    private const val H_TOTAIS  = 36f
    /**
     * Measured up from the page bottom, so the footer rule sits at 842 - 18 = 824.
     */
    private const val H_FOOTER  = 18f

    // ── Paleta ───────────────────────────────────────────────────────────────

    private val COR_AZUL         = Color.parseColor("#004a99")
    private val COR_AZUL_CLARO   = Color.parseColor("#e6eff8")
    private val COR_AZUL_MEDIO   = Color.parseColor("#ccdff5")
    private val COR_CINZA_LINHA  = Color.parseColor("#e0e0e0")
    private val COR_CINZA_BG     = Color.parseColor("#f8f9fa")
    private val COR_TEXTO        = Color.parseColor("#1a1a1a")
    private val COR_TEXTO_MUTED  = Color.parseColor("#666666")

    // ── Colunas ──────────────────────────────────────────────────────────────

    private val COL_W = floatArrayOf(58f, 56f, 311f, 50f, 64f)
    /**
     * Each index must match COL_W and the texts array in desenharLinha; indexes 3 and 4 are the
     * numeric columns and are right-aligned.
     */
    private val COL_HEADERS = arrayOf("Data", "Nº", "Cliente", "Itens", "Valor")

    private val sdfData = SimpleDateFormat("dd/MM/yy", Locale("pt", "BR"))
    private val sdfArquivo = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("pt", "BR"))
    private val nfValor = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale("pt", "BR")))
    /**
     * nfValor always prints two decimals, while nfQtd prints up to two and drops trailing zeros;
     * with pt-BR symbols, 1234.5 becomes "1.234,50" and "1.234,5".
     */
    private val nfQtd   = DecimalFormat("#,##0.##",  DecimalFormatSymbols(Locale("pt", "BR")))

    // ── API pública ──────────────────────────────────────────────────────────

    fun gerar(
        activity: Activity,
        rows: List<RelatorioPedidoRow>,
        periodo: Periodo,
        statusLabel: String,
        clienteFiltro: String?
    ): File {
        val empresa    = Global.getEmpresa()
        // Uses razao when it is non-blank, otherwise nome, otherwise an empty string, so the
        // header always gets a non-null text.
        val razaoEmpr  = empresa.razao?.takeIf { it.isNotBlank() } ?: empresa.nome ?: ""
        val nomeRep    = empresa.representante?.nome ?: ""

        // Totais globais
        val totalPedidos = rows.size
        // Totals cover all rows and are computed before paging, so the box on the last page shows
        // report-wide sums, not per-page sums.
        val totalItens   = rows.sumOf { it.qtdItens }
        val totalGeral   = rows.sumOf { it.total }
        val totalPeso    = rows.sumOf { it.pesoTotal }

        // Paginação
        val rowsOnFirstPage = rowsOnPage(true)
        val rowsOnOtherPage = rowsOnPage(false)

        // With 29 rows on the first page and 34 on later pages, 70 rows give ceil((70 - 29) / 34)
        // + 1 = 3 pages, split as 29, 34 and 7. An empty list still produces one page.
        val pageCount = if (rows.isEmpty() || rows.size <= rowsOnFirstPage) 1 else {
            Math.ceil((rows.size - rowsOnFirstPage).toDouble() / rowsOnOtherPage).toInt() + 1
        }

        val doc: PdfDocument = PdfDocument()
        // Declared outside the page loop so each page continues from the first row not yet drawn.
        var rowIndex = 0

        for (pageNum in 1..pageCount) {
            val pageInfo  = PdfDocument.PageInfo.Builder(PG_W, PG_H, pageNum).create()
            val page      = doc.startPage(pageInfo)
            val canvas    = page.canvas
            // A fresh Paint for each page, shared by every helper called for that page.
            val p         = Paint(Paint.ANTI_ALIAS_FLAG)
            var y         = MARGIN

            if (pageNum == 1) {
                y = desenharHeader(canvas, p, razaoEmpr, nomeRep, y)
                y = desenharInfoFiltros(canvas, p, periodo, statusLabel, clienteFiltro, y)
            } else {
                y = desenharCabecalhoContinuacao(canvas, p, razaoEmpr, pageNum, pageCount, y)
            }

            y = desenharCabecalhoTabela(canvas, p, y)

            // The per-page cap matches the one used to compute pageCount, so the last page
            // receives exactly the leftover rows.
            val limite = if (pageNum == 1) rowsOnFirstPage else rowsOnOtherPage
            var mostrados = 0
            while (rowIndex < rows.size && mostrados < limite) {
                // Shading uses the position within the page, so the first row on each page is
                // always unshaded.
                y = desenharLinha(canvas, p, rows[rowIndex], y, alt = mostrados % 2 == 1)
                rowIndex++
                mostrados++
            }

            // Linha de fechamento da tabela
            p.apply { color = COR_CINZA_LINHA; strokeWidth = 0.5f; style = Paint.Style.STROKE }
            // Closes the table just under the last drawn row, or under the table header when there
            // are no rows.
            canvas.drawLine(MARGIN, y, PG_W - MARGIN, y, p)

            // Sem dados (primeira página, nada a mostrar)
            if (rows.isEmpty() && pageNum == 1) {
                // Only reached when the list is empty, which always means a single page; the
                // message is centred 30 points below the table header.
                p.style = Paint.Style.FILL; p.color = COR_TEXTO_MUTED; p.textSize = 11f
                p.typeface = Typeface.DEFAULT; p.textAlign = Paint.Align.CENTER
                canvas.drawText("Nenhum pedido encontrado para os filtros aplicados.", PG_W / 2f, y + 30f, p)
                p.textAlign = Paint.Align.LEFT
                y += 40f
            }

            // Totais na última página
            if (pageNum == pageCount) {
                y += 6f
                // Totals follow the last row after a 6-point gap. The space reserved in rowsOnPage
                // keeps the box above the footer even when the last page is full.
                desenharTotais(canvas, p, activity, totalPedidos, totalItens, totalPeso, totalGeral, y)
            }
            desenharRodapePagina(canvas, p, pageNum, pageCount)

            doc.finishPage(page)
        }

        // The file goes into the app-private "JCS" directory, whose path abrirPdf then shares
        // through FileProvider.
        val dir     = Util.criarDiretorioPrivado(activity, "JCS")
        // The name has one-second resolution, so two reports generated within the same second get
        // the same file name.
        val arquivo = File(dir, "RelatorioPedidos_${sdfArquivo.format(Date())}.pdf")
        // The document is closed in finally even when writing fails; the exception still reaches
        // the caller.
        try { FileOutputStream(arquivo).use { doc.writeTo(it) } } finally { doc.close() }
        return arquivo
    }

    fun abrir(activity: Activity, file: File) {
        // The subject string is used only as the chooser title when the preferred viewer is not
        // installed.
        abrirPdf(activity, file, activity.getString(R.string.relatorio_pedidos_assunto))
    }

    // ── Seções de layout ─────────────────────────────────────────────────────

    private fun desenharHeader(
        canvas: Canvas, p: Paint,
        razao: String, rep: String, y: Float
    ): Float {
        val h = H_HEADER
        p.color = COR_AZUL; p.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + h), 6f, 6f, p)

        p.color = Color.WHITE; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textSize = 16f
        canvas.drawText("RELATÓRIO DE PEDIDOS", MARGIN + 12, y + 26f, p)

        p.typeface = Typeface.DEFAULT; p.textSize = 11f
        p.color = Color.parseColor("#ccddee")
        // truncar keeps texts up to max characters unchanged; longer ones are cut to max - 1
        // characters plus an ellipsis, so "abcdef" with max 4 becomes "abc…".
        canvas.drawText(truncar(razao, 50), MARGIN + 12, y + 46f, p)

        if (rep.isNotBlank()) {
            p.textSize = 9.5f
            canvas.drawText("Representante: ${truncar(rep, 44)}", MARGIN + 12, y + 62f, p)
        }

        // The emission time is taken when page 1 is drawn, not when the data was loaded.
        val dataEmissao = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date())
        p.color = Color.parseColor("#ccddee"); p.textSize = 9f; p.textAlign = Paint.Align.RIGHT
        canvas.drawText("Emitido em", PG_W - MARGIN - 12, y + 26f, p)
        p.color = Color.WHITE; p.textSize = 11f
        canvas.drawText(dataEmissao, PG_W - MARGIN - 12, y + 42f, p)
        p.textAlign = Paint.Align.LEFT

        // Returns the y below the blue block plus an 8-point gap, which is where the filter box
        // starts.
        return y + h + 8f
    }

    private fun desenharInfoFiltros(
        canvas: Canvas, p: Paint,
        periodo: Periodo, statusLabel: String, clienteFiltro: String?,
        y: Float
    ): Float {
        val h = H_INFO

        p.color = COR_CINZA_BG; p.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + h), 5f, 5f, p)
        p.color = COR_AZUL_MEDIO; p.style = Paint.Style.STROKE; p.strokeWidth = 0.8f
        canvas.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + h), 5f, 5f, p)

        // Labels
        p.style = Paint.Style.FILL; p.color = COR_AZUL
        p.textSize = 8f; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText("PERÍODO", MARGIN + 10, y + 13f, p)
        canvas.drawText("SITUAÇÃO", MARGIN + 180f, y + 13f, p)
        // The CLIENTE label and its value are drawn only when a client filter is present, so that
        // column is empty otherwise.
        if (!clienteFiltro.isNullOrBlank()) {
            canvas.drawText("CLIENTE", MARGIN + 310f, y + 13f, p)
        }

        // Valores
        p.color = COR_TEXTO; p.typeface = Typeface.DEFAULT; p.textSize = 10.5f
        canvas.drawText("${periodo.de}  a  ${periodo.ate}", MARGIN + 10, y + 28f, p)
        canvas.drawText(statusLabel, MARGIN + 180f, y + 28f, p)
        if (!clienteFiltro.isNullOrBlank()) {
            canvas.drawText(truncar(clienteFiltro, 28), MARGIN + 310f, y + 28f, p)
        }

        return y + h + 8f
    }

    private fun desenharCabecalhoContinuacao(
        canvas: Canvas, p: Paint,
        razao: String, pageNum: Int, pageCount: Int, y: Float
    ): Float {
        // This banner is shorter than H_HEADER and has no filter box below it, which is why later
        // pages reserve less space and hold more rows.
        val h = 34f
        p.color = COR_AZUL; p.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + h), 4f, 4f, p)
        p.color = Color.WHITE; p.textSize = 10f; p.typeface = Typeface.DEFAULT
        canvas.drawText("Relatório de Pedidos — ${truncar(razao, 36)}", MARGIN + 8, y + 22f, p)
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textAlign = Paint.Align.RIGHT
        // pageCount is fixed before drawing starts, so the "n/total" label is correct on every
        // page.
        canvas.drawText("Continuação (pág. $pageNum/$pageCount)", PG_W - MARGIN - 8, y + 22f, p)
        p.textAlign = Paint.Align.LEFT
        return y + h + 6f
    }

    private fun desenharCabecalhoTabela(canvas: Canvas, p: Paint, y: Float): Float {
        val h = H_TH
        p.color = COR_AZUL; p.style = Paint.Style.FILL
        canvas.drawRect(MARGIN, y, PG_W - MARGIN, y + h, p)
        p.color = Color.WHITE; p.textSize = 9f
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        var x = MARGIN
        COL_HEADERS.forEachIndexed { i, header ->
            val w = COL_W[i]
            // Baselines sit 7 points above the bottom of the blue band. Right-aligned headers end
            // 6 points before the column edge, and left-aligned ones start 6 points after it.
            if (i == 3 || i == 4) { p.textAlign = Paint.Align.RIGHT; canvas.drawText(header, x + w - 6f, y + h - 7f, p) }
            else                  { p.textAlign = Paint.Align.LEFT;  canvas.drawText(header, x + 6f, y + h - 7f, p) }
            x += w
        }
        p.textAlign = Paint.Align.LEFT
        return y + h
    }

    private fun desenharLinha(
        canvas: Canvas, p: Paint,
        row: RelatorioPedidoRow, y: Float, alt: Boolean
    ): Float {
        val h = H_ROW
        // The shaded background is drawn before the texts so the texts stay on top.
        if (alt) { p.color = COR_AZUL_CLARO; p.style = Paint.Style.FILL; canvas.drawRect(MARGIN, y, PG_W - MARGIN, y + h, p) }

        // The order must follow COL_HEADERS. A missing date prints a dash, a blank client prints a
        // dash, and the client name is cut to 52 characters to fit the 311-point column.
        val texts = arrayOf(
            row.data?.let { sdfData.format(it) } ?: "—",
            Util.codigoFormatado(row.numero),
            truncar(row.cliente.ifBlank { "—" }, 52),
            nfQtd.format(row.qtdItens),
            nfValor.format(row.total)
        )

        p.color = COR_TEXTO; p.textSize = 9f; p.typeface = Typeface.DEFAULT
        p.style = Paint.Style.FILL
        var x = MARGIN
        texts.forEachIndexed { i, text ->
            val w = COL_W[i]; val ty = y + h - 5f
            if (i == 3 || i == 4) { p.textAlign = Paint.Align.RIGHT; canvas.drawText(text, x + w - 6f, ty, p) }
            else                  { p.textAlign = Paint.Align.LEFT;  canvas.drawText(text, x + 6f, ty, p) }
            x += w
        }
        p.textAlign = Paint.Align.LEFT

        // A thin 0.3 separator is drawn under every row. The helper returns y + H_ROW, the top of
        // the next row.
        p.color = COR_CINZA_LINHA; p.style = Paint.Style.STROKE; p.strokeWidth = 0.3f
        canvas.drawLine(MARGIN, y + h, PG_W - MARGIN, y + h, p)
        return y + h
    }

    private fun desenharTotais(
        canvas: Canvas, p: Paint, context: Context,
        totalPedidos: Int, totalItens: Double, totalPeso: Double, totalGeral: Double, y: Float
    ) {
        val h = H_TOTAIS
        p.color = COR_AZUL; p.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + h), 5f, 5f, p)

        // Labels dos componentes
        p.color = Color.parseColor("#ccddee"); p.textSize = 9f
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText("PEDIDOS", MARGIN + 12, y + 14f, p)
        canvas.drawText("ITENS", MARGIN + 130f, y + 14f, p)
        canvas.drawText(context.getString(R.string.pdf_pedido_peso_total), MARGIN + 250f, y + 14f, p)
        p.color = Color.WHITE; p.textSize = 13f
        canvas.drawText("$totalPedidos", MARGIN + 12, y + 30f, p)
        canvas.drawText(nfQtd.format(totalItens), MARGIN + 130f, y + 30f, p)
        // Weight uses the two-decimal value format inside a string resource, while item count uses
        // the quantity format.
        canvas.drawText(context.getString(R.string.pdf_pedido_peso_kg, nfValor.format(totalPeso)), MARGIN + 250f, y + 30f, p)

        p.color = Color.parseColor("#ccddee"); p.textSize = 9f; p.textAlign = Paint.Align.RIGHT
        canvas.drawText("TOTAL GERAL", PG_W - MARGIN - 12, y + 14f, p)
        p.color = Color.WHITE; p.textSize = 15f
        canvas.drawText("R$ ${nfValor.format(totalGeral)}", PG_W - MARGIN - 12, y + 30f, p)
        p.textAlign = Paint.Align.LEFT
    }

    private fun desenharRodapePagina(
        canvas: Canvas, p: Paint,
        pageNum: Int, pageCount: Int
    ) {
        // Footer texts sit on a baseline 6 points below the rule, at 830.
        val y = PG_H - H_FOOTER
        p.color = COR_CINZA_LINHA; p.style = Paint.Style.STROKE; p.strokeWidth = 0.5f
        canvas.drawLine(MARGIN, y, PG_W - MARGIN, y, p)

        p.style = Paint.Style.FILL; p.color = COR_TEXTO_MUTED
        p.textSize = 7f; p.typeface = Typeface.DEFAULT
        canvas.drawText("SAR Android  ·  Relatório de Pedidos", MARGIN, y + 6f, p)
        p.textAlign = Paint.Align.RIGHT
        canvas.drawText("Página $pageNum de $pageCount", PG_W - MARGIN, y + 6f, p)
        p.textAlign = Paint.Align.LEFT
    }

    // ── Utilitários ──────────────────────────────────────────────────────────

    private fun truncar(s: String, max: Int) = if (s.length <= max) s else s.substring(0, max - 1) + "…"

    private fun abrirPdf(activity: Activity, file: File, assunto: String) {
        val uri = FileProvider.getUriForFile(
            activity, "br.com.zenronor.sarandroid.fileprovider", file
        )
        // The URI comes from FileProvider and carries a read grant, so the viewer can open the
        // app-private file.
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A specific viewer package is tried first.
            setPackage("com.google.android.apps.docs")
        }
        if (view.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(view)
        } else {
            // If that package cannot resolve the intent, the package restriction is cleared and a
            // chooser lists every PDF viewer.
            view.setPackage(null)
            activity.startActivity(Intent.createChooser(view, assunto))
        }
    }

    // Altura reservada (cabeçalhos, totais, rodapé e margens) na primeira e nas demais páginas
    private fun rowsOnPage(isFirst: Boolean): Int {
        // Reserved heights give (842 - 274) / 19 = 29 rows on the first page and (842 - 178) / 19
        // = 34 on later pages, with the fraction dropped by toInt.
        val reservado = if (isFirst) 274f else 178f
        return ((PG_H - reservado) / H_ROW).toInt()
    }
}
