/*
 * Room table tying a productId to its on-hand and reserved quantities, both stored as strings
 * rather than numbers.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * reservedQuantity defaults to the string 0, and unit, reorder level and preferred supplier may be
 * absent.
 */
@Entity(tableName = "stock_items")
data class StockItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val productId: Long,
    val quantityOnHand: String,
    val reservedQuantity: String = "0",
    val unitId: Long? = null,
    val reorderLevel: String? = null,
    val preferredSupplierId: Long? = null,
    val updatedAtEpochMs: Long,
)
