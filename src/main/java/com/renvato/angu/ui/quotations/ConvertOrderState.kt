/*
 * Immutable screen state for converting a quotation into an order, with the total and due amounts
 * held as minor-unit longs.
 */
package com.renvato.angu.ui.quotations

import com.renvato.angu.domain.model.MoneyFormat

/**
 * The advance is kept as major-unit text beside minor-unit totals; createdOrderId stays null until
 * set.
 */
data class ConvertOrderState(
    val quotationId: Long? = null,
    val quotationNumber: String? = null,
    val status: String? = null,
    val totalMinor: Long = 0,
    val advanceMajorText: String = "0.00",
    val dueMinor: Long = 0,
    val expectedDeliveryDate: String = "",
    val assignedStaff: String = "",
    val currencyCode: String = MoneyFormat.baseCurrency,
    val message: String? = null,
    val error: String? = null,
    val createdOrderId: Long? = null,
)
