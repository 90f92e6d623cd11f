package com.renvato.angu.domain.calc

import java.math.BigDecimal

/** The result of [SizeCalculator.calculate]: the measured size, line quantity, money and the steps shown. */
data class SizeBreakdown(
    val input: SizeInput,
    val measurement: BigDecimal,
    val quantity: BigDecimal,
    val rateMinor: Long,
    val subtotalMinor: Long,
    val discountMinor: Long,
    val totalMinor: Long,
    val steps: List<String>,
) {
    /** Full-precision plain quantity, as re-priced by LinePricing. */
    val quantityText: String get() = quantity.stripTrailingZeros().toPlainString()
}
