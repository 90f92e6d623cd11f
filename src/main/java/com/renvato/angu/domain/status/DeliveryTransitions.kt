/*
 * Checks DeliveryStatus changes against a fixed table of allowed next states: canTransition
 * answers, requireTransition throws on a refusal, and parse reads a stored name back into the
 * enum.
 */
package com.renvato.angu.domain.status

import com.renvato.angu.domain.model.DeliveryStatus

/** Legal [DeliveryStatus] transitions. */
object DeliveryTransitions {
    /**
     * DELIVERED and CANCELLED map to empty sets, so from them only staying in the same status is
     * legal.
     */
    private val allowed: Map<DeliveryStatus, Set<DeliveryStatus>> = mapOf(
        DeliveryStatus.SCHEDULED to setOf(
            DeliveryStatus.OUT_FOR_DELIVERY, DeliveryStatus.RESCHEDULED,
            DeliveryStatus.CANCELLED, DeliveryStatus.FAILED,
        ),
        DeliveryStatus.OUT_FOR_DELIVERY to setOf(
            DeliveryStatus.DELIVERED, DeliveryStatus.FAILED,
            DeliveryStatus.RESCHEDULED, DeliveryStatus.CANCELLED,
        ),
        DeliveryStatus.FAILED to setOf(DeliveryStatus.RESCHEDULED, DeliveryStatus.CANCELLED),
        DeliveryStatus.RESCHEDULED to setOf(
            DeliveryStatus.SCHEDULED, DeliveryStatus.OUT_FOR_DELIVERY, DeliveryStatus.CANCELLED,
        ),
        DeliveryStatus.DELIVERED to emptySet(),
        DeliveryStatus.CANCELLED to emptySet(),
    )

    /**
     * A same-status move always passes; for example, FAILED -> DELIVERED is false because FAILED
     * allows only RESCHEDULED or CANCELLED.
     */
    fun canTransition(from: DeliveryStatus, to: DeliveryStatus): Boolean =
        from == to || (allowed[from]?.contains(to) == true)

    fun requireTransition(from: DeliveryStatus, to: DeliveryStatus) {
        check(canTransition(from, to)) { "Illegal delivery transition $from -> $to" }
    }

    /**
     * valueOf throws IllegalArgumentException for any name that does not match a constant exactly.
     */
    fun parse(raw: String): DeliveryStatus = DeliveryStatus.valueOf(raw)
}
