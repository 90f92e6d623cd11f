package com.renvato.angu.data.local.entity

/**
 * Each movement stores its change and the resulting quantity, both as text strings.
 */
data class StockMovementEntity(
    val id: Long = 0,
    val stockItemId: Long,
    val type: String,
    val quantityDelta: String,
    val quantityAfter: String,
    val reason: String? = null,
    val reference: String? = null,
    val createdAtEpochMs: Long,
)
