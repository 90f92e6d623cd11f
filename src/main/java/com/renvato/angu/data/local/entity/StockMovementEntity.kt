/*
 * Room table logging changes to a stock item, recording a type, the delta and the resulting
 * quantity as strings.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * stockItemId has no declared foreign key, so deleting a stock item leaves its movement rows in
 * place.
 */
@Entity(tableName = "stock_movements")
data class StockMovementEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stockItemId: Long,
    val type: String,
    val quantityDelta: String,
    val quantityAfter: String,
    val reason: String? = null,
    val reference: String? = null,
    val createdAtEpochMs: Long,
)
