package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The quantity (as text) of one order line carried by a delivery.
 */
@Entity(
    tableName = "delivery_items",
    foreignKeys = [
        ForeignKey(entity = DeliveryEntity::class, parentColumns = ["id"], childColumns = ["deliveryId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = OrderItemEntity::class, parentColumns = ["id"], childColumns = ["orderItemId"], onDelete = ForeignKey.RESTRICT),
    ],
    indices = [Index("deliveryId"), Index("orderItemId")],
)
data class DeliveryItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deliveryId: Long,
    val orderItemId: Long,
    val quantityDelivered: String,
)
