/*
 * Runs delivery jobs in MainActivity on orders of 2 × AED 10.00 made through the services.
 * Deliveries are scheduled either from the order's detail form or directly through the delivery
 * service. Each delivery detail is reached through the order detail or the More hub's list. The
 * test walks the statuses by button and checks the stored delivery and order afterwards.
 */
package com.renvato.angu.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

/** Delivery jobs through MainActivity: scheduled from the order's detail, then the Deliveries list and detail. */
class DeliveryUiTest : AppTest() {
    private suspend fun scheduleFromOrder(qty: String? = null): Long {
        val order = order()
        // The Orders entry is picked by being selectable, which tells it apart from other text
        // reading "Orders".
        compose.onNode(hasText("Orders") and isSelectable()).performClick()
        tap(order.number)
        click("Schedule Delivery")
        waitFor("New Delivery")
        type("Date", "2026-01-05")
        type("Delivery address *", "Deira")
        // Only when given, the item quantity is replaced; otherwise the form's own value is used.
        qty?.let { compose.onNodeWithText("Qty for item", substring = true).performTextReplacement(it) }
        click("Create delivery (SCHEDULED)")
        return order.id
    }

    /** A delivery made through the service, opened from the More hub's Deliveries list. */
    private suspend fun openDelivery(): Long {
        // The delivery covers every remaining line and is opened from the order's detail through
        // its "Scheduled:" row.
        val id = order().id
        val d = container.deliveryService.scheduleDelivery(id, "2026-01-05", "Deira", container.deliveryService.remainingLines(id))
        compose.onNode(hasText("Orders") and isSelectable()).performClick()
        tap(container.orderService.getOrder(id)!!.order.number)
        click("Scheduled: 2026-01-05", substring = true)
        waitFor("Mark out for delivery")
        return d.id
    }

    @Test
    fun deliveryIsScheduledForAnOrderAndGoesOutAndIsDelivered() = test {
        val orderId = scheduleFromOrder()
        click("Open delivery")
        click("Mark out for delivery")
        waitFor("Status: OUT_FOR_DELIVERY")
        click("Mark delivered")
        waitFor("Status: DELIVERED")
        // With the form's default quantity, the one delivery covers the whole order, so the order
        // counts as fully delivered.
        assertEquals("FULLY_DELIVERED", container.orderService.getOrder(orderId)!!.order.fulfilmentStatus)
    }

    @Test
    fun deliveryOfMoreThanWasOrderedIsRefused() = test {
        // 3 is more than the 2 ordered, so no delivery is made and no link to one appears.
        val orderId = scheduleFromOrder(qty = "3")
        compose.waitForIdle()
        compose.onNodeWithText("Open delivery").assertDoesNotExist()
        assertEquals(emptyList<Any>(), container.deliveryService.forOrder(orderId))
    }

    @Test
    fun deliveriesAreFilteredByDateAndStatus() = test {
        order().id.let { container.deliveryService.scheduleDelivery(it, "2026-01-05", "Deira", container.deliveryService.remainingLines(it)) }
        order().id.let { container.deliveryService.scheduleDelivery(it, "2026-01-06", "Deira", container.deliveryService.remainingLines(it)) }
        openMore("Deliveries")
        waitFor("2026-01-05")
        type("Filter date", "2026-01-06")
        // assertDoesNotExist throws while the row is still shown, so the wait retries until the
        // date filter has removed it.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("2026-01-05", substring = true).assertDoesNotExist() }.isSuccess }
        waitFor("DLV-00002")
        type("Filter status", "DELIVERED")
        // Both deliveries are still SCHEDULED, so none match DELIVERED.
        waitFor("No deliveries match filters.")
    }

    @Test
    fun deliveryIsCancelled() = test {
        openDelivery()
        click("Cancel delivery")
        waitFor("Status: CANCELLED")
    }

    @Test
    fun deliveryIsRescheduledThenGoesOutAndIsDelivered() = test {
        val id = openDelivery()
        type("Reschedule date", "2026-01-09")
        type("Reschedule start", "14:00")
        type("Reschedule end", "16:00")
        click("Reschedule")
        waitFor("Status: RESCHEDULED")
        // The start and end times are stored joined as one window, "14:00-16:00".
        assertEquals(listOf("2026-01-09", "14:00-16:00"), container.deliveryService.getDelivery(id)!!.delivery.let { listOf(it.scheduledDate, it.timeWindow) })
        click("Mark out for delivery")
        waitFor("Status: OUT_FOR_DELIVERY")
        click("Mark delivered")
        waitFor("Status: DELIVERED")
    }
}
