/*
 * Carries a computed quantity and an optional error message, both nullable.
 */
package com.renvato.angu.domain.service

import java.math.BigDecimal

data class MeasurementCalcResult(
    val quantity: BigDecimal?,
    val error: String?,
)
