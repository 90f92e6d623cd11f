package com.renvato.angu.domain.service

import com.renvato.angu.domain.model.MoneyFormat
import java.time.LocalDate

/**
 * Sales and collections are keyed by currency because different currencies cannot be summed
 * together.
 */
data class DayReport(
    val date: LocalDate,
    val orderCount: Int,
    val salesByCurrency: Map<String, Long>,
    val collectedByCurrency: Map<String, Long>,
    val paymentCount: Int
) {
    /** The collections, one amount per currency, or zero in the default currency when none. */
    fun collectedText(): String = if (collectedByCurrency.isEmpty()) MoneyFormat.format(0) else
        collectedByCurrency.entries.joinToString(" + ") { (currency, amount) ->
            MoneyFormat.format(amount, currency)
        }
}
