/*
 * Drives order work through MainActivity. openOrder makes an order, picks it from the Orders tab
 * and waits for its detail, and each test then acts there and checks the screen or
 * container.orderService. The order starts with AED 20.00 due.
 */
package com.renvato.angu.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import android.content.Intent
import android.net.Uri
import com.renvato.angu.services.ShadowPdfDocument
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Order jobs through MainActivity: the Orders tab, then the order's detail. */
open class OrdersUiTest : AppTest() {
    /** Makes an order and opens it from the Orders tab. */
    suspend fun openOrder(): Long {
        val order = order()
        // Also matching isSelectable picks the tab rather than any other node reading Orders.
        compose.onNode(hasText("Orders") and isSelectable()).performClick()
        tap(order.number)
        waitFor("Customer: Rahim")
        return order.id
    }

    @Test
    fun productionStatusIsUpdated() = test {
        val id = openOrder()
        click("Update Status")
        click("READY")
        // getOrder is suspending, so each poll of the 10 s wait runs it in runBlocking until the
        // stored productionStatus is READY.
        compose.waitUntil(10_000) { kotlinx.coroutines.runBlocking { container.orderService.getOrder(id)?.order?.productionStatus } == "READY" }
    }

    @Test
    fun paymentIsRecordedAndOneAboveTheDueRefused() = test {
        val id = openOrder()
        click("Add Payment")
        waitFor("Save Payment")
        type("Amount (AED)", "5.00")
        click("Save Payment")
        waitFor("Payment recorded")
        waitFor("Due AED 15.00")
        click("Add Payment")
        waitFor("Save Payment")
        // 15.01 is one cent above the 15.00 still due after the first 5.00, so this save must be
        // refused.
        type("Amount (AED)", "15.01")
        click("Save Payment")
        waitFor("Overpayment blocked")
        // paidMinor counts hundredths: 500 is the first 5.00 alone, so the refused payment stored
        // nothing.
        assertEquals(500L, container.orderService.getOrder(id)!!.order.paidMinor)
    }

    @Test
    fun orderIsCancelled() = test {
        openOrder()
        click("Cancel Order")
        waitFor("Payment status: CANCELLED")
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun invoicePdfIsShared() = test {
        openOrder()
        click("Invoice")
        var chooser: Intent? = null
        // Each nextStartedActivity call takes one intent off the queue, so the loop keeps the
        // latest and stops once it is a chooser.
        compose.waitUntil(10_000) { shadowOf(compose.activity).nextStartedActivity?.also { chooser = it }?.action == Intent.ACTION_CHOOSER }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(true, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://com.renvato.angu.fileprovider/invoices/"))
    }
}
