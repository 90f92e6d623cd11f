/*
 * Immutable snapshot of the quotation editor form, holding amounts, quantity and tax as raw text
 * beside the chosen customer, measurement lines and feedback.
 */
package com.renvato.angu.ui.quotations

import com.renvato.angu.domain.model.MoneyFormat

/**
 * Tax percent defaults to "5" only when MoneyFormat.baseCurrency is "AED", otherwise "0".
 */
data class QuotationEditorState(
    val selectedCustomerId: Long? = null,
    val selectedCustomerLabel: String? = null,
    val measurementChoices: List<MeasLineChoice> = emptyList(),
    val discountMajorText: String = "0.00",
    val taxPercentText: String = if (MoneyFormat.baseCurrency == "AED") "5" else "0",
    val currencyCode: String = MoneyFormat.baseCurrency,
    val description: String = "",
    val quantity: String = "1",
    val rateMajorText: String = "0.00",
    val taxMajorText: String = "0.00",
    val message: String? = null,
    val error: String? = null,
    val lastQuotationId: Long? = null,
)
