package com.renvato.angu.domain.service

import java.math.BigDecimal

/**
 * A single draft line.
 *
 * [productId] is optional; [description] carries the display name either way.
 */
data class QuotationLineDraft(
    val productId: Long? = null,
    val description: String,
    val quantity: String? = null,
    val unitId: Long? = null,
    val formulaId: Long? = null,
    val formulaExpression: String? = null,
    val formulaVariables: Map<String, BigDecimal> = emptyMap(),
    val rateMinor: Long,
    val discountMinor: Long = 0L,
)
