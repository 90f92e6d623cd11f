/*
 * Drives the sales services: quotations through their status steps into orders, quick quotes and
 * quick orders, and payments against an order's due. Each test works in minor units on its own
 * data. Refused calls are wrapped in test { } because assertThrows takes a plain lambda and the
 * services suspend.
 */
package com.renvato.angu.services

import com.renvato.angu.domain.model.QuotationStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SalesServicesTest : ServiceTest() {
    @Test
    fun acceptedQuotationBecomesAnOrder() = test {
        val q = c.quotationService.createDraft(customer(), "AED")
        // Lines of 2 × 1000 and 1.5 × 2000 make a subtotal of 5000; the 500 header discount leaves
        // 4500.
        val detail = c.quotationService.setDraftItems(q.id, listOf(line("2"), line("1.5", 2_000)), headerDiscountMinor = 500)
        assertEquals(listOf(5_000L, 4_500L), listOf(detail.quotation.subtotalMinor, detail.quotation.totalMinor))
        c.quotationService.transitionStatus(q.id, QuotationStatus.SENT)
        c.quotationService.transitionStatus(q.id, QuotationStatus.ACCEPTED)
        // Conversion needs the quotation to be ACCEPTED. The 1000 advance leaves 3500 due, and the
        // order takes the first order number.
        val order = c.orderService.convertAcceptedQuotation(q.id, advanceMinor = 1_000, expectedDeliveryDate = "2026-03-01")
        assertEquals(listOf("ORD-00001", 4_500L, 3_500L), listOf(order.number, order.totalMinor, order.dueMinor))
        assertEquals("CONVERTED", c.quotationRepository.getById(q.id)!!.status)
    }

    @Test
    fun quotationRulesRefuseEditsAndShortcuts() = test {
        val q = c.quotationService.createDraft(customer())
        // A draft cannot jump straight to CONVERTED.
        assertThrows(IllegalStateException::class.java) { test { c.quotationService.transitionStatus(q.id, QuotationStatus.CONVERTED) } }
        // A line without a quantity is refused while the quotation is still a draft.
        assertThrows(IllegalStateException::class.java) { test { c.quotationService.setDraftItems(q.id, listOf(line("1").copy(quantity = null))) } }
        c.quotationService.transitionStatus(q.id, QuotationStatus.SENT)
        // Once SENT, the items can no longer be edited, and a quotation that is not accepted
        // cannot be converted.
        assertThrows(IllegalStateException::class.java) { test { c.quotationService.setDraftItems(q.id, listOf(line("1"))) } }
        assertThrows(IllegalStateException::class.java) { test { c.orderService.convertAcceptedQuotation(q.id) } }
    }

    @Test
    fun quickQuoteAndQuickOrder() = test {
        val customerId = customer()
        // 3 × 1000 less a discount of 100 gives 2900; a quick quote stays in DRAFT.
        val quote = c.quickDocumentService.createQuote(customerId, listOf(line("3")), "AED", discountMinor = 100)
        assertEquals(listOf("DRAFT", 2_900L), listOf(quote.quotation.status, quote.quotation.totalMinor))
        // An advance equal to the 2000 total marks the order PAID with nothing due. Its source
        // quotation is converted along the way.
        val order = c.quickDocumentService.createOrder(customerId, listOf(line("2")), "AED", advanceMinor = 2_000)
        assertEquals(listOf("PAID", 0L), listOf(order.status, order.dueMinor))
        assertEquals("CONVERTED", c.quotationRepository.getById(order.sourceQuotationId!!)!!.status)
        assertThrows(IllegalArgumentException::class.java) { test { c.quickDocumentService.createQuote(customerId, emptyList(), "AED") } }
        // The quick quote and the order's source quotation make two; the refused empty quote adds
        // none.
        assertEquals(2, c.quotationService.listQuotations().size)
    }

    @Test
    fun paymentLowersTheDueAndItsRulesHold() = test {
        val customerId = customer()
        val order = order("5", customerId = customerId)
        // A preview reports the due that would remain (5000 − 2000) but stores nothing, so the
        // customer still owes 5000.
        val preview = c.paymentService.previewAddPayment(order.id, 2_000, "CASH")
        assertEquals(3_000L, preview["resultingDueMinor"])
        assertEquals(5_000L, c.paymentService.customerOutstandingMinor(customerId))
        c.paymentService.addPayment(order.id, 2_000, "CARD", reference = "R1")
        assertEquals(3_000L, c.paymentService.customerOutstandingMinor(customerId))
        assertEquals(listOf("CARD"), c.paymentService.listPayments(order.id).map { it.method })
        assertThrows(IllegalArgumentException::class.java) { test { c.paymentService.addPayment(order.id, 100, "BITCOIN") } }
        // 3001 is more than the 3000 left due. Neither this nor the unknown method stores a
        // payment, so only the card payment remains.
        assertThrows(IllegalArgumentException::class.java) { test { c.paymentService.previewAddPayment(order.id, 3_001, "CASH") } }
        assertEquals(1, c.paymentService.listPayments(order.id).size)
    }
}
