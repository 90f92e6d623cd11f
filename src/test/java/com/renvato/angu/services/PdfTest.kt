/*
 * Builds invoices and quotations from orders and quotes created through the services, renders them
 * to a file or a canvas, and checks page breaks and layout. The tests run with ShadowPdfDocument.
 * The file assertions compare the whole written file against a single header line that names the
 * page count, so each one checks how many pages the generator produced.
 */
package com.renvato.angu.services

import android.graphics.Canvas
import com.renvato.angu.domain.invoice.InvoiceBuilder
import com.renvato.angu.domain.pdf.InvoicePdfGenerator
import com.renvato.angu.domain.pdf.QuotationPdfGenerator
import com.renvato.angu.domain.pdf.QuotationPdfInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [ShadowPdfDocument::class])
class PdfTest : ServiceTest() {
    /**
     * Reads the entire file as text, so each comparison requires the file to hold exactly that
     * line.
     */
    private fun File.pdfHeader() = readText()

    @Test
    fun invoicePdfIsWrittenForAnOrder() = test {
        val customerId = customer()
        // 40 lines of 0.1 and one of 2.6. The asserted due of 5,100 is the total less the 1,000
        // advance and the 500 card payment, which makes the total 6,600.
        val order = c.quickDocumentService.createOrder(customerId, List(40) { line("0.1") } + line("2.6"), "AED", advanceMinor = 1_000)
        c.paymentService.addPayment(order.id, 500, "CARD")
        val detail = c.orderService.getOrder(order.id)!!
        val doc = InvoiceBuilder.build(detail.order, detail.items, c.paymentService.listPayments(order.id),
            c.customerRepository.getById(customerId), c.businessProfileStore.load())
        assertEquals(listOf("INV-00001", "PARTIALLY PAID", 5_100L), listOf(doc.invoiceNumber, doc.paymentLabel, doc.dueMinor))
        // The two receipts are the advance and the card payment, and the label reads PARTIALLY
        // PAID with a space.
        assertEquals(2, doc.receipts.size)
        val file = InvoicePdfGenerator.generate(doc, File(app.cacheDir, "invoices/${doc.invoiceNumber}.pdf"))
        // 41 item lines spill onto a second page.
        assertEquals("%PDF-1.4 pages=2", file.pdfHeader())
    }

    @Test
    fun invoiceReceiptsGoWithTheTotalsToANewPage() = test {
        val customerId = customer()
        val order = c.quickDocumentService.createOrder(customerId, List(29) { line("1") }, "AED", advanceMinor = 1_000)
        c.paymentService.addPayment(order.id, 500, "CARD")
        val detail = c.orderService.getOrder(order.id)!!
        val doc = InvoiceBuilder.build(detail.order, detail.items, c.paymentService.listPayments(order.id),
            c.customerRepository.getById(customerId), c.businessProfileStore.load())
        // With 29 lines and two receipts, two pages are expected, matching the rule named by the
        // test that receipts move with the totals to a new page.
        assertEquals("%PDF-1.4 pages=2", InvoicePdfGenerator.generate(doc, File(app.cacheDir, "invoices/i.pdf")).pdfHeader())
    }

    @Test
    fun quotationTotalStaysAboveTheFooter() = test {
        val q = c.quickDocumentService.createQuote(customer(), List(40) { line("1") }, "AED")
        // Drawing on a plain Canvas lets Robolectric's shadow record each text draw with its
        // position.
        val canvas = Canvas()
        QuotationPdfGenerator.draw(canvas, QuotationPdfInput(q.quotation, q.items, null, c.businessProfileStore.load()))
        val texts = (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it) }
        val total = texts.single { it.text.startsWith("Total: ") }
        // Larger y is lower on the page, so the total must sit more than 18 units above the Thank
        // you footer even with 40 lines pushing it down.
        assertTrue("Total at ${total.y}", total.y < texts.single { it.text.startsWith("Thank you") }.y - 18)
    }

    @Test
    fun quotationPdfIsWritten() = test {
        val q = c.quickDocumentService.createQuote(customer(), listOf(line("2")), "AED")
        val input = QuotationPdfInput(q.quotation, q.items, null, c.businessProfileStore.load())
        // A single line fits on one page.
        assertEquals("%PDF-1.4 pages=1", QuotationPdfGenerator.generate(input, File(app.cacheDir, "quotations/q.pdf")).pdfHeader())
    }
}
