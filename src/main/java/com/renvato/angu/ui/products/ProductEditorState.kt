/*
 * Immutable form state for creating or editing a product, keeping both rates as decimal text
 * alongside an optional formula selection and status messages.
 */
package com.renvato.angu.ui.products

/**
 * Defaults describe an active product with zero rates and no selected formula; since every field
 * is a val, updates go through copy().
 */
data class ProductEditorState(
    val editingId: Long? = null,
    val name: String = "",
    val category: String = "Curtains",
    val unitLabel: String = "Metre",
    val purchaseRateMajorText: String = "0.00",
    val rateMajorText: String = "0.00",
    val notes: String = "",
    val isActive: Boolean = true,
    val selectedFormulaId: Long? = null,
    val selectedFormulaLabel: String? = null,
    val message: String? = null,
    val error: String? = null
)
