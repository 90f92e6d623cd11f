package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A single dimension line on a [MeasurementEntity], e.g. "Chest, 42".
 *
 * A line is either:
 *
 *  1. A manual dimension (Chest, Waist, ...): [productId] is null and only the
 *     free-text [name] / [quantity] / [unitId] / [notes] are filled in.
 *
 *  2. A product-linked row: [productId] is set and the row also carries
 *     [formulaId], [inputVariablesJson], [locationLabel] and [rateMinor].
 */
@Entity(
    tableName = "measurement_lines",
    foreignKeys = [
        ForeignKey(entity = MeasurementEntity::class, parentColumns = ["id"], childColumns = ["measurementId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = UnitEntity::class, parentColumns = ["id"], childColumns = ["unitId"], onDelete = ForeignKey.SET_NULL),
        ForeignKey(entity = ProductEntity::class, parentColumns = ["id"], childColumns = ["productId"], onDelete = ForeignKey.SET_NULL),
        ForeignKey(entity = FormulaEntity::class, parentColumns = ["id"], childColumns = ["formulaId"], onDelete = ForeignKey.SET_NULL),
    ],
    indices = [Index("measurementId"), Index("unitId"), Index("productId"), Index("formulaId")],
)
data class MeasurementLineEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val measurementId: Long,
    val name: String,
    /** Numeric value stored as text. */
    val quantity: String,
    val unitId: Long? = null,
    val notes: String? = null,
    /** Non-null when this row was captured against a product. */
    val productId: Long? = null,
    /** Formula used to derive [quantity]. */
    val formulaId: Long? = null,
    /** Row label, e.g. "North" / "West" for a per-location row. */
    val locationLabel: String? = null,
    /** Formula input variable values as JSON. */
    val inputVariablesJson: String? = null,
    /** Unit rate in minor currency units. */
    val rateMinor: Long = 0,
)
