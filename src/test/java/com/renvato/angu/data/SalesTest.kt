/*
 * Exercises the sales repositories: measurements with their lines, quotation drafts with numbering
 * and item replacement, and orders converted from accepted quotations with their payments. The
 * repository getters build a new instance on every access, so no repository object carries state
 * between calls and the tests see only what was persisted. Rejected calls are wrapped in a nested
 * test block inside assertThrows. The tests then check that nothing was written, so a refused
 * create, conversion or payment must leave no rows behind.
 */
package com.renvato.angu.data

import com.renvato.angu.data.local.entity.QuotationItemEntity
import com.renvato.angu.data.repository.AuditRepository
import com.renvato.angu.data.repository.MeasurementLineInput
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.data.repository.QuotationRepository
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SalesTest : DataTest() {
    /**
     * This is a getter, not a stored value, so each use constructs a fresh OrderRepository.
     */
    private val orders get() = OrderRepository(db)
    private val quotations get() = QuotationRepository(db)

    @Test
    fun measurementIsStoredWithItsLines() = test {
        val repo = MeasurementRepository(db)
        val customerId = customer()
        // The label and line names carry surrounding spaces, and the assertions below expect them
        // trimmed. The first line gives no location, which must come back as null.
        val detail = repo.create(customerId, label = " Season 2026 ", lines = listOf(
            MeasurementLineInput(" Chest ", "42"),
            MeasurementLineInput("Window", "12.5", locationLabel = " North ", rateMinor = 900)))
        assertEquals("Season 2026", detail.measurement.label)
        assertEquals(listOf("Chest" to null, "Window" to "North"), repo.getDetail(detail.measurement.id)!!.lines.map { it.name to it.locationLabel })
        // observeForCustomer returns a flow, and first() takes only its current emission.
        assertEquals(listOf(detail.measurement.id), repo.observeForCustomer(customerId).first().map { it.id })
    }

    @Test
    fun measurementRulesLeaveNothingBehind() = test {
        val repo = MeasurementRepository(db)
        val customerId = customer()
        // Two inputs are rejected here: an empty line list, and a list whose second line has a
        // blank name. The observeAll check afterwards shows that the valid first line of that
        // second call was not saved either.
        assertThrows(IllegalArgumentException::class.java) { test { repo.create(customerId, lines = emptyList()) } }
        assertThrows(IllegalArgumentException::class.java) {
            test { repo.create(customerId, lines = listOf(MeasurementLineInput("Chest", "42"), MeasurementLineInput(" ", "1"))) }
        }
        assertEquals(emptyList<Any>(), repo.observeAll().first())
    }

    @Test
    fun quotationDraftGetsANumberItemsAndTotals() = test {
        val q = quotations.createDraft(customer(), nowEpochMs = 5)
        // The first draft in an empty store is numbered QTN-00001 and starts as DRAFT. The next
        // draft, further down, gets QTN-00002.
        assertEquals(listOf("QTN-00001", "DRAFT"), listOf(q.number, q.status))
        // The first item carries a stray id 50 and quotationId 99, and the second has quotationId
        // 0. The check below expects both to be rebound to the draft's id, so callers need not set
        // it.
        val items = listOf(
            QuotationItemEntity(id = 50, quotationId = 99, description = "Curtain", quantity = "2", rateMinor = 1000, lineTotalMinor = 2000),
            QuotationItemEntity(quotationId = 0, description = "Rod", quantity = "1", rateMinor = 500, lineTotalMinor = 500))
        // The fourth amount, 2,400, is what comes back as totalMinor, which is 2,500 less 100. The
        // timestamp 6 must reach updatedAtEpochMs.
        val updated = quotations.replaceItemsAndTotals(q.id, items, 2500, 100, 0, 2400, nowEpochMs = 6)
        assertEquals(listOf(2400L, 6L), listOf(updated.totalMinor, quotations.getById(q.id)!!.updatedAtEpochMs))
        assertEquals(listOf("Curtain" to q.id, "Rod" to q.id), quotations.getItems(q.id).map { it.description to it.quotationId })
        // Replacing the items with a single one must drop the other rather than merge, so the
        // count falls from 2 to 1.
        quotations.replaceItemsAndTotals(q.id, items.take(1), 2000, 0, 0, 2000)
        assertEquals(1, quotations.getItems(q.id).size)
        assertEquals("QTN-00002", quotations.createDraft(customer()).number)
        // Id 999 matches no quotation, so a status change is expected to fail with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { test { quotations.updateStatus(999, "SENT") } }
    }

    @Test
    fun orderFromAcceptedQuotationTakesItsItemsAndPayments() = test {
        // By the asserted values, this order totals 5,000 with a 2,000 advance. That leaves 3,000
        // due and a status of PARTIALLY_PAID rather than OPEN.
        val order = order("2", "3", advanceMinor = 2_000)
        assertEquals(listOf("ORD-00001", "PARTIALLY_PAID", 5_000L, 2_000L, 3_000L, "PRODUCTION"),
            listOf(order.number, order.status, order.totalMinor, order.paidMinor, order.dueMinor, order.productionStatus))
        assertEquals(listOf("2", "3"), orders.getItems(order.id).map { it.quantity })
        // Conversion marks the source quotation CONVERTED, which is what blocks a second
        // conversion in the next test.
        assertEquals("CONVERTED", quotations.getById(order.sourceQuotationId!!)!!.status)
        // Paying the remaining 3,000 brings the amount due to 0 and the status to PAID.
        orders.recordPayment(order.id, 3_000, "CARD", reference = "R1", paidAtEpochMs = 9)
        val paid = orders.getById(order.id)!!
        assertEquals(listOf("PAID", 5_000L, 0L), listOf(paid.status, paid.paidMinor, paid.dueMinor))
        // Payments are listed newest first: the card payment, then the advance, which is recorded
        // as CASH with reference ADVANCE.
        assertEquals(listOf("CARD" to "R1", "CASH" to "ADVANCE"), orders.listPayments(order.id).map { it.method to it.reference })
        assertEquals(listOf(order.id), orders.forCustomer(order.customerId).map { it.id })
        // Only the first listed payment, the card one, is checked for its single RECORD_PAYMENT
        // audit entry.
        assertEquals("RECORD_PAYMENT", AuditRepository(db.auditLogDao()).forEntity("payment", orders.listPayments(order.id).first().id).single().action)
    }

    @Test
    fun orderRulesGuardConversionAndPayments() = test {
        val draft = quotations.createDraft(customer())
        // Only an accepted quotation can be converted, so a draft is refused.
        assertThrows(IllegalStateException::class.java) { test { orders.convertAcceptedQuotationToOrder(draft.id) } }
        val order = order("1")
        // A quotation that is already converted cannot be converted again through either entry
        // point.
        assertThrows(IllegalStateException::class.java) { test { orders.convertAcceptedQuotationToOrder(order.sourceQuotationId!!) } }
        assertThrows(IllegalStateException::class.java) { test { orders.convertQuotationToOrder(order.sourceQuotationId!!, "ORD-X") } }
        // A zero payment is rejected, and 1,001 is expected to exceed what is due on this order.
        assertThrows(IllegalArgumentException::class.java) { test { orders.recordPayment(order.id, 0, "CASH") } }
        assertThrows(IllegalArgumentException::class.java) { test { orders.recordPayment(order.id, 1_001, "CASH") } }
        orders.updateStatus(order.id, "CANCELLED")
        // Once the order is cancelled, payments fail with IllegalStateException, and none of the
        // three attempts left a payment row.
        assertThrows(IllegalStateException::class.java) { test { orders.recordPayment(order.id, 100, "CASH") } }
        assertEquals(emptyList<Any>(), orders.listPayments(order.id))
        val accepted = acceptedQuotation("1")
        // An advance of 1,001 is rejected as above what the order can take. With no advance, the
        // new order starts OPEN.
        assertThrows(IllegalArgumentException::class.java) { test { orders.convertAcceptedQuotationToOrder(accepted.id, advanceMinor = 1_001) } }
        assertEquals("OPEN", orders.convertAcceptedQuotationToOrder(accepted.id, advanceMinor = 0).status)
    }
}
