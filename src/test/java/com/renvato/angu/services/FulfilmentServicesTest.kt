/*
 * Tests delivery, installation and stock through the service layer. Deliveries are scheduled from
 * the order's remaining lines, so each scheduled quantity shrinks what remainingLines returns, and
 * a cancelled delivery gives its quantity back. Status changes follow the status machines: a
 * delivery passes OUT_FOR_DELIVERY before DELIVERED, and an installation must be IN_PROGRESS
 * before it can be completed.
 */
package com.renvato.angu.services

import com.renvato.angu.domain.model.DeliveryStatus
import com.renvato.angu.domain.model.InstallationStatus
import com.renvato.angu.domain.model.OrderFulfilmentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FulfilmentServicesTest : ServiceTest() {
    @Test
    fun deliveryIsScheduledMovedAndRescheduled() = test {
        val order = order("10")
        // The remaining lines are scheduled with quantityDelivered set to 4, so 4 of the 10 go out
        // and remainingLines then reports 6 in that same field.
        val d = c.deliveryService.scheduleDelivery(order.id, "2026-03-01", "Road 1", c.deliveryService.remainingLines(order.id).map { it.copy(quantityDelivered = "4") })
        assertEquals(listOf("DLV-00001", "SCHEDULED"), listOf(d.number, d.status))
        assertEquals(listOf("6"), c.deliveryService.remainingLines(order.id).map { it.quantityDelivered })
        // reschedule returns a nullable result. The delivery moves to RESCHEDULED with the new
        // date and time window.
        val moved = c.deliveryService.reschedule(d.id, "2026-03-05", "10-12")!!
        assertEquals(listOf("RESCHEDULED", "2026-03-05", "10-12"), listOf(moved.status, moved.scheduledDate, moved.timeWindow))
        c.deliveryService.updateStatus(d.id, DeliveryStatus.OUT_FOR_DELIVERY)
        c.deliveryService.updateStatus(d.id, DeliveryStatus.DELIVERED)
        // Delivering 4 of 10 leaves the order PARTIAL, and the delivery's own items keep the 4
        // that were scheduled.
        assertEquals(OrderFulfilmentStatus.PARTIAL, c.deliveryService.getOrderFulfilment(order.id).fulfilmentStatus)
        assertEquals(listOf("4"), c.deliveryService.getDelivery(d.id)!!.items.map { it.quantityDelivered })
    }

    @Test
    fun deliveryRulesFollowTheStatusMachine() = test {
        val order = order("2")
        val d = c.deliveryService.scheduleDelivery(order.id, "2026-03-01", "Road 1", c.deliveryService.remainingLines(order.id))
        // SCHEDULED cannot go straight to DELIVERED. Once cancelled, the delivery cannot be
        // rescheduled, and all 2 units are remaining again.
        assertThrows(IllegalStateException::class.java) { test { c.deliveryService.updateStatus(d.id, DeliveryStatus.DELIVERED) } }
        c.deliveryService.updateStatus(d.id, DeliveryStatus.CANCELLED)
        assertThrows(IllegalStateException::class.java) { test { c.deliveryService.reschedule(d.id, "2026-03-02") } }
        assertEquals(listOf("2"), c.deliveryService.remainingLines(order.id).map { it.quantityDelivered })
        // An unknown delivery id fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { test { c.deliveryService.updateStatus(999, DeliveryStatus.DELIVERED) } }
    }

    @Test
    fun installationIsScheduledAndCompleted() = test {
        val order = order("1")
        val job = c.installationService.scheduleInstallation(order.id, "2026-03-02", listOf("Drill", "Hang"))
        val checklist = c.installationService.getInstallation(job.id)!!.checklist
        // Completion is refused while the job is still scheduled.
        assertThrows(IllegalStateException::class.java) { test { c.installationService.completeInstallation(job.id, "Done", true) } }
        c.installationService.updateStatus(job.id, InstallationStatus.IN_PROGRESS)
        // Only the first checklist item's id is passed as done, so the checklist reads true,
        // false.
        val done = c.installationService.completeInstallation(job.id, "Done", true, setOf(checklist.first().id))
        assertEquals(listOf("COMPLETED", true), listOf(done.status, done.customerSignOff))
        assertEquals(listOf(true, false), c.installationService.getInstallation(job.id)!!.checklist.map { it.isDone })
        // A completed job cannot return to IN_PROGRESS.
        assertThrows(IllegalStateException::class.java) { test { c.installationService.updateStatus(job.id, InstallationStatus.IN_PROGRESS) } }
    }

    @Test
    fun stockMovesThroughTheService() = test {
        val product = c.productService.create("Rod", 500)
        // A product has no snapshot until its first stock movement.
        assertEquals(null, c.stockService.getSnapshotForProduct(product.id))
        c.stockService.purchase(product.id, "10")
        c.stockService.issue(product.id, "3")
        c.stockService.setReserved(product.id, "5")
        // After the purchase and issue, 10 − 3 = 7 are on hand with 5 reserved. Wasting 3 would
        // leave 4, below the reservation, so it fails. Returning 1 then gives 8, and 8 − 5 = 3
        // available.
        assertThrows(IllegalArgumentException::class.java) { test { c.stockService.waste(product.id, "3") } }
        c.stockService.returnStock(product.id, "1")
        val snap = c.stockService.getSnapshotForProduct(product.id)!!
        assertEquals(listOf("8", "5", "3"), listOf(snap.physical, snap.reserved, snap.available))
        // Compared as a set, ignoring order. The refused waste left no WASTE movement.
        assertEquals(setOf("PURCHASE", "ISSUE", "RETURN"), c.stockService.listMovementsForProduct(product.id).map { it.type }.toSet())
    }
}
