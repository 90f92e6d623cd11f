package com.renvato.angu.domain.model

/** Fulfilment state of an order and its lines. */
enum class OrderFulfilmentStatus {
    /** No delivery yet. */
    NOT_DELIVERED,
    /** Some lines delivered, not all. */
    PARTIAL,
    /** Every line delivered. */
    FULLY_DELIVERED,
}
