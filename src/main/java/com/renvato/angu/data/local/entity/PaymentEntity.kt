package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * amountMinor is in minor currency units; orderId links the payment to its order.
 */
@Entity(tableName = "payments")
data class PaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: Long,
    val amountMinor: Long,
    val method: String,
    val reference: String? = null,
    val notes: String? = null,
    /** When the payment was made. */
    val paidAtEpochMs: Long,
    /** When the entry was created. */
    val createdAtEpochMs: Long,
)
