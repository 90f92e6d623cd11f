/*
 * Checks OrderStatus changes against a fixed table in which payment states only move forward and
 * FULFILLED and CANCELLED end the order.
 */
package com.renvato.angu.domain.status

import com.renvato.angu.domain.model.OrderStatus

/** Legal [OrderStatus] transitions. */
object OrderTransitions {
    /**
     * OPEN may skip straight to PAID or FULFILLED, nothing leads back to OPEN, and PAID cannot
     * return to PARTIALLY_PAID.
     */
    private val allowed: Map<OrderStatus, Set<OrderStatus>> = mapOf(
        OrderStatus.OPEN to setOf(
            OrderStatus.PARTIALLY_PAID, OrderStatus.PAID, OrderStatus.FULFILLED, OrderStatus.CANCELLED,
        ),
        OrderStatus.PARTIALLY_PAID to setOf(
            OrderStatus.PAID, OrderStatus.FULFILLED, OrderStatus.CANCELLED,
        ),
        OrderStatus.PAID to setOf(OrderStatus.FULFILLED, OrderStatus.CANCELLED),
        OrderStatus.FULFILLED to emptySet(),
        OrderStatus.CANCELLED to emptySet(),
    )

    /**
     * A same-status move passes even for final states, so requireTransition(PAID, PAID) succeeds.
     */
    fun canTransition(from: OrderStatus, to: OrderStatus): Boolean =
        from == to || (allowed[from]?.contains(to) == true)

    fun requireTransition(from: OrderStatus, to: OrderStatus) {
        check(canTransition(from, to)) { "Illegal order transition $from -> $to" }
    }

    fun parse(raw: String): OrderStatus = OrderStatus.valueOf(raw)
}
