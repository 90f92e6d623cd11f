package com.renvato.angu.domain.model

/** Supported stock-ledger movement types. */
enum class StockMovementType {
    /**
     * Ordinal and compareTo follow this declaration order, so inserting a constant shifts them.
     */
    PURCHASE,
    ISSUE,
    RETURN,
    WASTE,
    ADJUST,
    RECEIVE,
    COUNT,
}
