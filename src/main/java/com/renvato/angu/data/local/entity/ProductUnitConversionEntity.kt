package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "product_unit_conversions")
data class ProductUnitConversionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)
