/*
 * Holds one formula variable's form fields, keeping default and test values as unparsed strings.
 */
package com.renvato.angu.ui.formulas

data class FormulaVarDraft(
    val name: String = "",
    val label: String = "",
    val unit: String = "",
    val defaultValue: String = "",
    val required: Boolean = true,
    val testValue: String = ""
)
