/*
 * Immutable snapshot of a formula editor form, with its draft variables and separate text slots
 * for test output and general feedback.
 */
package com.renvato.angu.ui.formulas

/**
 * Defaults start the form with one required variable, width, in unit m.
 */
data class FormulaEditorState(
    val editingId: Long? = null,
    val name: String = "",
    val expression: String = "",
    val description: String = "",
    val variables: List<FormulaVarDraft> =
        listOf(FormulaVarDraft(name = "width", label = "Width", unit = "m", required = true)),
    val testResultText: String? = null,
    val testError: String? = null,
    val message: String? = null,
    val error: String? = null
)
