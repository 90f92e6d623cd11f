/*
 * Immutable state for a measurement entry form: selected customer and product, formula variables
 * with their typed input text, live results, pending items and outcome messages.
 */
package com.renvato.angu.ui.measurements

import com.renvato.angu.data.local.entity.FormulaVariableEntity

/**
 * Every field has a default, so MeasurementFormState() is an empty form; money fields are Long
 * minor amounts, with the rate starting at 0.
 */
data class MeasurementFormState(
    val selectedCustomerId: Long? = null,
    val selectedCustomerLabel: String? = null,
    val selectedProductId: Long? = null,
    val selectedProductLabel: String? = null,
    val productRateMinor: Long = 0,
    val productUnitLabel: String = "",

    val formulaId: Long? = null,
    val formulaExpression: String? = null,
    val variables: List<FormulaVariableEntity> = emptyList(),
    val inputValues: Map<String, String> = emptyMap(),

    val locationLabel: String = "",
    val notes: String = "",

    val liveQuantityText: String? = null,
    val liveEstimatedPriceMinor: Long? = null,
    val liveError: String? = null,

    val pendingItems: List<PendingMeasurementItem> = emptyList(),

    val message: String? = null,
    val error: String? = null,
    val lastMeasurementId: Long? = null,
    val lastQuotationId: Long? = null,
    val lastQuotationNumber: String? = null,
)
