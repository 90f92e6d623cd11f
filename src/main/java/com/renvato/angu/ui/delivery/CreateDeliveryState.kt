/*
 * Immutable form state for creating a delivery, where date, time window, address, note and staff
 * are raw strings that default to empty.
 */
package com.renvato.angu.ui.delivery

import com.renvato.angu.data.local.entity.OrderItemEntity

/**
 * The nullable order fields, error, message and createdId start as null, and qtyByItem keeps
 * quantities as text keyed by Long.
 */
data class CreateDeliveryState(
    val orderId: Long? = null,
    val orderNumber: String? = null,
    val customerName: String? = null,
    val scheduledDate: String = "",
    val timeWindowStart: String = "",
    val timeWindowEnd: String = "",
    val addressText: String = "",
    val contactNote: String = "",
    val assignedStaff: String = "",
    val orderItems: List<OrderItemEntity> = emptyList(),
    val qtyByItem: Map<Long, String> = emptyMap(),
    val error: String? = null,
    val message: String? = null,
    val createdId: Long? = null
)
