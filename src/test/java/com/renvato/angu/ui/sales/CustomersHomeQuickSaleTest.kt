/*
 * Drives customers, the home screen and quick sale through MainActivity as SalesUiTest launches
 * it. Data is seeded through the app's container. Each test then taps and types on screen and
 * checks what is shown and what seed reads back. Amounts are hundredths: the two-blind order
 * totals 10_000, and with 3_000 paid it leaves 7_000 due.
 */
package com.renvato.angu.ui.sales

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import android.content.Intent
import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.QuotationLineDraft
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * waitUntilDoesNotExist and the waits in SalesUiTest are experimental Compose test APIs.
 */
@OptIn(ExperimentalTestApi::class)
class CustomersHomeQuickSaleTest : SalesUiTest() {
    private val blinds = listOf(QuotationLineDraft(description = "Blind", quantity = "2", rateMinor = 5_000))

    @Test
    fun addFindOpenAndQuoteACustomer() {
        launch()
        tab("Customers")
        tap("Add customer")
        tap("Save customer")
        // Saving with no name is refused and stores nothing, so the repository later holds just
        // one customer.
        see("Customer name required")
        type("Name *", "Rahim Uddin")
        type("Phone", "0501234567")
        tap("Save customer")
        see("Phone: 0501234567")
        assertEquals(listOf("Rahim Uddin"), seed { customerRepository.observeAll().first().map { it.name } })
        tab("Customers")
        // The lower-case query still finds Rahim Uddin.
        type("Search name or phone", "rahim")
        tap("Rahim Uddin")
        see("Phone: 0501234567")
        tap("New quotation")
        // The quotation editor opens with the customer chosen.
        rule.waitUntilDoesNotExist(hasText("Phone: 0501234567"), 5_000)
        see("Rahim Uddin")
    }

    @Test
    fun shareStatementListsOrdersPaymentsAndDue() {
        val order = seed { quickDocumentService.createOrder(customerRepository.addCustomer("Karim"), blinds, "AED", advanceMinor = 3_000) }
        launch()
        // Clearing first makes the statement share the next started intent, not one queued during
        // launch.
        shadowOf(app).clearNextStartedActivities()
        tab("Customers")
        tap("Karim")
        tap("Share statement")
        // peek leaves the intent on the queue, so the next line can still take it.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is the failure message, so a miss prints the whole statement.
        assertTrue(text, order.number in text && "Payment" in text && "Outstanding: ${MoneyFormat.format(7_000)}" in text)
    }

    @Test
    fun homeShowsGreetingTodaysCountsAndSummary() {
        c.businessProfileStore.save(BusinessProfile(businessName = "Nadia Curtains", ownerName = "Nadia"))
        seed { quickDocumentService.createOrder(customerRepository.addCustomer("Karim"), blinds, "AED", advanceMinor = 3_000) }
        launch()
        // see matches substrings, so this finds the greeting made from ownerName.
        see("Nadia!")
        see("To collect")
        see(MoneyFormat.format(7_000))
        // The (1) is the count beside the total, with one order seeded.
        see("Total due: ${MoneyFormat.format(7_000)} (1)")
    }

    @Test
    fun quickSaleMakesAnOrderWithItsAdvance() {
        seed { customerRepository.addCustomer("Karim") }
        launch()
        tap("Quick sale")
        tap("▾")
        tap("Karim")
        type("Description", "Blind")
        type("Qty", "2")
        // Rate and Advance are typed in AED and stored as 5_000 and 3_000 hundredths, and 2 ×
        // 5_000 gives the 10_000 total.
        type("Rate (AED)", "50")
        type("Advance (AED)", "30")
        tap("Make order")
        // The sale form closes once the order is made.
        rule.waitUntilDoesNotExist(hasText("Make order"), 5_000)
        val order = seed { orderService.listOrders() }.single()
        assertEquals(listOf(10_000L, 3_000L, 7_000L), listOf(order.totalMinor, order.paidMinor, order.dueMinor))
        see(order.number)
    }

    @Test
    fun quickSaleQuoteNeedsACustomerThenMakesADraft() {
        seed { customerRepository.addCustomer("Karim") }
        launch()
        tap("Quick sale")
        type("Description", "Blind")
        type("Rate (AED)", "50")
        tap("Make quote")
        see("Choose a customer")
        tap("▾")
        tap("Karim")
        tap("Make quote")
        // No Qty is typed, and the expected 5_000 total is a single line at AED 50.
        rule.waitUntilDoesNotExist(hasText("Make quote"), 5_000)
        val q = seed { quotationService.listQuotations() }.single()
        assertEquals("DRAFT" to 5_000L, q.status to q.totalMinor)
        see(q.number)
    }
}
