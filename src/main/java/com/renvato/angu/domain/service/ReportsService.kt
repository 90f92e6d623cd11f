package com.renvato.angu.domain.service

import com.renvato.angu.data.local.dao.PaymentDao
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.PaymentEntity
import com.renvato.angu.data.repository.OrderRepository
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first

/**
 * Reports aggregations.
 *
 * Orders and payments are loaded and summed in memory; cancelled orders
 * are left out of every report.
 *
 * All dates are interpreted in the configured zone (Asia/Dubai by default)
 * — we convert epoch-millis to LocalDate using that zone, not the
 * device's current TZ (so a phone in London won't shift the day).
 */
class ReportsService(
    private val orderRepository: OrderRepository,
    private val paymentDao: PaymentDao,
    private val zoneId: ZoneId = ZoneId.of("Asia/Dubai"),
) {

    /** One month's totals. */
    suspend fun monthReport(yearMonth: YearMonth): MonthReport {
        // The first emission of the flow serves as a one-time snapshot, so the report does not
        // keep collecting updates.
        val orders = orderRepository.observeAll().first()
            .filter { it.status != "CANCELLED" }
        // With the default zone, an order at 22:00 UTC on the last day of a month already counts
        // toward the next month.
        val ordersInMonth = orders.filter { yearMonthOf(it.createdAtEpochMs) == yearMonth }

        // Negative totals are clamped to zero, so they add nothing rather than lowering the
        // month's sales.
        val salesMinor = ordersInMonth.sumOf { it.totalMinor.coerceAtLeast(0) }
        val orderCount = ordersInMonth.size

        // Payment rows are the source of "collected" — counted by paidAt
        // (when the money actually moved), not by order creation.
        val paymentsInMonth = paymentDao.listAll()
            .asSequence()
            .filter { yearMonthOf(it.paidAtEpochMs) == yearMonth }
            .toList()
        val collectedMinor = paymentsInMonth.sumOf { it.amountMinor.coerceAtLeast(0) }

        // Outstanding is a snapshot across all non-cancelled orders,
        // not a delta for the month.
        val outstandingMinor = orders.sumOf { it.dueMinor.coerceAtLeast(0) }

        return MonthReport(
            yearMonth = yearMonth,
            salesMinor = salesMinor,
            collectedMinor = collectedMinor,
            dueMinor = outstandingMinor,
            orderCount = orderCount,
        )
    }

    /** Last N months of SALES (not collections), oldest first. */
    suspend fun salesTrend(ending: YearMonth, months: Int = 6): List<SalesTrendPoint> {
        // Zero or negative months throws IllegalArgumentException instead of returning an empty
        // list.
        require(months > 0)
        val orders = orderRepository.observeAll().first()
            .filter { it.status != "CANCELLED" }
        // Without an explicit locale, the short month name follows the device's default locale.
        val fmt = DateTimeFormatter.ofPattern("MMM")
        // Ending in March with months = 6 starts at the previous October, so the range can cross a
        // year boundary.
        val start = ending.minusMonths((months - 1).toLong())
        return (0 until months).map { i ->
            val ym = start.plusMonths(i.toLong())
            val sales = orders
                .filter { yearMonthOf(it.createdAtEpochMs) == ym }
                .sumOf { it.totalMinor.coerceAtLeast(0) }
            SalesTrendPoint(yearMonth = ym, label = ym.format(fmt), salesMinor = sales)
        }
    }

    suspend fun dayReport(date: LocalDate): DayReport {
        val allOrders = orderRepository.observeAll().first()
        val orders = allOrders.filter { it.status != "CANCELLED" }
        val ordersToday = orders.filter { dateOf(it.createdAtEpochMs) == date }
        val paymentsToday = paymentDao.listAll().filter { dateOf(it.paidAtEpochMs) == date }

        // Sales are grouped by currency because totals in different currencies cannot be added
        // together.
        val byCurrency = ordersToday.groupBy { it.currencyCode }
            .mapValues { entry -> entry.value.sumOf { it.totalMinor.coerceAtLeast(0) } }
        // Collections are grouped the same way, each payment in its order's currency (AED, the
        // order default, when the order is not found).
        val currencyOf = allOrders.associate { it.id to it.currencyCode }
        val collectedByCurrency = paymentsToday.groupBy { currencyOf[it.orderId] ?: "AED" }
            .mapValues { entry -> entry.value.sumOf { it.amountMinor.coerceAtLeast(0) } }

        return DayReport(
            date = date,
            orderCount = ordersToday.size,
            salesByCurrency = byCurrency,
            collectedByCurrency = collectedByCurrency,
            paymentCount = paymentsToday.size,
        )
    }

    private fun dateOf(epochMs: Long): LocalDate =
        Instant.ofEpochMilli(epochMs).atZone(zoneId).toLocalDate()

    private fun yearMonthOf(epochMs: Long): YearMonth =
        YearMonth.from(Instant.ofEpochMilli(epochMs).atZone(zoneId))
}
