package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a quotation also deletes its items through the cascade. The quotationId index keeps
 * lookups by quotation and cascade deletes from scanning the whole table.
 */
@Entity(
    tableName = "quotation_items",
    indices = [Index(value = ["quotationId"])],
    foreignKeys = [
        ForeignKey(
            entity = QuotationEntity::class,
            parentColumns = ["id"],
            childColumns = ["quotationId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * productId may be null, so a line can stand on its description alone.
 */
data class QuotationItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val quotationId: Long,
    val productId: Long? = null,
    val description: String,
    // Quantity kept as text so it can hold decimal values.
    val quantity: String,
    // Optional reference to a unit of measure.
    val unitId: Long? = null,
    // Optional: set when this line was created from a formula.
    val formulaId: Long? = null,
    // Optional JSON of the formula variable values used at the time of entry.
    val formulaVariablesJson: String? = null,
    val rateMinor: Long,
    val discountMinor: Long = 0,
    val lineTotalMinor: Long,
    val sortOrder: Int = 0,
)
