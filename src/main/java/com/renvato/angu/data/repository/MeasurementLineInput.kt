/*
 * Input for one line: quantity stays a String, rateMinor defaults to 0, and the other references
 * are optional.
 */
package com.renvato.angu.data.repository

data class MeasurementLineInput(
    val name: String,
    val quantity: String,
    val productId: Long? = null,
    val formulaId: Long? = null,
    val locationLabel: String? = null,
    val inputVariablesJson: String? = null,
    val rateMinor: Long = 0,
    val unitId: Long? = null,
    val notes: String? = null
)
