/*
 * Checks the dashboard, report and reminder services against orders made through the quick order
 * path. Each order line costs 1000 minor units in AED unless the test says otherwise. Each test
 * makes its own orders, then compares counts and minor-unit sums read back from the services.
 */
package com.renvato.angu.services

import com.renvato.angu.domain.model.OrderStatus
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportsRemindersTest : ServiceTest() {
    private val zone = ZoneId.of("Asia/Dubai")

    @Test
    fun todaysOverviewAndGreeting() = test {
        // The first order is 3 × 1000 with 1000 paid in advance, so 2000 is due; the second
        // order's 1000 is paid in full. That gives two orders and an expected collection of 2000 +
        // 0.
        order("3", advanceMinor = 1_000)
        c.paymentService.addPayment(order("1").id, 1_000, "CASH")
        val o = c.dashboardService.todayOverview()
        assertEquals(listOf<Any>(0, 2, 0, 2_000L), listOf(o.measurementCount, o.orderCount, o.deliveryCount, o.expectedCollectionMinor))
        // Epoch millis for an hour on a fixed day in Dubai. The checks tie 11:00 to morning, 12:00
        // to afternoon and 17:00 to evening. They also show that the name is trimmed and left out
        // when none is given.
        val at = { h: Int -> ZonedDateTime.of(2026, 3, 1, h, 0, 0, 0, zone).toInstant().toEpochMilli() }
        assertEquals(listOf("Good Morning Karim!", "Good Afternoon!", "Good Evening!"),
            listOf(c.dashboardService.greeting(at(11), " Karim "), c.dashboardService.greeting(at(12)), c.dashboardService.greeting(at(17))))
    }

    @Test
    fun overviewCountsOnlyTheGivenDay() = test {
        order("1")
        // An instant one day ahead, so the order made now must not count for that day.
        val o = c.dashboardService.todayOverview(ZonedDateTime.now(zone).plusDays(1).toInstant().toEpochMilli())
        assertEquals(listOf<Any>(0, 0L), listOf(o.orderCount, o.expectedCollectionMinor))
    }

    @Test
    fun dayReportKeepsCollectionsApartPerCurrency() = test {
        order("1", advanceMinor = 400)
        c.quickDocumentService.createOrder(customer(), listOf(line("1")), "USD", advanceMinor = 300)
        // Advances of 400 AED and 300 USD stay under their own currencies and are not added
        // together.
        assertEquals(mapOf("AED" to 400L, "USD" to 300L), c.reportsService.dayReport(LocalDate.now(zone)).collectedByCurrency)
    }

    @Test
    fun monthReportAndSalesTrend() = test {
        val paid = order("2", advanceMinor = 500)
        order("4")
        // The cancelled 9000 order is left out: sales are 2000 + 4000 = 6000, collected is 500,
        // due is 1500 + 4000 = 5500, over two orders.
        c.orderService.updateStatus(order("9").id, OrderStatus.CANCELLED)
        val month = YearMonth.now(zone)
        val r = c.reportsService.monthReport(month)
        assertEquals(listOf<Any>(6_000L, 500L, 5_500L, 2), listOf(r.salesMinor, r.collectedMinor, r.dueMinor, r.orderCount))
        // Three months ending with the current one, oldest first, so only the last month holds the
        // 6000.
        val trend = c.reportsService.salesTrend(month, 3)
        assertEquals(listOf(0L, 0L, 6_000L), trend.map { it.salesMinor })
        assertEquals(month.minusMonths(2), trend.first().yearMonth)
        assertEquals(paid.id, c.reminderService.outstandingDues().first().orderId)
    }

    @Test
    fun reminderDigestListsTodaysWorkAndDues() = test {
        val today = LocalDate.now(zone)
        val order = order("2", customerId = customer("Karim"))
        // A delivery today, an installation tomorrow and a task due today each give one digest
        // entry; the unpaid 2 × 1000 order gives the 2000 due.
        c.deliveryService.scheduleDelivery(order.id, today.toString(), "Road 1", c.deliveryService.remainingLines(order.id))
        c.installationService.scheduleInstallation(order.id, today.plusDays(1).toString(), emptyList())
        c.staffService.createTask("Call Karim", dueDate = today.toString())
        val d = c.reminderService.digest(today)
        assertEquals(listOf("Karim"), d.deliveriesToday.map { it.customerName })
        assertEquals(listOf(1, 1, 1), listOf(d.installationsTomorrow.size, d.dues.size, d.tasksDue.size))
        assertEquals(mapOf("AED" to 2_000L), d.dueTotals)
    }
}
