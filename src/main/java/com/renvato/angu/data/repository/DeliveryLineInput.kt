package com.renvato.angu.data.repository

/** Input line for a delivery: quantity delivered against an order item. */
data class DeliveryLineInput(
    val orderItemId: Long,
    val quantityDelivered: String,
)
