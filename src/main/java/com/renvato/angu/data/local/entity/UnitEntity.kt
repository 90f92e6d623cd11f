package com.renvato.angu.data.local.entity

/**
 * Unit of measure.
 */
data class UnitEntity(
    val id: Long = 0,
    val code: String,
    val name: String,
    val symbol: String? = null
)
