package com.renvato.angu.data.local.entity

/**
 * Money fields are Long minor units, while quantity is kept as a String.
 */
data class OrderItemEntity(
    val id: Long = 0,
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
