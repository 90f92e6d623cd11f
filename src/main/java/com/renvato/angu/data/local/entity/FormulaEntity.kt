/*
 * Room row for a stored formula in the formulas table; an id of 0 lets Room generate the key on
 * insert.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "formulas")
data class FormulaEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val code: String,
    val name: String,
    val expression: String,
    val description: String? = null,
    val createdAtEpochMs: Long = 0,
    val updatedAtEpochMs: Long = 0,
)
