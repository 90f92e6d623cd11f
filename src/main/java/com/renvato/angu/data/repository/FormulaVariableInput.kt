/*
 * Immutable input for one variable: name and label, optional unit and default, required by
 * default, ordered by sortOrder.
 */
package com.renvato.angu.data.repository

data class FormulaVariableInput(
    val name: String,
    val label: String,
    val unit: String? = null,
    val defaultValue: String? = null,
    val required: Boolean = true,
    val sortOrder: Int = 0
)
