/*
 * Pairs a measurement line with its measurement id; selection defaults to true.
 */
package com.renvato.angu.ui.quotations

import com.renvato.angu.data.local.entity.MeasurementLineEntity

data class MeasLineChoice(
    val measurementId: Long,
    val line: MeasurementLineEntity,
    val selected: Boolean = true,
)
