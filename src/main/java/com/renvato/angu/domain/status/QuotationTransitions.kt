/*
 * Checks QuotationStatus changes against a fixed table, with canTransition deciding,
 * requireTransition throwing IllegalStateException on a refusal, and parse reading a stored name
 * back into the enum.
 */
package com.renvato.angu.domain.status

import com.renvato.angu.domain.model.QuotationStatus

/** Legal [QuotationStatus] transitions. */
object QuotationTransitions {
    /**
     * Only an ACCEPTED quotation can become CONVERTED, and REJECTED, CONVERTED and EXPIRED have no
     * exits.
     */
    private val allowed: Map<QuotationStatus, Set<QuotationStatus>> = mapOf(
        QuotationStatus.DRAFT to setOf(
            QuotationStatus.SENT,
            QuotationStatus.REJECTED,
            QuotationStatus.EXPIRED,
        ),
        QuotationStatus.SENT to setOf(
            QuotationStatus.ACCEPTED,
            QuotationStatus.REJECTED,
            QuotationStatus.EXPIRED,
        ),
        QuotationStatus.ACCEPTED to setOf(
            QuotationStatus.CONVERTED,
            QuotationStatus.EXPIRED,
        ),
        QuotationStatus.REJECTED to emptySet(),
        QuotationStatus.CONVERTED to emptySet(),
        QuotationStatus.EXPIRED to emptySet(),
    )

    /**
     * For example, DRAFT -> ACCEPTED is false because the table lets DRAFT reach ACCEPTED only by
     * way of SENT.
     */
    fun canTransition(from: QuotationStatus, to: QuotationStatus): Boolean =
        from == to || (allowed[from]?.contains(to) == true)

    fun requireTransition(from: QuotationStatus, to: QuotationStatus) {
        check(canTransition(from, to)) { "Illegal quotation transition $from -> $to" }
    }

    fun parse(raw: String): QuotationStatus = QuotationStatus.valueOf(raw)
}
