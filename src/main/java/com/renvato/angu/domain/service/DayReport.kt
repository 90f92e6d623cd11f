package com.renvato.angu.domain.service

import java.time.LocalDate

/**
 * Sales are keyed by currency because different currencies cannot be summed together.
 */
data class DayReport(
    val date: LocalDate,
    val orderCount: Int,
    val salesByCurrency: Map<String, Long>,
    val collectedMinor: Long,
    val paymentCount: Int
)
