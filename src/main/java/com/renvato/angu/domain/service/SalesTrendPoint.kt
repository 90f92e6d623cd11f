/*
 * One month's entry in the sales trend that ReportsService.salesTrend builds, oldest month first.
 */
package com.renvato.angu.domain.service

import java.time.YearMonth

/**
 * label is the month formatted with pattern "MMM"; salesMinor sums the totals of non-cancelled
 * orders created that month, counting negative totals as zero.
 */
data class SalesTrendPoint(val yearMonth: YearMonth, val label: String, val salesMinor: Long)
