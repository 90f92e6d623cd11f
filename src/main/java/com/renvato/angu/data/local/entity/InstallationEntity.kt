/*
 * Room row for a scheduled installation job, tied to an order and optionally to a delivery,
 * holding schedule, staff, status and sign-off.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * RESTRICT blocks deleting an order while installations reference it, whereas deleting a delivery
 * only sets deliveryId to null, hence that column is nullable.
 */
@Entity(
    tableName = "installations",
    foreignKeys = [
        ForeignKey(entity = OrderEntity::class, parentColumns = ["id"], childColumns = ["orderId"], onDelete = ForeignKey.RESTRICT),
        ForeignKey(entity = DeliveryEntity::class, parentColumns = ["id"], childColumns = ["deliveryId"], onDelete = ForeignKey.SET_NULL),
    ],
    indices = [
        Index(value = ["number"], unique = true),
        Index("orderId"),
        Index("deliveryId"),
        Index("status"),
        Index("scheduledDate"),
    ],
)
/**
 * Callers must supply both timestamps, since unlike the formula row they have no defaults; number
 * must be unique across installations.
 */
data class InstallationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: String,
    val orderId: Long,
    val deliveryId: Long? = null,
    val scheduledDate: String,
    val timeWindow: String? = null,
    val assignedStaff: String? = null,
    val status: String,
    val completionNote: String? = null,
    val customerSignOff: Boolean = false,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
