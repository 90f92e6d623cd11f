/*
 * Stores one product per row in Room's products table, with purchaseRateMinor and rateMinor as
 * Long minor units and caller-supplied epoch-millisecond timestamps.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing category speeds lookups that filter products by it.
 */
@Entity(tableName = "products", indices = [Index("category")])
data class ProductEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sku: String,
    val name: String,
    val category: String? = null,
    val unitLabel: String? = null,
    val description: String? = null,
    val notes: String? = null,
    val purchaseRateMinor: Long = 0,
    val rateMinor: Long = 0,
    val defaultUnitId: Long? = null,
    val defaultFormulaId: Long? = null,
    val isActive: Boolean = true,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
