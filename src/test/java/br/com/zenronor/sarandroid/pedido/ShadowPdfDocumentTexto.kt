package br.com.zenronor.sarandroid.pedido

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.OutputStream

/**
 * Stand-in for the platform's native PDF writer, which Robolectric 4.18.1 lacks (without it
 * PdfDocument.startPage throws "document is closed!"). The pages are Robolectric canvases, which
 * record every drawText; writeTo writes those texts, one a line, page after page, to the stream
 * the app gives it, so a test reads back from the app's file what the app drew on its pages.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocumentTexto {
    @RealObject private lateinit var real: PdfDocument
    private val paginas = mutableListOf<Canvas>()

    @Implementation
    fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(Original::class.java, real).startPage(info).also { paginas += it.canvas }

    @Implementation
    fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        for (c in paginas) {
            val s = Shadow.extract<ShadowCanvas>(c)
            for (i in 0 until s.textHistoryCount) out.write((s.getDrawnTextEvent(i).text + "\n").toByteArray())
        }
    }

    companion object {
        @JvmStatic
        @Implementation
        fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = 1L
    }

    @ForType(PdfDocument::class)
    interface Original {
        @Direct
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page
    }
}
