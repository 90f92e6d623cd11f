package com.renvato.angu.domain.model

/**
 * Customer sales order lifecycle.
 *
 * OPEN / PARTIALLY_PAID / PAID / FULFILLED / CANCELLED.
 */
enum class OrderStatus {
    /**
     * Declaration order fixes each constant's ordinal and its compareTo results.
     */
    OPEN,
    PARTIALLY_PAID,
    PAID,
    FULFILLED,
    CANCELLED,
}
