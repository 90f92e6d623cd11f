package com.renvato.angu.data.local.entity

/**
 * Omitting required makes a variable mandatory; unset sortOrder values all tie at zero.
 */
data class FormulaVariableEntity(
    val id: Long = 0,
    val formulaId: Long,
    val name: String,
    val label: String,
    val unit: String? = null,
    val defaultValue: String? = null,
    val required: Boolean = true,
    val sortOrder: Int = 0,
)
