package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Order header. Amounts are Long minor units of [currencyCode], which defaults to "AED". [status],
 * [fulfilmentStatus] and [productionStatus] are independent plain strings, so any combination can
 * be stored.
 */
@Entity(tableName = "orders")
data class OrderEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val number: String,
    val customerId: Long,
    val sourceQuotationId: Long? = null,
    val status: String,
    val currencyCode: String = "AED",
    val subtotalMinor: Long = 0,
    val discountMinor: Long = 0,
    val taxMinor: Long = 0,
    val totalMinor: Long = 0,
    val paidMinor: Long = 0,
    val dueMinor: Long = 0,
    val notes: String? = null,
    // Delivery status, separate from [status]. Defaults to NOT_DELIVERED.
    val fulfilmentStatus: String = "NOT_DELIVERED",
    // Production step, separate from [status] and [fulfilmentStatus].
    // Defaults to PRODUCTION.
    val productionStatus: String = "PRODUCTION",
    // Optional operational fields.
    val expectedDeliveryDate: String? = null,
    val assignedStaff: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
