/*
 * Renders an invoice onto one or more PDF pages with Android's PdfDocument and writes the result
 * to outFile. generate drives the layout: drawHeader and drawTableHeader place their blocks and
 * return the next text baseline y, and each item row moves y down by 16. When y passes a limit,
 * generate finishes the current page and starts the next one. The totals go on the last page, or
 * on a fresh page when the receipt list would not fit. Every helper takes and returns this running
 * y, so the call order fixes the vertical layout.
 */
package com.renvato.angu.domain.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.renvato.angu.domain.invoice.InvoiceDocument
import com.renvato.angu.domain.invoice.ReceiptLine
import com.renvato.angu.domain.model.MoneyFormat
import java.io.File
import java.io.FileOutputStream

object InvoicePdfGenerator {

    /**
     * Page size in PDF points, used for every page generate creates and as the reference for the
     * bottom-relative limits below.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842

    /**
     * The PdfDocument is closed in the finally block whether writeTo succeeds or throws, and any
     * exception still reaches the caller; returns the same outFile it was given.
     */
    fun generate(doc: InvoiceDocument, outFile: File): File {
        val pdf = PdfDocument()
        var pageNumber = 1
        var pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
        var page = pdf.startPage(pageInfo)
        // The header's height depends on how many optional profile and customer fields are
        // non-blank, so the table's starting y varies from one invoice to the next.
        var y = drawHeader(page.canvas, doc)
        val p = paints()
        y = drawTableHeader(page.canvas, y, p)
        // The check runs before each row. Once y exceeds 642 (842 - 200), the page is finished and
        // page number n+1 is started. The table header is then redrawn at 60, so rows resume at 82
        // (60 + 6 + 16).
        doc.lines.forEach { line ->
            if (y > PAGE_HEIGHT - 200f) {
                pdf.finishPage(page)
                pageNumber++
                pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
                page = pdf.startPage(pageInfo)
                y = 60f
                y = drawTableHeader(page.canvas, y, p)
            }
            val c = page.canvas
            // The description is cut to its first 42 characters; quantity is drawn as the given
            // text with no formatting.
            c.drawText(line.description.take(42), 24f, y, p.body)
            c.drawText(line.quantity, 300f, y, p.body)
            // Amounts arrive in minor units and are formatted with the document's currency code;
            // the x positions must match the ones in drawTableHeader.
            c.drawText(MoneyFormat.formatMajor(line.rateMinor, doc.currencyCode), 380f, y, p.body)
            c.drawText(MoneyFormat.formatMajor(line.lineTotalMinor, doc.currencyCode), 480f, y, p.body)
            y += 16f
        }
        // Totals start a fresh page when y is past 662 (842 - 180), less the room the receipt list
        // takes (14 for its title, 13 a receipt). With no lines they follow the table header
        // directly.
        val receiptRoom = if (doc.receipts.isEmpty()) 0f else 14f + 13f * doc.receipts.take(12).size
        // Example: with 3 receipts, receiptRoom is 14 + 39 = 53, so the limit is 609. A y of 620
        // moves the totals to a new page at 60. Only the first 12 receipts count, matching what
        // drawTotals draws.
        if (y > PAGE_HEIGHT - 180f - receiptRoom) {
            pdf.finishPage(page)
            pageNumber++
            pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            page = pdf.startPage(pageInfo)
            y = 60f
        }
        drawTotals(page.canvas, doc, y, p)
        pdf.finishPage(page)
        // With a bare file name, parentFile is null and no directory is created; the result of
        // mkdirs is not checked.
        outFile.parentFile?.mkdirs()
        try {
            FileOutputStream(outFile).use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
        return outFile
    }

    /**
     * Groups the four text styles so the helpers can take one parameter.
     */
    private data class PaintSet(
        val title: Paint,
        val body: Paint,
        val muted: Paint,
        val bold: Paint,
    )

    private fun paints(): PaintSet {
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(8, 26, 80)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
        }
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(30, 30, 30)
            textSize = 11f
        }
        val muted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(90, 90, 90)
            textSize = 10f
        }
        val bold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(30, 30, 30)
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
        }
        return PaintSet(title, body, muted, bold)
    }

    /**
     * Draws the 56-point coloured band with the business name and shop type, then owner, address
     * and contact lines at 14 each when present. Next come the invoice title and payment label on
     * one baseline, the order/date/currency line, Bill to, and phone and address at 13 each.
     * Example: with no optional fields, the title sits at 90, the order line at 108 and Bill to at
     * 122, and the method returns 148.
     */
    private fun drawHeader(c: Canvas, doc: InvoiceDocument): Float {
        val p = paints()
        c.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 56f, Paint().apply { color = Color.rgb(8, 123, 255) })
        val headerText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
        }
        c.drawText(doc.profile.businessName.ifBlank { "Ledgerly Pro" }, 24f, 28f, headerText)
        headerText.textSize = 9f
        if (doc.profile.shopType.isNotBlank()) {
            c.drawText(doc.profile.shopType, 24f, 44f, headerText)
        }
        var y = 80f
        if (doc.profile.ownerName.isNotBlank()) {
            c.drawText(doc.profile.ownerName, 24f, y, p.muted)
            y += 14f
        }
        if (doc.profile.address.isNotBlank()) {
            c.drawText(doc.profile.address.take(80), 24f, y, p.muted)
            y += 14f
        }
        // Blank entries are removed before joining, so there is no stray separator; if both are
        // blank, the line is skipped and y does not advance.
        val contact = listOf(doc.profile.fullPhone, doc.profile.email).filter { it.isNotBlank() }.joinToString(" · ")
        if (contact.isNotBlank()) {
            c.drawText(contact, 24f, y, p.muted)
            y += 14f
        }
        y += 10f
        c.drawText("INVOICE ${doc.invoiceNumber}", 24f, y, p.title)
        c.drawText(doc.paymentLabel, 440f, y, p.bold)
        y += 18f
        c.drawText(
            "Order: ${doc.orderNumber}    Date: ${doc.dateText}    Currency: ${doc.currencyCode}",
            24f,
            y,
            p.body,
        )
        y += 14f
        c.drawText("Bill to: ${doc.customerName}", 24f, y, p.body)
        y += 14f
        // listOfNotNull drops null values and the filter drops blank ones, so only present fields
        // take a 13-point line.
        listOfNotNull(doc.customerPhone, doc.customerAddress).filter { it.isNotBlank() }.forEach { text ->
            c.drawText(text.take(80), 24f, y, p.muted)
            y += 13f
        }
        return y + 12f
    }

    /**
     * The titles sit on yIn and the rule 6 below; the method returns the rule + 16, so the first
     * row is 22 below the titles.
     */
    private fun drawTableHeader(c: Canvas, yIn: Float, p: PaintSet): Float {
        var y = yIn
        val x1 = 24f
        val x2 = 300f
        val x3 = 380f
        val x4 = 480f
        c.drawText("Item", x1, y, p.bold)
        c.drawText("Qty", x2, y, p.bold)
        c.drawText("Rate", x3, y, p.bold)
        c.drawText("Total", x4, y, p.bold)
        y += 6f
        c.drawLine(24f, y, PAGE_WIDTH - 24f, y, p.muted)
        return y + 16f
    }

    /**
     * Example with no receipts and yIn 662: rule at 668, Subtotal at 686, Tax at 714, Total at
     * 730, Paid at 748, Balance due at 762. The two footer lines are always at 794 and 810,
     * whatever y is.
     */
    private fun drawTotals(c: Canvas, doc: InvoiceDocument, yIn: Float, p: PaintSet) {
        var y = yIn + 6f
        val currency = doc.currencyCode
        c.drawLine(24f, y, PAGE_WIDTH - 24f, y, p.muted)
        y += 18f
        val rows = listOf(
            "Subtotal" to doc.subtotalMinor,
            "Discount" to doc.discountMinor,
            "Tax" to doc.taxMinor,
        )
        rows.forEach { (label, amount) ->
            c.drawText("$label: ${MoneyFormat.format(amount, currency)}", 320f, y, p.body)
            y += 14f
        }
        c.drawText("Total: ${MoneyFormat.format(doc.totalMinor, currency)}", 320f, y + 2f, p.title)
        y += 20f
        c.drawText("Paid: ${MoneyFormat.format(doc.paidMinor, currency)}", 320f, y, p.body)
        y += 14f
        c.drawText("Balance due: ${MoneyFormat.format(doc.dueMinor, currency)}", 320f, y, p.bold)
        y += 22f
        if (doc.receipts.isNotEmpty()) {
            c.drawText("Payment receipts", 24f, y, p.bold)
            y += 14f
            doc.receipts.take(12).forEach { r: ReceiptLine ->
                c.drawText(
                    "${r.receiptNumber}  ${r.dateText}  ${r.method}  ${MoneyFormat.format(r.amountMinor, currency)}",
                    24f,
                    y,
                    p.body,
                )
                y += 13f
            }
        }
        c.drawText("Thank you for your business!", 24f, PAGE_HEIGHT - 48f, p.muted)
        c.drawText("Generated offline by Ledgerly Pro · Examplesoft", 24f, PAGE_HEIGHT - 32f, p.muted)
    }
}
