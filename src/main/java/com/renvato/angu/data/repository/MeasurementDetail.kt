/*
 * Pairs a MeasurementEntity with a list of MeasurementLineEntity rows, so both are carried as one
 * value.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.entity.MeasurementEntity
import com.renvato.angu.data.local.entity.MeasurementLineEntity

data class MeasurementDetail(
    val measurement: MeasurementEntity,
    val lines: List<MeasurementLineEntity>
)
