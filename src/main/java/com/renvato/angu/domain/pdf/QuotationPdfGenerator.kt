/*
 * Lays out a quotation top to bottom on one Canvas, using a running baseline y. The blocks are a
 * header band, the business block, the quotation number with customer and dates, an item table,
 * totals and a fixed footer. generate owns the PdfDocument page lifecycle and the file output.
 * draw only paints, so it works on any Canvas of the same point size. Rows that do not fit are
 * dropped, not carried to another page.
 */
package com.renvato.angu.domain.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.renvato.angu.domain.model.MoneyFormat
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Generates an offline A4 single-page quotation PDF using [PdfDocument] and [Canvas] (no third-party PDF libs). */
object QuotationPdfGenerator {
    private const val PAGE_W = 595
    private const val PAGE_H = 842

    /**
     * Returns outFile; the document is closed in finally even if writeTo throws, and the exception
     * still propagates.
     */
    fun generate(input: QuotationPdfInput, outFile: File): File {
        val doc = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create()
        val page = doc.startPage(pageInfo)
        draw(page.canvas, input)
        doc.finishPage(page)

        outFile.parentFile?.mkdirs()
        try {
            FileOutputStream(outFile).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
        return outFile
    }

    /**
     * All paints are rebuilt on each call; coordinates assume a canvas of PAGE_W by PAGE_H points.
     */
    fun draw(canvas: Canvas, input: QuotationPdfInput) {
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(8, 26, 80) // approx #081A50
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(30, 30, 30)
            textSize = 11f
        }
        val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(90, 90, 90)
            textSize = 10f
        }
        val headerBg = Paint().apply {
            color = Color.rgb(8, 123, 255) // primary accent
        }

        // Header band
        canvas.drawRect(0f, 0f, PAGE_W.toFloat(), 56f, headerBg)
        val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText("Ledgerly Pro", 24f, 28f, white)
        white.textSize = 9f
        canvas.drawText("Adapt. Endure. Evolve.", 24f, 44f, white)

        var y = 80f
        // A blank businessName falls back to a fixed label, so the title line is never empty.
        val biz = input.profile.businessName.ifBlank { "Your Business Name" }
        canvas.drawText(biz, 24f, y, titlePaint)
        y += 16f
        // The logo is represented only by its placeholder text in brackets; no image is drawn.
        canvas.drawText("[${input.profile.logoPlaceholder}]", 24f, y, mutedPaint)
        y += 14f
        if (input.profile.address.isNotBlank()) {
            // The address is drawn in full with no length cut, so a long one can run past the
            // right edge.
            canvas.drawText(input.profile.address, 24f, y, mutedPaint); y += 14f
        }
        val contact = listOf(input.profile.phone, input.profile.email)
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (contact.isNotBlank()) {
            canvas.drawText(contact, 24f, y, mutedPaint); y += 14f
        }
        y += 12f

        val q = input.quotation
        canvas.drawText("QUOTATION ${q.number}", 24f, y, titlePaint); y += 18f
        // A fixed pattern with Locale.US keeps the digits and format the same on every device; the
        // date itself is computed in the device's default time zone.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val created = df.format(Date(q.createdAtEpochMs))
        // A null validUntilEpochMs, like a null customer below, is shown as a dash instead of
        // being omitted.
        val valid = input.validUntilEpochMs?.let { df.format(Date(it)) } ?: "—"
        canvas.drawText("Customer: ${input.customer?.name ?: "—"}", 24f, y, bodyPaint); y += 14f
        canvas.drawText("Date: $created    Valid until: $valid", 24f, y, bodyPaint); y += 20f

        // Table header
        val x1 = 24f; val x2 = 300f; val x3 = 380f; val x4 = 480f
        // The Paint copy constructor leaves bodyPaint regular while the copy is made bold for the
        // column titles.
        val head = Paint(bodyPaint).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        canvas.drawText("Item", x1, y, head)
        canvas.drawText("Qty", x2, y, head)
        canvas.drawText("Rate", x3, y, head)
        canvas.drawText("Total", x4, y, head)
        y += 6f
        canvas.drawLine(24f, y, PAGE_W - 24f, y, mutedPaint)
        y += 16f

        for (item in input.items) {
            // Descriptions are cut to their first 40 characters.
            val desc = item.description.take(40)
            canvas.drawText(desc, x1, y, bodyPaint)
            canvas.drawText(item.quantity, x2, y, bodyPaint)
            canvas.drawText(MoneyFormat.formatMajor(item.rateMinor, q.currencyCode), x3, y, bodyPaint)
            canvas.drawText(MoneyFormat.formatMajor(item.lineTotalMinor, q.currencyCode), x4, y, bodyPaint)
            y += 16f
            // Checked after drawing, so rows stop once the next baseline would pass 682 (842 -
            // 160), which keeps the totals (the Total row at most 770) above the footer at 794;
            // the rest are not drawn.
            if (y > PAGE_H - 160f) break
        }

        // The rule sits 10 below the next free baseline and Subtotal 18 below the rule; the Total
        // line uses the larger title paint after a 16-point gap.
        y += 10f
        canvas.drawLine(24f, y, PAGE_W - 24f, y, mutedPaint)
        y += 18f
        canvas.drawText("Subtotal: ${MoneyFormat.format(q.subtotalMinor, q.currencyCode)}", 300f, y, bodyPaint); y += 14f
        canvas.drawText("Discount: ${MoneyFormat.format(q.discountMinor, q.currencyCode)}", 300f, y, bodyPaint); y += 14f
        canvas.drawText("Tax: ${MoneyFormat.format(q.taxMinor, q.currencyCode)}", 300f, y, bodyPaint); y += 16f
        canvas.drawText("Total: ${MoneyFormat.format(q.totalMinor, q.currencyCode)}", 300f, y, titlePaint)

        // Footer
        val footer = Paint(mutedPaint).apply { textSize = 9f }
        canvas.drawText("Thank you for your business!", 24f, PAGE_H - 48f, footer)
        canvas.drawText("Powered by Ledgerly by Examplesoft", 24f, PAGE_H - 32f, footer)
    }
}
