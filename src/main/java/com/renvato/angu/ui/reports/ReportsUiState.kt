/*
 * Immutable reports screen state: chosen month, its optional report, sales trend points and an
 * error.
 */
package com.renvato.angu.ui.reports

import com.renvato.angu.domain.service.MonthReport
import com.renvato.angu.domain.service.SalesTrendPoint
import java.time.YearMonth
import java.time.ZoneId

/**
 * Default month is the current Asia/Dubai month.
 */
data class ReportsUiState(
    val yearMonth: YearMonth = YearMonth.now(ZoneId.of("Asia/Dubai")),
    val report: MonthReport? = null,
    val trend: List<SalesTrendPoint> = emptyList(),
    val error: String? = null,
)
