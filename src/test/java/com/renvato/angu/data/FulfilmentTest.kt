/*
 * Checks delivery and installation scheduling against orders built by DataTest's helpers. The
 * assertions pin the over-delivery rule: the quantities for an item across deliveries that are not
 * cancelled may not exceed the ordered quantity. The order's fulfilmentStatus moves from PARTIAL
 * to FULLY_DELIVERED as deliveries are marked DELIVERED. Blank dates, zero or unparseable
 * quantities, items from another order and cancelled orders are all rejected.
 */
package com.renvato.angu.data

import com.renvato.angu.data.repository.DeliveryLineInput
import com.renvato.angu.data.repository.DeliveryRepository
import com.renvato.angu.data.repository.InstallationRepository
import com.renvato.angu.data.repository.OrderRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FulfilmentTest : DataTest() {
    private val deliveries get() = DeliveryRepository(db)
    private val installations get() = InstallationRepository(db)

    @Test
    fun deliveryIsScheduledWithItsLines() = test {
        val order = order("10", "2")
        val item = OrderRepository(db).getItems(order.id).first()
        // The date and address are trimmed, and "6.50" is stored as "6.5", so quantities are kept
        // as normalised decimals.
        val d = deliveries.scheduleDelivery(order.id, " 2026-01-05 ", " Deira ", listOf(DeliveryLineInput(item.id, "6.50")), timeWindow = "10:00-12:00")
        assertEquals(listOf("DLV-00001", "SCHEDULED", "2026-01-05", "Deira"), listOf(d.number, d.status, d.scheduledDate, d.addressText))
        assertEquals(listOf(item.id to "6.5"), deliveries.getItems(d.id).map { it.orderItemId to it.quantityDelivered })
        // The lower-case status filter still matches, and a null date matches any day.
        assertEquals(listOf(d.id), deliveries.listFiltered("2026-01-05", "scheduled").map { it.id })
        assertEquals(emptyList<Any>(), deliveries.listFiltered(null, "DELIVERED"))
        val moved = deliveries.reschedule(d.id, "2026-01-07")
        // reschedule sets RESCHEDULED and the new date but keeps the time window.
        assertEquals(listOf("RESCHEDULED", "2026-01-07", "10:00-12:00"), listOf(moved.status, moved.scheduledDate, moved.timeWindow))
    }

    @Test
    fun overDeliveryIsBlockedButCancelledDeliveriesDoNotCount() = test {
        val order = order("10")
        val itemId = OrderRepository(db).getItems(order.id).single().id
        fun line(q: String) = listOf(DeliveryLineInput(itemId, q))
        val first = deliveries.scheduleDelivery(order.id, "2026-01-05", "Deira", line("6"))
        // The order is for 10 and the first delivery takes 6, so 5 more (11 in all) throws.
        assertThrows(IllegalStateException::class.java) { test { deliveries.scheduleDelivery(order.id, "2026-01-06", "Deira", line("5")) } }
        // Cancelling frees the first delivery's 6; the second takes 4, and delivering it makes the
        // order PARTIAL.
        deliveries.updateStatus(first.id, "CANCELLED")
        val second = deliveries.scheduleDelivery(order.id, "2026-01-06", "Deira", line("4"))
        deliveries.updateStatus(second.id, "DELIVERED")
        assertEquals("PARTIAL", OrderRepository(db).getById(order.id)!!.fulfilmentStatus)
        // A third delivery of 6 brings the total to 10 but leaves the order PARTIAL until it is
        // marked DELIVERED.
        val third = deliveries.scheduleDelivery(order.id, "2026-01-07", "Deira", line("6"))
        assertEquals("PARTIAL", OrderRepository(db).getById(order.id)!!.fulfilmentStatus)
        deliveries.updateStatus(third.id, "DELIVERED")
        assertEquals("FULLY_DELIVERED", OrderRepository(db).getById(order.id)!!.fulfilmentStatus)
        // With 10 of 10 delivered, even 0.1 more is over the limit.
        assertThrows(IllegalStateException::class.java) { test { deliveries.scheduleDelivery(order.id, "2026-01-08", "Deira", line("0.1")) } }
        // The cancelled delivery keeps its number, so later deliveries do not reuse DLV-00001.
        assertEquals(listOf("DLV-00001", "DLV-00002", "DLV-00003"), deliveries.forOrder(order.id).map { it.number }.sorted())
    }

    @Test
    fun linesOfOneRequestForTheSameItemCountTogether() = test {
        val order = order("10")
        val itemId = OrderRepository(db).getItems(order.id).single().id
        val lines = listOf(DeliveryLineInput(itemId, "6"), DeliveryLineInput(itemId, "5"))
        // Two lines of 6 and 5 for a 10-unit item sum to 11. The lines of one request are added up
        // before the check, and nothing is saved.
        assertThrows(IllegalStateException::class.java) { test { deliveries.scheduleDelivery(order.id, "2026-01-05", "Deira", lines) } }
        assertEquals(emptyList<Any>(), deliveries.forOrder(order.id))
    }

    @Test
    fun deliveryRulesRejectBadRequests() = test {
        val order = order("3")
        val itemId = OrderRepository(db).getItems(order.id).single().id
        val other = order("3")
        // itemId + 1 is the other order's line, as the final assertion shows by delivering it on
        // that order; using it here throws.
        assertThrows(IllegalStateException::class.java) { test { deliveries.scheduleDelivery(order.id, "2026-01-05", "Deira", listOf(DeliveryLineInput(itemId + 1, "1"))) } }
        // A blank date and a zero quantity are input errors (IllegalArgumentException), while
        // unparseable text fails with IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { test { deliveries.scheduleDelivery(order.id, " ", "Deira", listOf(DeliveryLineInput(itemId, "1"))) } }
        assertThrows(IllegalArgumentException::class.java) { test { deliveries.scheduleDelivery(order.id, "2026-01-05", "Deira", listOf(DeliveryLineInput(itemId, "0"))) } }
        assertThrows(IllegalStateException::class.java) { test { deliveries.scheduleDelivery(order.id, "2026-01-05", "Deira", listOf(DeliveryLineInput(itemId, "abc"))) } }
        OrderRepository(db).updateStatus(order.id, "CANCELLED")
        assertThrows(IllegalStateException::class.java) { test { deliveries.scheduleDelivery(order.id, "2026-01-05", "Deira", listOf(DeliveryLineInput(itemId, "1"))) } }
        // No rejected request left a delivery, and the first accepted one still gets DLV-00001, so
        // failed attempts use up no numbers.
        assertEquals(emptyList<Any>(), deliveries.forOrder(order.id) + deliveries.forOrder(other.id))
        assertEquals("DLV-00001", deliveries.scheduleDelivery(other.id, "2026-01-05", "Deira", listOf(DeliveryLineInput(itemId + 1, "3"))).number)
    }

    @Test
    fun installationIsScheduledWithChecklistAndCompleted() = test {
        val order = order("1")
        // The date and checklist labels are trimmed; the labels keep their list order as sortOrder
        // 0 and 1.
        val job = installations.scheduleInstallation(order.id, " 2026-02-01 ", listOf(" Mount ", "Test"), assignedStaff = "Karim")
        assertEquals(listOf("INS-00001", "SCHEDULED", "2026-02-01"), listOf(job.number, job.status, job.scheduledDate))
        val checklist = installations.getChecklist(job.id)
        assertEquals(listOf("Mount" to 0, "Test" to 1), checklist.map { it.label to it.sortOrder })
        installations.updateStatus(job.id, "IN_PROGRESS")
        // Only known checklist ids are marked done; the unknown 999 is ignored rather than failing
        // the completion.
        val done = installations.completeInstallation(job.id, "Fitted", customerSignOff = true, checklistDoneIds = setOf(checklist[0].id, 999))
        assertEquals(listOf("COMPLETED", "Fitted", true), listOf(done.status, done.completionNote, done.customerSignOff))
        assertEquals(listOf(true, false), installations.getChecklist(job.id).map { it.isDone })
        assertEquals(listOf(job.id), installations.forOrder(order.id).map { it.id })
    }

    @Test
    fun installationRulesCheckOrderAndDelivery() = test {
        val order = order("1")
        val other = order("1")
        val otherItem = OrderRepository(db).getItems(other.id).single().id
        val otherDelivery = deliveries.scheduleDelivery(other.id, "2026-01-05", "Deira", listOf(DeliveryLineInput(otherItem, "1")))
        // A delivery belonging to another order cannot be linked, so the installation's order must
        // match the delivery's order.
        assertThrows(IllegalStateException::class.java) { test { installations.scheduleInstallation(order.id, "2026-02-01", emptyList(), deliveryId = otherDelivery.id) } }
        assertThrows(IllegalArgumentException::class.java) { test { installations.scheduleInstallation(order.id, " ", emptyList()) } }
        assertEquals("INS-00001", installations.scheduleInstallation(other.id, "2026-02-01", emptyList(), deliveryId = otherDelivery.id).number)
        assertEquals(1, installations.forDelivery(otherDelivery.id).size)
        OrderRepository(db).updateStatus(order.id, "CANCELLED")
        assertThrows(IllegalStateException::class.java) { test { installations.scheduleInstallation(order.id, "2026-02-01", emptyList()) } }
    }
}
