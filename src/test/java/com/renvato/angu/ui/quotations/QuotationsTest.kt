/*
 * Drives quotations from the More hub's Quotations screen. Each test either seeds through
 * container services and then taps through the screen, or builds the quotation on screen. It then
 * checks the screen, the cache folder, the started intents or the services. The PDF shadow applies
 * to every test in the class.
 */
package com.renvato.angu.ui.quotations

import android.content.Intent
import androidx.core.content.FileProvider
import com.renvato.angu.data.repository.MeasurementLineInput
import com.renvato.angu.domain.model.QuotationStatus
import com.renvato.angu.domain.service.QuotationLineDraft
import com.renvato.angu.services.ShadowPdfDocument
import com.renvato.angu.ui.AppTest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The quotation jobs from the More hub: create, send, accept, PDF, convert. */
@Config(shadows = [ShadowPdfDocument::class])
class QuotationsTest : AppTest() {
    /**
     * Opening a quotation or order follows database work, and this rule keeps that navigation from
     * tripping lifecycle's main-thread check.
     */
    @get:Rule val mainThread = MainThreadCheck()

    // FileProvider keeps each authority's roots in a static map, while every Robolectric test has
    // its own cache folder.
    @Before
    @After
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** A quotation for Rahim with one line of 2 × AED 100.00, moved through [statuses]; its number. */
    private fun quotation(vararg statuses: QuotationStatus) = runBlocking {
        // One line of 2 × 10_000 hundredths totals AED 200.00, the figure the convert tests take
        // advances from.
        val q = container.quotationService.createDraft(container.customerRepository.addCustomer("Rahim"), "AED")
        container.quotationService.setDraftItems(q.id, listOf(QuotationLineDraft(description = "Glass", quantity = "2", rateMinor = 10_000)))
        // Statuses are applied in the given order, so an accepted quotation is passed SENT and
        // then ACCEPTED.
        statuses.forEach { container.quotationService.transitionStatus(q.id, it) }
        q.number
    }

    /**
     * After the Quotations screen opens, each text is clicked in turn, for example a quotation's
     * number and then an action on it.
     */
    private fun open(vararg taps: String) {
        openMore("Quotations")
        taps.forEach { click(it) }
    }

    private fun newQuotationFor(name: String) {
        // Tapping ▾ and then the name chooses the customer for the new quotation.
        open("New quotation", "▾", name)
    }

    @Test
    fun createFromMeasurementLines() {
        test {
            val id = container.customerRepository.addCustomer("Karim")
            // Quantity 2 at rateMinor 5_000 becomes the line later shown as 2 × AED 50.00 = AED
            // 100.00.
            container.measurementRepository.create(id, lines = listOf(MeasurementLineInput("Curtain", "2", locationLabel = "Hall", rateMinor = 5_000)))
        }
        newQuotationFor("Karim")
        waitFor("Curtain — Hall")
        // With tax at 0 the total is just the line sum, AED 100.00.
        type("Tax %", "0")
        waitFor("Total AED 100.00")
        click("Save from measurements")
        click("Open quotation")
        waitFor("Status: DRAFT")
        waitFor("2 × AED 50.00 = AED 100.00")
    }

    @Test
    fun createWithAManualLineThenSendAndAccept() {
        test { container.customerRepository.addCustomer("Karim") }
        newQuotationFor("Karim")
        type("Description", "Sofa")
        type("Rate", "250")
        click("Create with this line")
        click("Open quotation")
        waitFor("Sofa")
        click("Send")
        waitFor("Status: SENT")
        click("Accept")
        waitFor("Status: ACCEPTED")
    }

    @Test
    fun pdfIsWrittenAndShared() {
        val number = quotation()
        open(number, "PDF")
        waitFor("PDF ready: $number.pdf")
        // The PDF is written to the activity's cache under quotations/, named by the quotation
        // number, and must not be empty.
        assertTrue(File(compose.activity.cacheDir, "quotations/$number.pdf").length() > 0)
        click("Share")
        // The chooser is read from the application's shadow, and the intent it wraps must be a
        // send.
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)?.action)
    }

    @Test
    fun convertAnAcceptedQuotationWithAnAdvance() {
        val number = quotation(QuotationStatus.SENT, QuotationStatus.ACCEPTED)
        open(number, "Convert to order")
        type("Advance", "50")
        // The 200.00 total less the 50 advance leaves 150.00 due. It shows here before the order
        // exists and again on the order.
        waitFor("Due after advance: AED 150.00")
        type("Staff", "Jamal")
        click("Create order")
        click("Open order")
        waitFor("Due AED 150.00")
    }

    @Test
    fun oneTapConvertOpensTheOrder() {
        val number = quotation()
        open(number, "Quick convert to order")
        waitFor("Due AED 200.00")
        // The one quotation is marked CONVERTED once its order is made.
        assertEquals("CONVERTED", runBlocking { container.quotationService.listQuotations().single().status })
    }

    @Test
    fun anAdvanceAboveTheTotalIsRefused() {
        val number = quotation(QuotationStatus.SENT, QuotationStatus.ACCEPTED)
        open(number, "Convert to order")
        // 500 is above the 200.00 total, so creating is refused and no order is stored.
        type("Advance", "500")
        click("Create order")
        waitFor("exceeds total")
        assertEquals(0, runBlocking { container.orderService.listOrders().size })
    }
}
