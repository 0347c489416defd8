/*
 * Renders a closed order as a multi-page A4 PDF with Android's PdfDocument, writes it to
 * Pedido.pdf in a private app directory and opens it in a viewer. gerar first asks rowsOnPage how
 * many item rows fit on the first and later pages, derives the page count, then draws page by
 * page, threading a running y coordinate through the desenhar* helpers; each draws one block and
 * returns the y just below it. One Paint per page is shared and mutated by every helper, so each
 * sets the color, style, size and typeface it needs and restores left alignment. The height
 * constants must match what the helpers actually advance, since rowsOnPage predicts the layout
 * from them instead of measuring.
 */
package br.com.zenronor.sarandroid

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

import br.com.zenronor.sarandroid.pedido.UpdatePedItemActivity
import br.com.zenronor.sarandroid.vo.Cliente
import br.com.zenronor.sarandroid.vo.ItemPedido
import br.com.zenronor.sarandroid.vo.Pedido

import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Gerador de PDF para pedidos fechados.
 *
 * Layout:
 *   - Pág. 1 : header completo + dados do cliente + cabeçalho de tabela + itens
 *   - Pág. N : cabeçalho resumido (continuação)
 *              + cabeçalho de tabela repetido + continuação dos itens
 *   - Última pág.: observação (se houver) + totais
 */
object PedidoPdfGenerator {

    private const val PG_W    = 595   // A4 pontos (portrait)
    private const val PG_H    = 842
    private const val MARGIN  = 28f
    /**
     * Block heights in points. Each desenhar* helper advances y by its height plus the gaps it
     * adds, and rowsOnPage subtracts the same amounts, so changing one side without the other lets
     * rows run into the totals or the footer.
     */
    private const val H_HEADER   = 78f
    private const val H_CLIENTE  = 78f
    private const val H_TH       = 22f
    private const val H_ROW      = 19f
    private const val H_OBS      = 36f
    private const val H_TOTAIS   = 112f
    private const val H_FOOTER   = 18f

    private const val CONTENT_W  = PG_W - 2 * MARGIN  // 539f

    // Larguras das colunas (somam CONTENT_W)
    private val COL_W  = floatArrayOf(42f, 28f, 191f, 68f, 55f, 72f, 42f, 41f)
    /**
     * Indexed in parallel with COL_W and the valores array in desenharLinhaItem. Index 2, the
     * description, is the only left-aligned column, so reordering columns also means updating the
     * i <= 1 || i >= 3 checks.
     */
    private val COL_HEADERS = arrayOf("Qtd", "Und", "Descrição", "Unit.", "Desc.", "Total", "IPI", "ICMS-ST")

    // Cores
    private val COR_AZUL        = Color.parseColor("#004a99")
    private val COR_AZUL_CLARO  = Color.parseColor("#e6eff8")
    private val COR_AZUL_MEDIO  = Color.parseColor("#ccdff5")
    private val COR_CINZA_LINHA = Color.parseColor("#e0e0e0")
    private val COR_CINZA_BG    = Color.parseColor("#f8f9fa")
    private val COR_TEXTO       = Color.parseColor("#1a1a1a")
    private val COR_TEXTO_MUTED = Color.parseColor("#666666")
    private val COR_TOTAL_BG    = Color.parseColor("#004a99")

    /**
     * These formatters live in the object and are shared by every call; java.text formatters keep
     * internal state, so concurrent gerar calls would share these instances.
     */
    private val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
    /**
     * Brazilian symbols: 1234.5 formats as 1.234,50. nfM3 keeps five decimals, so 0.123 becomes
     * 0,12300.
     */
    private val nf  = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale("pt", "BR")))
    private val nfM3 = DecimalFormat("#,##0.00000", DecimalFormatSymbols(Locale("pt", "BR")))

    // ─── Entrada pública ──────────────────────────────────────────────────────

@Throws(WarningException::class, IOException::class)
        fun gerar(activity: Activity, ped: Pedido) {
            val cliente  = ped.cliente
            val empresa  = Global.getEmpresa()
            val nomeRep  = empresa.representante.nome ?: ""
            // A null or blank razao falls back to nome, and to an empty string if nome is also
            // null.
            val nomeEmp  = empresa.razao?.takeIf { it.isNotBlank() } ?: empresa.nome ?: ""
            val itens    = ped.pedItens ?: emptyList()

            // A new UpdatePedItemActivity instance is created only to call precoComIpi with this
            // activity as the context.
            val precoComIpi = UpdatePedItemActivity().precoComIpi(activity)
            // When precoComIpi returns false, the IPI total is added to the order total; when it
            // returns true, ped.total is printed unchanged.
            val total       = ped.total + if (precoComIpi) 0.0 else ped.totalIPI
            // Item-level discounts plus the order-level discount; this sum is what appears under
            // DESCONTO in the totals box.
            val descontoTot = itens.sumOf { it.descontoV } + (ped.descontoV)
            // getTotalPeso is called only when there are items, so an empty order reports 0.0
            // without calling it.
            val pesoTotal   = if (itens.isNotEmpty()) ped.getTotalPeso(activity, 0) else 0.0
            val totalM3     = ped.totalM3

            val observacao  = ped.observacao

            val hasObs      = !observacao.isNullOrBlank()

            // The note box is reserved in every page's row count. A blank note is passed as
            // null so it reserves nothing, matching the isNullOrBlank check before drawing.
            val rowsP1      = rowsOnPage(true, observacao.takeIf { hasObs })
            val rowsPN      = rowsOnPage(false, observacao.takeIf { hasObs })

            val totalItens  = itens.size
            // Page 1 holds rowsP1 items and every later page rowsPN. With no note, 60 items give
            // rowsP1 = 24 and rowsPN = 31, so 1 + ceil(36 / 31) = 3 pages. Zero items still yield
            // one page with header, empty table and totals.
            val totalPages  = if (totalItens <= rowsP1) 1 else
                1 + Math.ceil((totalItens - rowsP1).toDouble() / rowsPN).toInt()

            val pdf   = PdfDocument()
            // Declared outside the page loop so each page continues from the item where the
            // previous page stopped.
            var itemIdx = 0

            for (pg in 1..totalPages) {
                // Page numbers start at 1, and totalPages is fixed before the loop, so the
                // continuation header and the footer can both print pg of total.
                val pageInfo = PdfDocument.PageInfo.Builder(PG_W, PG_H, pg).create()
                val page     = pdf.startPage(pageInfo)
                val c: Canvas = page.canvas
                // A fresh Paint per page; every helper below changes its state rather than
                // creating its own.
                val p = Paint(Paint.ANTI_ALIAS_FLAG)

                var y = MARGIN

                if (pg == 1) {
                    y = desenharHeader(c, p, nomeEmp, nomeRep, ped, y)
                    y = desenharBlocoCliente(c, p, cliente, y)
                } else {
                    y = desenharCabecalhoContinuacao(c, p, nomeEmp, ped, pg, totalPages, y)
                }

                // cabeçalho da tabela
                y = desenharCabecalhoTabela(c, p, y)

                // itens
                val limite = if (pg == 1) rowsP1 else rowsPN
                // Reset on every page, so striping restarts and each page's first row is unshaded.
                var rowsDrawn = 0
                // Stops at the page's capacity or when items run out; on the last page the item
                // count usually ends the loop first.
                while (itemIdx < itens.size && rowsDrawn < limite) {
                    val alt = rowsDrawn % 2 == 1
                    y = desenharLinhaItem(c, p, itens[itemIdx], y, alt)
                    itemIdx++
                    rowsDrawn++
                }

                // linha de fechamento da tabela
                p.color = COR_CINZA_LINHA
                p.strokeWidth = 0.5f
                p.style = Paint.Style.STROKE
                // Drawn at the y after the last row, so it closes the table even on a page that
                // received no rows.
                c.drawLine(MARGIN, y, PG_W - MARGIN, y, p)

                // última página: observação e totais
                if (pg == totalPages) {
                    val obs = ped.observacao
                    // Note and totals start 6 points below the closing line; the note helper
                    // returns the y where the totals begin.
                    if (!obs.isNullOrBlank()) y = desenharObservacao(c, p, obs, y + 6f)
                    desenharTotais(c, p, activity, ped, descontoTot, total, pesoTotal, totalM3, y + 6f)
                }

                // The footer is placed at a fixed distance from the page bottom, independent of
                // the running y.
                desenharRodapePagina(c, p, ped, pg, totalPages)
                // PdfDocument allows only one open page, so finishPage must come before the next
                // startPage.
                pdf.finishPage(page)
            }

            // The file name is fixed, so each generation overwrites the previous Pedido.pdf in
            // that directory.
            val dir = Util.criarDiretorioPrivado(activity, "JCS")
            val file = File(dir, "Pedido.pdf")
            // use closes the output stream once writeTo finishes; the PdfDocument is then closed
            // to release its pages.
            file.outputStream().use { pdf.writeTo(it) }
            pdf.close()

            abrirPdf(activity, file, "Pedido: ${Util.codigoFormatado(ped.numero)}")
        }

    // ─── Desenho ──────────────────────────────────────────────────────────────

    private fun desenharHeader(c: Canvas, p: Paint, nomeEmp: String, nomeRep: String, ped: Pedido, yIn: Float): Float {
        var y = yIn
        // Blue rounded banner, H_HEADER tall; every text position below is an offset from its top
        // y.
        p.color = COR_AZUL; p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + H_HEADER), 6f, 6f, p)

        // nome da empresa
        p.color = Color.WHITE
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textSize = 14f
        // truncar limits by character count only; the drawn width is not measured.
        c.drawText(truncar(nomeEmp, 32), MARGIN + 10f, y + 24f, p)

        // nome do representante
        p.typeface = Typeface.DEFAULT
        p.textSize = 10f
        p.color = Color.parseColor("#ccddee")
        c.drawText("Representante: ${truncar(nomeRep, 38)}", MARGIN + 10f, y + 40f, p)

        // número do pedido e data à direita
        val numStr = Util.codigoFormatado(ped.numero)
        p.color = Color.WHITE
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textSize = 22f
        // With right alignment, x is the text's right edge, so the number and the date end 10
        // points inside the banner.
        p.textAlign = Paint.Align.RIGHT
        c.drawText("Nº $numStr", PG_W - MARGIN - 10f, y + 30f, p)

        p.textSize = 10f; p.typeface = Typeface.DEFAULT; p.color = Color.parseColor("#ccddee")
        c.drawText(sdf.format(ped.data), PG_W - MARGIN - 10f, y + 46f, p)

        // badge "PEDIDO"
        p.color = Color.parseColor("#003070"); p.style = Paint.Style.FILL
        p.textAlign = Paint.Align.LEFT
        c.drawRoundRect(RectF(PG_W - MARGIN - 72f, y + 52f, PG_W - MARGIN - 10f, y + 68f), 4f, 4f, p)
        p.color = Color.WHITE; p.textSize = 9f; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textAlign = Paint.Align.CENTER
        // The badge spans from 72 to 10 points inside the right margin; its midpoint is 41 points
        // inside, where the centered label goes.
        c.drawText("PEDIDO", PG_W - MARGIN - 41f, y + 63f, p)
        p.textAlign = Paint.Align.LEFT

        // The 8-point gap after the banner is the same H_HEADER + 8 counted in rowsOnPage.
        return y + H_HEADER + 8f
    }

    private fun desenharBlocoCliente(c: Canvas, p: Paint, cli: Cliente, yIn: Float): Float {
        var y = yIn
        p.color = COR_CINZA_BG; p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + H_CLIENTE), 5f, 5f, p)
        // The same rectangle is filled first and then stroked, giving a light background with a
        // tinted border.
        p.color = COR_AZUL_MEDIO; p.style = Paint.Style.STROKE; p.strokeWidth = 0.8f
        c.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + H_CLIENTE), 5f, 5f, p)

        p.style = Paint.Style.FILL; p.color = COR_AZUL
        p.textSize = 8f; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        c.drawText("CLIENTE", MARGIN + 10f, y + 13f, p)

        p.color = COR_TEXTO; p.textSize = 12f
        c.drawText(truncar(cli.razao ?: "", 52), MARGIN + 10f, y + 28f, p)

        p.textSize = 9f; p.typeface = Typeface.DEFAULT; p.color = COR_TEXTO_MUTED
        // pessoa == 1 labels the document CNPJ; any other value labels it CPF.
        val tipoDoc = if (cli.pessoa == 1) "CNPJ" else "CPF"
        val insc = cli.cgcpf ?: "—"
        val ie   = cli.inscricao?.takeIf { it.isNotBlank() } ?: "—"
        c.drawText("$tipoDoc: $insc    IE: $ie", MARGIN + 10f, y + 42f, p)

        val cidade = cli.municipio?.let { "${it.nome} / ${it.uf}" } ?: ""
        // Each part is added only when non-blank, with its separator attached to it. Example:
        // street Rua A, number 10, district Centro produce Rua A, 10 — Centro.
        val endereco = buildString {
            cli.endereco?.takeIf { it.isNotBlank() }?.let { append(it) }
            cli.numEndereco?.takeIf { it.isNotBlank() }?.let { append(", $it") }
            cli.bairro?.takeIf { it.isNotBlank() }?.let { append(" — $it") }
        }
        if (endereco.isNotBlank()) c.drawText(truncar(endereco, 60), MARGIN + 10f, y + 54f, p)

        // The area code is shown only when both ddd and telefone are present; otherwise the bare
        // phone, or an empty string when it is null.
        val tel = if (!cli.ddd.isNullOrBlank() && !cli.telefone.isNullOrBlank())
            "(${cli.ddd}) ${cli.telefone}" else cli.telefone ?: ""
        val linha4 = buildString {
            if (cidade.isNotBlank()) append(cidade)
            // The spacer is added only when both city and phone are present, so a single part
            // prints without padding.
            if (cidade.isNotBlank() && tel.isNotBlank()) append("    ")
            if (tel.isNotBlank()) append("Tel: $tel")
        }
        if (linha4.isNotBlank()) c.drawText(truncar(linha4, 65), MARGIN + 10f, y + 66f, p)

        return y + H_CLIENTE + 8f
    }

    private fun desenharCabecalhoContinuacao(
        c: Canvas, p: Paint,
        nomeEmp: String, ped: Pedido,
        pg: Int, total: Int, yIn: Float
    ): Float {
        var y = yIn
        // 34-point bar plus a 6-point gap, the same 34f + 6f that rowsOnPage reserves on
        // continuation pages.
        val h = 34f
        p.color = COR_AZUL; p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(MARGIN, y, PG_W - MARGIN, y + h), 4f, 4f, p)
        p.color = Color.WHITE; p.textSize = 10f; p.typeface = Typeface.DEFAULT
        c.drawText(truncar(nomeEmp, 40), MARGIN + 8f, y + 22f, p)
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        p.textAlign = Paint.Align.RIGHT
        c.drawText("Pedido Nº ${Util.codigoFormatado(ped.numero)} — continuação (pág. $pg/$total)",
            PG_W - MARGIN - 8f, y + 22f, p)
        p.textAlign = Paint.Align.LEFT
        return y + h + 6f
    }

    private fun desenharCabecalhoTabela(c: Canvas, p: Paint, yIn: Float): Float {
        var y = yIn
        val h = H_TH
        p.color = COR_AZUL; p.style = Paint.Style.FILL
        c.drawRect(MARGIN, y, MARGIN + CONTENT_W, y + h, p)

        p.color = Color.WHITE; p.textSize = 8.5f; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        var xCol = MARGIN
        COL_HEADERS.forEachIndexed { i, label ->
            val colW = COL_W[i]
            // Alignment matches the item rows: right-aligned labels end 3 points before the
            // column's right edge, and the description label starts 4 points in.
            val align = if (i <= 1 || i >= 3) Paint.Align.RIGHT else Paint.Align.LEFT
            val tx    = if (align == Paint.Align.RIGHT) xCol + colW - 3f else xCol + 4f
            p.textAlign = align
            c.drawText(label, tx, y + 15f, p)
            xCol += colW
        }
        p.textAlign = Paint.Align.LEFT
        // No gap follows the table header; the first row starts directly beneath it, as rowsOnPage
        // assumes.
        return y + h
    }

    private fun desenharLinhaItem(c: Canvas, p: Paint, item: ItemPedido, yIn: Float, linhaAlternada: Boolean): Float {
        var y = yIn
        val h = H_ROW

        if (linhaAlternada) {
            p.color = COR_AZUL_CLARO; p.style = Paint.Style.FILL
            c.drawRect(MARGIN, y, MARGIN + CONTENT_W, y + h, p)
        }

        // The description is capped at 32 characters to fit the 191-point column.
        val descr = truncar(item.produto?.descrDet ?: "", 32)
        val qtd   = nf.format(item.quantidade)
        val und   = item.produto?.unidade?.trim() ?: ""
        val unit  = nf.format(item.valor)
        val desc  = nf.format(item.descontoV)
        val total = nf.format(item.total)
        val ipi   = nf.format(item.vlIpi)
        val st    = nf.format(item.vlIcmsST)
        val valores = arrayOf(qtd, und, descr, unit, desc, total, ipi, st)

        p.color = COR_TEXTO; p.textSize = 8.5f; p.typeface = Typeface.DEFAULT; p.style = Paint.Style.FILL
        var xCol = MARGIN
        valores.forEachIndexed { i, txt ->
            val colW = COL_W[i]
            val rightAlign = (i <= 1 || i >= 3)
            p.textAlign = if (rightAlign) Paint.Align.RIGHT else Paint.Align.LEFT
            val tx = if (p.textAlign == Paint.Align.RIGHT) xCol + colW - 3f else xCol + 4f
            // Baseline 5 points above the row's bottom edge, which is 14 points below its top with
            // H_ROW at 19.
            c.drawText(txt, tx, y + h - 5f, p)
            xCol += colW
        }
        p.textAlign = Paint.Align.LEFT

        // linha separadora fina
        p.color = COR_CINZA_LINHA; p.style = Paint.Style.STROKE; p.strokeWidth = 0.3f
        // The separator sits on the row's bottom edge, which is also the next row's top.
        c.drawLine(MARGIN, y + h, MARGIN + CONTENT_W, y + h, p)

        return y + h
    }

    private fun desenharObservacao(c: Canvas, p: Paint, obs: String, yIn: Float): Float {
        var y = yIn
        val h = H_OBS
        p.color = COR_CINZA_BG; p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(MARGIN, y, MARGIN + CONTENT_W, y + h), 4f, 4f, p)
        p.color = COR_CINZA_LINHA; p.style = Paint.Style.STROKE; p.strokeWidth = 0.8f
        c.drawRoundRect(RectF(MARGIN, y, MARGIN + CONTENT_W, y + h), 4f, 4f, p)

        p.style = Paint.Style.FILL; p.color = COR_AZUL
        p.textSize = 8f; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        c.drawText("OBSERVAÇÕES", MARGIN + 8f, y + 13f, p)

        p.typeface = Typeface.DEFAULT; p.color = COR_TEXTO_MUTED; p.textSize = 9f
        // Only one line of up to 90 characters is drawn in the 36-point box; the rest of the note
        // does not appear.
        c.drawText(truncar(obs, 90), MARGIN + 8f, y + 27f, p)

        return y + h + 6f
    }

    private fun desenharTotais(
        c: Canvas, p: Paint, context: Context,
        ped: Pedido,
        desconto: Double, total: Double,
        pesoTotal: Double, totalM3: Double,
        yIn: Float
    ) {
        var y = yIn
        val h = H_TOTAIS
        val qtdTotal = nf.format(ped.qtdTotalProduto)
        val descontoFmt = nf.format(desconto)
        val ipi      = nf.format(ped.totalIPI)
        val icmsSt    = nf.format(ped.totalIcmsST)
        val formPag = ped.formapag?.descricao
        val labelForm = truncar(formPag ?: "", 26)

        // fundo cinza claro
        p.color = COR_CINZA_BG; p.style = Paint.Style.FILL
        // The gray box covers only the top 82 points (h - 30). The total bar fills y + 86 to y +
        // 112, leaving a 4-point gap and ending exactly at H_TOTAIS.
        c.drawRoundRect(RectF(MARGIN, y, MARGIN + CONTENT_W, y + h - 30f), 5f, 5f, p)
        p.color = COR_CINZA_LINHA; p.style = Paint.Style.STROKE; p.strokeWidth = 0.5f
        c.drawRoundRect(RectF(MARGIN, y, MARGIN + CONTENT_W, y + h - 30f), 5f, 5f, p)

        // rótulos
        p.style = Paint.Style.FILL; p.color = COR_TEXTO_MUTED
        p.textSize = 8f; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        var lx = MARGIN + 8f
        c.drawText("FORMA DE PAGAMENTO", lx, y + 14f, p)
        // Each column is a fixed x offset from the margin; the values below reuse the same offsets
        // so they sit under their labels.
        c.drawText("QTD TOTAL", MARGIN + 170f, y + 14f, p)
        c.drawText("DESCONTO",  MARGIN + 250f, y + 14f, p)
        c.drawText("IPI TOTAL", MARGIN + 340f, y + 14f, p)
        c.drawText("ICMS-ST",  MARGIN + 430f, y + 14f, p)

        // valores
        p.color = COR_TEXTO; p.textSize = 10f; p.typeface = Typeface.DEFAULT
        c.drawText(labelForm, lx, y + 30f, p)
        c.drawText(qtdTotal, MARGIN + 170f, y + 30f, p)
        c.drawText(descontoFmt, MARGIN + 250f, y + 30f, p)
        c.drawText(ipi,      MARGIN + 340f, y + 30f, p)
        c.drawText(icmsSt,    MARGIN + 430f, y + 30f, p)

        // segunda linha de info
        p.color = COR_TEXTO_MUTED; p.textSize = 8f; p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // These labels come from string resources, which is why the method needs a Context while
        // the labels above are literals.
        c.drawText(context.getString(R.string.pdf_pedido_peso_total), lx, y + 46f, p)
        c.drawText(context.getString(R.string.pdf_pedido_m3_total), MARGIN + 170f, y + 46f, p)

        p.color = COR_TEXTO; p.textSize = 10f; p.typeface = Typeface.DEFAULT
        c.drawText(context.getString(R.string.pdf_pedido_peso_kg,
            nf.format(pesoTotal)), lx, y + 62f, p)
        // Volume uses nfM3 with five decimals, while weight uses the two-decimal nf.
        c.drawText(context.getString(R.string.pdf_pedido_m3, nfM3.format(totalM3)),
            MARGIN + 170f, y + 62f, p)

        // barra de total no fundo
        val yTotal = y + h - 26f
        p.color = COR_TOTAL_BG; p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(MARGIN, yTotal, MARGIN + CONTENT_W, yTotal + 26f), 5f, 5f, p)

        p.color = Color.parseColor("#ccddee"); p.textSize = 9f
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        c.drawText("TOTAL DO PEDIDO", MARGIN + 8f, yTotal + 17f, p)
        p.color = Color.WHITE; p.textSize = 14f; p.textAlign = Paint.Align.RIGHT
        // Right-aligned so the amount ends 10 points inside the bar whatever its length.
        c.drawText("R$ ${nf.format(total)}", MARGIN + CONTENT_W - 10f, yTotal + 18f, p)
        p.textAlign = Paint.Align.LEFT
    }

    private fun desenharRodapePagina(c: Canvas, p: Paint, ped: Pedido, pg: Int, total: Int) {
        // 842 - 18 = 824: the rule is drawn there and the text baseline 6 points lower, inside the
        // H_FOOTER strip.
        val yrp = PG_H - H_FOOTER
        p.color = COR_CINZA_LINHA; p.style = Paint.Style.STROKE; p.strokeWidth = 0.5f
        c.drawLine(MARGIN, yrp, PG_W - MARGIN, yrp, p)
        p.style = Paint.Style.FILL; p.color = COR_TEXTO_MUTED
        p.textSize = 7f; p.typeface = Typeface.DEFAULT
        c.drawText("SAR Android  ·  Pedido Nº ${Util.codigoFormatado(ped.numero)}", MARGIN, yrp + 6f, p)
        p.textAlign = Paint.Align.RIGHT
        c.drawText("Página $pg de $total", PG_W - MARGIN, yrp + 6f, p)
        p.textAlign = Paint.Align.LEFT
    }

    // ─── Utilidades ───────────────────────────────────────────────────────────

    private fun rowsOnPage(primeiraPagina: Boolean, obs: String?): Int {
        // Sums everything on a page except item rows, reserving the totals box on every page.
        // First page without a note: 28+78+8+78+8+22+112+18+28 = 380, and (842 - 380) / 19 = 24.3,
        // so 24 rows; a note adds 42, giving 22.
        val usado = if (primeiraPagina) {
            MARGIN + H_HEADER + 8f + H_CLIENTE + 8f + H_TH +
                    (if (obs.isNullOrBlank()) 0f else H_OBS + 6f) +
                    H_TOTAIS + H_FOOTER + MARGIN
        } else {
            // Continuation pages: 28+34+6+22+112+18+28 = 248, and (842 - 248) / 19 = 31.3, so 31
            // rows, or 29 with a note.
            MARGIN + 34f + 6f + H_TH +
                    (if (obs.isNullOrBlank()) 0f else H_OBS + 6f) +
                    H_TOTAIS + H_FOOTER + MARGIN
        }
        // toInt truncates, so a partial row is never counted.
        return ((PG_H - usado) / H_ROW).toInt()
    }

    /**
     * Cuts at max characters with no ellipsis; strings of length max or less are returned
     * unchanged.
     */
    private fun truncar(s: String, max: Int) =
        if (s.length > max) s.substring(0, max) else s

    private fun abrirPdf(activity: Activity, file: File, chooserTitle: String) {
        // Must match the authority of a FileProvider declared in the manifest, and the file must
        // lie under one of its configured paths, or getUriForFile throws.
        val authority = "br.com.zenronor.sarandroid.fileprovider"
        val uri = FileProvider.getUriForFile(activity, authority, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // Grants the receiving app temporary read access to the content URI, which it
            // otherwise could not open.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            setPackage("com.google.android.apps.docs")
        }
        // If the named package is absent or cannot handle the intent, the package restriction is
        // cleared and the user picks a viewer from a chooser titled with the order number.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            intent.setPackage(null)
            activity.startActivity(Intent.createChooser(intent, chooserTitle))
        }
    }
}
