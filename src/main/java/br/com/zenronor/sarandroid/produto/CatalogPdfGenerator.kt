/*
 * Renders a list of products into a multi-page A4 PDF catalog laid out as a two-column grid of
 * cards, then saves it in the app cache and returns a content URI for it through FileProvider.
 * generate first works out a fixed card height from the sections that Config turns on. From that
 * it gets how many rows fit on a page, splits the products into pages of that size, and draws a
 * header, a footer and one card per product on each page. drawCell stacks the photo, promo label,
 * wrapped name, code line and price from top to bottom, moving a running y coordinate down as it
 * goes. A price comes from the selected pauta's entry for the product when there is one, and
 * otherwise from the product's own valor1.
 */
package br.com.zenronor.sarandroid.produto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri

import androidx.core.content.FileProvider

import br.com.zenronor.sarandroid.Global
import br.com.zenronor.sarandroid.vo.Pauta
import br.com.zenronor.sarandroid.vo.Produto

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.floor

class CatalogPdfGenerator(private val context: Context) {

    // A4 à 72 pt/in: 595 × 842
    private val pageW = 595f
    private val pageH = 842f
    private val margin = 28f
    private val colGap = 8f
    /**
     * Each column is (595 - 56 - 8) / 2 = 265.5 pt wide, so two columns and the gap exactly fill
     * the space between the margins.
     */
    private val colW: Float get() = (pageW - 2 * margin - colGap) / 2f

    private val colorPrimary     = Color.rgb(21, 101, 192)
    private val colorPromo       = Color.rgb(46, 125, 50)
    private val colorText        = Color.rgb(33, 33, 33)
    private val colorSecondary   = Color.rgb(97, 97, 97)
    private val colorSurface     = Color.rgb(245, 248, 252)
    private val colorBorder      = Color.rgb(207, 216, 220)
    private val colorHeaderBg    = Color.rgb(21, 101, 192)

    data class Config(
        val produtos: List<Produto>,
        val pauta: Pauta?,
        val incluirPrecos: Boolean,
        val incluirFotos: Boolean,
        val destacarPromocoes: Boolean
    )

    fun generate(config: Config): Uri {
        val headerH = 64f
        val footerH = 22f
        val cellPad = 6f
        val photoH = if (config.incluirFotos) 140f else 0f
        val promoLabelH = if (config.destacarPromocoes) 16f else 0f
        val titleH = 28f
        val descrH = 12f
        val priceH = if (config.incluirPrecos) 13f else 0f
        val codeH = 16f

        // Every card gets the same height, because space is reserved for each enabled section
        // whether or not a given product uses it. With all options on, the height is
        // 140+16+28+12+13+16 = 225.
        val cellH = photoH + promoLabelH + titleH + descrH + priceH + codeH
        val availableH = pageH - margin * 2 - headerH - footerH - cellPad * 2
        // The available height is 842 - 56 - 64 - 22 - 12 = 688. With all options on that gives
        // floor(688/231) = 2 rows, or 4 cards per page. Without photos it gives floor(688/91) = 7
        // rows, or 14 cards. maxOf keeps at least one row even when a card is taller than the
        // area.
        val rowsPerPage = maxOf(1, floor(availableH / (cellH + cellPad)).toInt())
        val perPage = rowsPerPage * 2

        // If the company lookup throws, the header is drawn with a blank name and no CNPJ line
        // instead of failing the export.
        val empresa = try { Global.getEmpresa() } catch (_: Exception) { null }
        val empresaNome = empresa?.razao ?: empresa?.nome ?: ""
        val empresaCnpj = empresa?.cnpj?.let { formatCnpj(it) } ?: ""
        val dataStr = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date())
        val pautaLabel = config.pauta?.let { "${it.numero} – ${it.descricao}" } ?: "Preço padrão"

        val pdf = PdfDocument()
        // Each chunk becomes one page, and the last chunk may be partly filled. An empty product
        // list produces no chunks, so the loop below draws nothing.
        val pages = config.produtos.chunked(perPage)

        pages.forEachIndexed { pageIdx, pageProducts ->
            val pageNum = pageIdx + 1
            val info = PdfDocument.PageInfo.Builder(pageW.toInt(), pageH.toInt(), pageNum).create()
            val page = pdf.startPage(info)
            val canvas = page.canvas

            // Background white
            val bgPaint = Paint().apply { color = Color.WHITE }
            canvas.drawRect(0f, 0f, pageW, pageH, bgPaint)

            drawHeader(canvas, empresaNome, empresaCnpj, pautaLabel, dataStr)
            drawFooter(canvas, pageNum, pages.size)

            pageProducts.forEachIndexed { idx, produto ->
                val col = idx % 2
                val row = idx / 2
                val x = margin + col * (colW + colGap)
                // Cards fill the grid left to right and then top to bottom. The first row starts
                // at 28 + 64 + 12 = 104, below the header band, which drawHeader paints down to y
                // = 59.
                val y = margin + headerH + cellPad * 2 + row * (cellH + cellPad)
                drawCell(canvas, produto, config, x, y, cellH)
            }

            pdf.finishPage(page)
        }

        // Only the latest catalog is kept in the cache folder
        val outDir = File(context.cacheDir, "catalogo")
        outDir.mkdirs()
        // Earlier catalog files are deleted before the new one is written, so the folder never
        // builds up old exports.
        outDir.listFiles()?.forEach { it.delete() }
        val outFile = File(outDir, "catalogo_${System.currentTimeMillis()}.pdf")
        try {
            FileOutputStream(outFile).use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }

        // getUriForFile throws IllegalArgumentException when no provider with this authority is
        // configured to cover the cache path.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile)
    }

    /**
     * The header band and its green accent strip are drawn edge to edge, ignoring the margins. The
     * company name is cut to 55 characters and the price-table label to 45, so that the left and
     * right texts are less likely to overlap.
     */
    private fun drawHeader(canvas: Canvas, empresa: String, cnpj: String, pauta: String, data: String) {
        val headerH = 56f
        val promoBandH = 3f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Header background
        paint.color = colorHeaderBg
        canvas.drawRect(0f, 0f, pageW, headerH, paint)

        // Promo accent band
        paint.color = colorPromo
        canvas.drawRect(0f, headerH, pageW, headerH + promoBandH, paint)

        paint.color = Color.WHITE
        paint.textSize = 16f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(empresa.take(55), margin, 24f, paint)

        if (cnpj.isNotBlank()) {
            paint.textSize = 8.5f
            paint.typeface = Typeface.DEFAULT
            paint.color = Color.argb(210, 255, 255, 255)
            canvas.drawText("CNPJ: $cnpj", margin, 38f, paint)
        }

        paint.color = Color.argb(230, 255, 255, 255)
        paint.textSize = 9.5f
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText("CATÁLOGO DE PRODUTOS", margin, 51f, paint)

        // Date (right)
        paint.typeface = Typeface.DEFAULT
        paint.color = Color.WHITE
        paint.textSize = 9f
        // The date is right-aligned by measuring it at the final text size and subtracting that
        // width from the right margin.
        canvas.drawText("Emissão: $data", pageW - margin - paint.measureText("Emissão: $data"), 24f, paint)
        paint.color = Color.argb(220, 255, 255, 255)
        paint.textSize = 8.5f
        val pautaStr = "Tabela: ${pauta.take(45)}"
        canvas.drawText(pautaStr, pageW - margin - paint.measureText(pautaStr), 38f, paint)
    }

    /**
     * The footer sits inside the bottom margin. The divider line is at pageH - 42 and the centered
     * page counter's baseline is at pageH - 31.
     */
    private fun drawFooter(canvas: Canvas, page: Int, total: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val y = pageH - margin
        paint.color = colorBorder
        paint.strokeWidth = 0.6f
        canvas.drawLine(margin, y - 14f, pageW - margin, y - 14f, paint)
        paint.color = colorSecondary
        paint.textSize = 8.5f
        paint.typeface = Typeface.DEFAULT
        val footerText = "Página $page de $total"
        val tw = paint.measureText(footerText)
        canvas.drawText(footerText, (pageW - tw) / 2f, y - 3f, paint)
    }

    /**
     * cy starts at the card's top edge and is advanced past each section in turn. The card outline
     * is drawn with the full cellH, so sections that are skipped leave blank space at the bottom.
     */
    private fun drawCell(canvas: Canvas, produto: Produto, config: Config, x: Float, y: Float, cellH: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val pad = 6f
        var cy = y

        // Card background + border
        paint.color = colorSurface
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF(x, y, x + colW, y + cellH), 5f, 5f, paint)
        paint.color = colorBorder
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.6f
        canvas.drawRoundRect(RectF(x, y, x + colW, y + cellH), 5f, 5f, paint)
        paint.style = Paint.Style.FILL

        // Photo
        if (config.incluirFotos) {
            val photoH = 140f
            // idErp is zero-padded to six digits, so for example an id of 42 maps to
            // p000042_01.jpg in the "SAR Plus" folder under filesDir.
            val imgPath = "${context.filesDir.path}/SAR Plus/p${String.format("%06d", produto.idErp)}_01.jpg"
            val bmp = decodeSampledBitmap(imgPath, colW.toInt(), photoH.toInt())
            if (bmp != null) {
                val dst = RectF(x + 2f, cy + pad, x + colW - 2f, cy + pad + photoH)
                canvas.drawBitmap(bmp, null, dst, null)
                // Each decoded bitmap is used for a single card, so it is recycled straight after
                // drawing to keep memory flat across many products.
                bmp.recycle()
            } else {
                paint.color = Color.rgb(224, 231, 238)
                canvas.drawRect(x + 2f, cy + pad, x + colW - 2f, cy + pad + photoH, paint)
                paint.color = colorSecondary
                paint.textSize = 9f
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText("sem foto", x + colW / 2f, cy + pad + photoH / 2f + 4f, paint)
                paint.textAlign = Paint.Align.LEFT
            }
            cy += pad + photoH + 6f
        } else {
            cy += pad
        }

        val textX = x + 5f

        // Promo label
        if (config.destacarPromocoes && produto.isPrecoPromocional) {
            paint.color = colorPromo
            canvas.drawRoundRect(RectF(textX, cy, textX + 62f, cy + 13f), 3f, 3f, paint)
            paint.color = Color.WHITE
            paint.textSize = 7.5f
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("PROMOÇÃO", textX + 4f, cy + 9.5f, paint)
            paint.typeface = Typeface.DEFAULT
            cy += 16f
        }

        // Product name
        paint.color = colorText
        paint.textSize = 9.5f
        paint.typeface = Typeface.DEFAULT_BOLD
        val maxNameW = colW - 10f
        // A non-blank detailed description is preferred over the name. When both are missing, an
        // empty string is used and no name lines are drawn.
        val displayName = produto.descrDet?.takeIf { it.isNotBlank() } ?: produto.nome ?: ""
        cy = drawWrappedText(canvas, displayName.take(80), textX, cy, maxNameW, paint, maxLines = 2, lineH = 12f)
        paint.typeface = Typeface.DEFAULT
        cy += 3f

        // Code and unit
        paint.color = colorPrimary
        paint.textSize = 8f
        val codeStr = "${produto.codigo ?: ""}  ·  ${produto.unidade ?: ""}"
        canvas.drawText(codeStr.take(35), textX, cy, paint)
        cy += 12f

        // Price
        if (config.incluirPrecos) {
            // When a pauta is selected, its entry for this product supplies the price, and valor1
            // is the fallback in both paths.
            val preco = config.pauta?.let { getPautaPreco(produto, it) } ?: produto.valor1
            paint.color = if (produto.isPrecoPromocional && config.destacarPromocoes) colorPromo else colorText
            paint.textSize = 9f
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText(formatBrl(preco), textX, cy, paint)
            paint.typeface = Typeface.DEFAULT
        }
    }

    /**
     * Words are wrapped greedily: a word is added to the current line while the measured width
     * stays within maxW. A single word wider than maxW gets its own line and is not clipped. Each
     * baseline is placed textSize below the top of its line slot. The method returns the y
     * coordinate below the last drawn line, so two lines at 12 pt move y down by 24.
     */
    private fun drawWrappedText(
        canvas: Canvas, text: String, x: Float, y: Float, maxW: Float,
        paint: Paint, maxLines: Int, lineH: Float
    ): Float {
        val words = text.split(" ")
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val test = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(test) <= maxW) {
                current = test
            } else {
                if (current.isNotEmpty()) {
                    lines.add(current)
                    // Once maxLines lines are full, the remaining words are dropped. The check
                    // after the loop then skips the leftover current because the list is already
                    // full.
                    if (lines.size >= maxLines) break
                }
                current = word
            }
        }
        if (current.isNotEmpty() && lines.size < maxLines) lines.add(current)
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, x, y + i * lineH + paint.textSize, paint)
        }
        return y + lines.size * lineH
    }

    private fun getPautaPreco(produto: Produto, pauta: Pauta): Double {
        // The first pauta entry whose idProdutoErp matches is used. A null list, or no match,
        // falls back to the product's own valor1.
        return pauta.list?.firstOrNull { it.idProdutoErp == produto.idErp }?.valor1 ?: produto.valor1
    }

    /**
     * The first pass reads only the image size. The sample size then doubles while the halved
     * image still covers the requested box. For example, a 1200×900 photo with a 265×140 request
     * goes to 2, then 4 (300×225), and stops because 150 < 265.
     */
    private fun decodeSampledBitmap(path: String, reqW: Int, reqH: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        // A missing or unreadable file leaves outWidth at zero or below, so the caller draws the
        // "sem foto" placeholder.
        if (opts.outWidth <= 0) return null
        var sampleSize = 1
        while (opts.outWidth / (sampleSize * 2) >= reqW && opts.outHeight / (sampleSize * 2) >= reqH) {
            sampleSize *= 2
        }
        return try {
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } catch (_: OutOfMemoryError) { null }
    }

    /**
     * String.format uses the default locale, and the dot is then swapped for a comma. For example,
     * 1234.5 becomes R$ 1234,50, with no thousands separator.
     */
    private fun formatBrl(valor: Double): String = "R$ ${String.format("%.2f", valor).replace('.', ',')}"

    // Formata CNPJ bruto (14 dígitos) no padrão XX.XXX.XXX/XXXX-XX; mantém o valor como veio se não tiver 14 dígitos.
    private fun formatCnpj(cnpj: String): String {
        // Non-digits are stripped first, so input that is already punctuated is rebuilt in the
        // same layout.
        val d = cnpj.filter { it.isDigit() }
        if (d.length != 14) return cnpj
        return "${d.substring(0, 2)}.${d.substring(2, 5)}.${d.substring(5, 8)}/${d.substring(8, 12)}-${d.substring(12, 14)}"
    }
}
