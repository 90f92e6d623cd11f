/*
 * Immutable record grouping a location, product, optional formula id, quantity text, named input
 * values and Long rate and price; instances compare by field values.
 */
package com.renvato.angu.ui.measurements

data class PendingMeasurementItem(
    val locationLabel: String,
    val productId: Long,
    val productLabel: String,
    val formulaId: Long?,
    val quantity: String,
    val rateMinor: Long,
    val unitLabel: String,
    val inputValues: Map<String, String>,
    val estimatedPriceMinor: Long
)
