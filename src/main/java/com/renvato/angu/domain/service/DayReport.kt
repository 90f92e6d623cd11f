package com.renvato.angu.domain.service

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
)
