package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A customer's measurement record (header). A measurement is the set of a
 * customer's measured dimensions, saved as a unit, e.g. a "Season 2026" entry.
 * Its dimensions are the [MeasurementLineEntity] rows that reference it.
 */
@Entity(tableName = "measurements")
data class MeasurementEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val customerId: Long,
    /** Optional measurement/season label, e.g. "Season 2026". */
    val label: String? = null,
    val notes: String? = null,
    val createdAtEpochMs: Long,
)
