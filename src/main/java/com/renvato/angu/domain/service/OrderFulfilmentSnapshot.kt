package com.renvato.angu.domain.service

import com.renvato.angu.domain.model.OrderFulfilmentStatus

/**
 * Snapshot of an order together with its fulfilment status.
 */
data class OrderFulfilmentSnapshot(
    val orderId: Long,
    val fulfilmentStatus: OrderFulfilmentStatus,
    val orderNumber: String?,
    val orderStatus: String?,
)
