/*
 * Immutable state holding a measurement detail, customer name, message, error and quotation id and
 * number, each null until set.
 */
package com.renvato.angu.ui.measurements

import com.renvato.angu.data.repository.MeasurementDetail

data class MeasurementDetailState(
    val detail: MeasurementDetail? = null,
    val customerName: String? = null,
    val message: String? = null,
    val error: String? = null,
    val quotationId: Long? = null,
    val quotationNumber: String? = null,
)
