/*
 * Room row for one order line, linked by orderId; rate, discount and line total are Long minor
 * units.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "order_items")
data class OrderItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: Long,
    val productId: Long? = null,
    val description: String,
    val quantity: String,
    val unitId: Long? = null,
    val rateMinor: Long,
    val discountMinor: Long = 0,
    val lineTotalMinor: Long,
    val sortOrder: Int = 0,
)
