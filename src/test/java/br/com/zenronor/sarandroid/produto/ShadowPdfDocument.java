package br.com.zenronor.sarandroid.produto;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric 4.18.1 has no natives for PdfDocument (its nativeCreateDocument gives 0, so startPage
 * throws "document is closed!"). This stand-in for the native PDF writer lets the real PdfDocument
 * run: each page draws on a legacy shadow Canvas, which records the texts drawn on it, and writeTo
 * writes those texts, page by page, as PDF text operators. It is no real PDF renderer.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

	@RealObject private PdfDocument real;
	private final List<Canvas> paginas = new ArrayList<>();

	@Implementation
	protected long nativeCreateDocument() {
		return 1;
	}

	@Implementation
	protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
		return 1;
	}

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		PdfDocument.Page page = reflector(PdfDocumentReflector.class, real).startPage(info);
		paginas.add(page.getCanvas());
		return page;
	}

	@Implementation
	protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		for (int i = 0; i < paginas.size(); i++) {
			sb.append("% pagina ").append(i + 1).append('\n');
			ShadowLegacyCanvas c = Shadow.extract(paginas.get(i));
			for (int k = 0; k < c.getTextHistoryCount(); k++)
				sb.append('(').append(c.getDrawnTextEvent(k).text).append(") Tj\n");
		}
		out.write(sb.append("%%EOF\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	@ForType(PdfDocument.class)
	interface PdfDocumentReflector {
		@Direct
		PdfDocument.Page startPage(PdfDocument.PageInfo info);
	}
}
