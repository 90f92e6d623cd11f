package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A delivery of an order's lines on one date (yyyy-MM-dd). Matches the deliveries DDL in
 * AnguDatabase.MIGRATION_2_3.
 */
@Entity(
    tableName = "deliveries",
    foreignKeys = [
        ForeignKey(entity = OrderEntity::class, parentColumns = ["id"], childColumns = ["orderId"], onDelete = ForeignKey.RESTRICT),
    ],
    indices = [
        Index(value = ["number"], unique = true),
        Index("orderId"),
        Index("status"),
        Index("scheduledDate"),
        Index("createdAtEpochMs"),
    ],
)
data class DeliveryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: String,
    val orderId: Long,
    val scheduledDate: String,
    val timeWindow: String? = null,
    val addressText: String,
    val contactNote: String? = null,
    val assignedStaff: String? = null,
    val status: String,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
