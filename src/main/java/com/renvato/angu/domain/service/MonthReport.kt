/*
 * Holds one month's sales, collected and due totals in minor units, plus order count; expenses are
 * optional.
 */
package com.renvato.angu.domain.service

import java.time.YearMonth

data class MonthReport(
    val yearMonth: YearMonth,
    val salesMinor: Long,
    val collectedMinor: Long,
    val dueMinor: Long,
    val orderCount: Int,
    val expensesMinor: Long? = null,
)
