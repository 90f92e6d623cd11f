/*
 * Builds quotations and turns them into orders by calling QuotationService and OrderService.
 * createOrder creates a quote with its lines through createQuote, then passes the new quote's id
 * to convertQuote. convertQuote moves the quote forward through its statuses, then hands it to
 * OrderService to become an order. The class keeps no state between calls.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.domain.model.QuotationStatus

/**
 * Collapses Quote→Order into a single action.
 */
class QuickDocumentService(
    private val quotationService: QuotationService,
    private val orderService: OrderService,
) {

    suspend fun createQuote(
        customerId: Long,
        lines: List<QuotationLineDraft>,
        currencyCode: String,
        discountMinor: Long = 0L,
        notes: String? = null,
    ): QuotationDetail {
        // This check runs before the draft is created, so an empty line list throws
        // IllegalArgumentException and no quotation is made.
        require(lines.isNotEmpty()) { "At least one line required" }
        // The draft holds only header data; the lines and quote-level discount are attached by the
        // second call, whose result is returned.
        val draft = quotationService.createDraft(customerId, currencyCode, notes)
        return quotationService.setDraftItems(draft.id, lines, discountMinor)
    }

    /**
     * Full Quote→Order path. Keeps the intermediate SENT + ACCEPTED milestones on the quote.
     */
    suspend fun createOrder(
        customerId: Long,
        lines: List<QuotationLineDraft>,
        currencyCode: String,
        discountMinor: Long = 0L,
        advanceMinor: Long = 0L,
        paymentMethod: String = "CASH",
        expectedDeliveryDate: String? = null,
        notes: String? = null,
    ): OrderEntity {
        val q = createQuote(customerId, lines, currencyCode, discountMinor, notes)
        // Only the new quote's id is passed on, so convertQuote reads the quote again before
        // changing its status.
        return convertQuote(
            quotationId = q.quotation.id,
            advanceMinor = advanceMinor,
            paymentMethod = paymentMethod,
            expectedDeliveryDate = expectedDeliveryDate,
        )
    }

    /**
     * Converts an existing quote into an order. A DRAFT quote is moved through
     * SENT → ACCEPTED on the way; a SENT quote is moved to ACCEPTED.
     */
    suspend fun convertQuote(
        quotationId: Long,
        advanceMinor: Long = 0L,
        paymentMethod: String = "CASH",
        expectedDeliveryDate: String? = null,
    ): OrderEntity {
        // A missing quotation throws IllegalStateException naming the id.
        val q = quotationService.getQuotation(quotationId)?.quotation
            ?: error("Quotation $quotationId not found")
        // valueOf throws if the stored text matches no QuotationStatus. The local is reassigned
        // below so that a DRAFT quote also enters the SENT branch.
        var status = QuotationStatus.valueOf(q.status)
        if (status == QuotationStatus.DRAFT) {
            quotationService.transitionStatus(quotationId, QuotationStatus.SENT)
            status = QuotationStatus.SENT
        }
        if (status == QuotationStatus.SENT) {
            quotationService.transitionStatus(quotationId, QuotationStatus.ACCEPTED)
        }
        // Any other status, such as ACCEPTED, skips both transitions and goes straight to
        // conversion.
        return orderService.convertAcceptedQuotation(
            quotationId = quotationId,
            advanceMinor = advanceMinor,
            expectedDeliveryDate = expectedDeliveryDate,
            paymentMethod = paymentMethod,
        )
    }
}
