package com.renvato.angu.data.local.entity

/**
 * Equality compares every field, so copies differing only in timestamps are unequal.
 */
data class FormulaEntity(
    val id: Long = 0,
    val code: String,
    val name: String,
    val expression: String,
    val description: String? = null,
    val createdAtEpochMs: Long = 0,
    val updatedAtEpochMs: Long = 0,
)
