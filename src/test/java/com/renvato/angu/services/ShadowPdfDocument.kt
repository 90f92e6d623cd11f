package com.renvato.angu.services

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only native side of the platform's PdfDocument, which Robolectric lacks (its document handle is 0, so
 * startPage throws "document is closed!"). Pages are counted; writeTo writes a one-line header with the count.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pages = 0

    @Implementation fun nativeCreateDocument(): Long = 1
    @Implementation fun nativeFinishPage(doc: Long) { pages++ }
    @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4 pages=$pages".toByteArray())
    @Implementation fun nativeClose(doc: Long) {}

    companion object {
        /** A fresh Canvas's handle, so the page's canvas draws and is released as Robolectric's own canvases are. */
        @JvmStatic @Implementation fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long =
            Canvas().nativeCanvasWrapper
    }
}
