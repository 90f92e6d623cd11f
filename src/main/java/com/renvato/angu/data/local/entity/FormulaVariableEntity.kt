/*
 * Room row for one named input of a formula, linked to its parent formula row through formulaId.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a formula cascades to its variables, and the unique formulaId-name index rejects two
 * variables sharing a name within one formula.
 */
@Entity(
    tableName = "formula_variables",
    foreignKeys = [
        ForeignKey(entity = FormulaEntity::class, parentColumns = ["id"], childColumns = ["formulaId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("formulaId"), Index(value = ["formulaId", "name"], unique = true)],
)
data class FormulaVariableEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val formulaId: Long,
    val name: String,
    val label: String,
    val unit: String? = null,
    val defaultValue: String? = null,
    val required: Boolean = true,
    val sortOrder: Int = 0,
)
