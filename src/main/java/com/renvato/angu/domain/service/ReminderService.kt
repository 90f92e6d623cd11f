/*
 * Builds a daily reminder digest by reading rows from the order, customer, delivery, installation,
 * staff and report services and joining them in memory. Each schedule method loads all customers
 * and orders into id-keyed maps, keeps rows matching the date and an active status, and finds the
 * customer name through the row's order, with "—" when a link is missing. digest runs these for
 * the given day and the next, totals dues per currency, and adds open tasks and two day reports.
 */
package com.renvato.angu.domain.service

import java.time.LocalDate

/**
 * Read-only "what needs attention" views — outstanding dues, today/tomorrow's schedules,
 * and open follow-up tasks — assembled from existing rows. Composes the
 * delivery/installation/order/customer/staff/reports services.
 */
class ReminderService(
    private val deliveryService: DeliveryService,
    private val installationService: InstallationService,
    private val orderService: OrderService,
    private val customerService: CustomerService,
    private val staffService: StaffService,
    private val reportsService: ReportsService,
) {
    /**
     * Only rows in these statuses appear in the daily lists; any other status drops the row.
     */
    private val activeDelivery = setOf("SCHEDULED", "OUT_FOR_DELIVERY", "RESCHEDULED")
    private val activeInstall = setOf("SCHEDULED", "IN_PROGRESS")

    /** Customers with money still owed on a non-cancelled sale, oldest first. */
    suspend fun outstandingDues(): List<DueRow> {
        // If two customers share an id, the last one's name wins.
        val names = customerService.listAll().associate { it.id to it.name }
        // Ascending createdAtEpochMs puts the oldest sale first.
        return orderService.listOrders()
            .filter { it.status != "CANCELLED" && it.dueMinor > 0L }
            .sortedBy { it.createdAtEpochMs }
            .map { DueRow(it.id, it.number, it.customerId, names[it.customerId] ?: "—",
                it.dueMinor, it.currencyCode, it.createdAtEpochMs) }
    }

    /** Deliveries listed for [date] whose status is still active. */
    suspend fun deliveriesOn(date: LocalDate): List<ScheduleRow> {
        val names = customerService.listAll().associate { it.id to it.name }
        val orders = orderService.listOrders().associateBy { it.id }
        // The delivery service gets the date as an ISO yyyy-MM-dd string.
        return deliveryService.listDeliveries(date.toString(), null)
            .filter { it.status in activeDelivery }
            .map { d -> ScheduleRow(d.id, d.number, d.orderId, d.scheduledDate, d.timeWindow,
                d.status, orders[d.orderId]?.let { names[it.customerId] } ?: "—") }
    }

    /** Active (scheduled/in-progress) installations booked on [date]. */
    suspend fun installationsOn(date: LocalDate): List<ScheduleRow> {
        val names = customerService.listAll().associate { it.id to it.name }
        val orders = orderService.listOrders().associateBy { it.id }
        // The date is matched here by string equality, so stored dates must use the same ISO
        // format.
        return installationService.listInstallations()
            .filter { it.scheduledDate == date.toString() && it.status in activeInstall }
            .map { i -> ScheduleRow(i.id, i.number, i.orderId, i.scheduledDate, i.timeWindow,
                i.status, orders[i.orderId]?.let { names[it.customerId] } ?: "—") }
    }

    /** The full daily digest relative to [date]. */
    suspend fun digest(date: LocalDate): ReminderDigest {
        val dues = outstandingDues()
        val todaysDeliveries = deliveriesOn(date)
        // plusDays handles rollover, so the last day of a month moves to the first of the next.
        val tomorrowsDeliveries = deliveriesOn(date.plusDays(1))
        val todaysInstallations = installationsOn(date)
        val tomorrowsInstallations = installationsOn(date.plusDays(1))
        // Sums are kept per currency and never mixed, so dues of 500 and 250 in one currency total
        // 750.
        val dueMap = dues
            .groupBy { it.currencyCode }.mapValues { (_, v) -> v.sumOf { it.dueMinor } }
        val followUps = staffService.openTasksDueBy(date).map {
            // Null parts are dropped, so a task with only a title yields just the title.
            listOfNotNull(it.dueDate, it.dueTime, it.title).joinToString(" ")
        }
        val todaySummary = reportsService.dayReport(date)
        val yesterdaySummary = reportsService.dayReport(date.minusDays(1))
        return ReminderDigest(
            date,
            todaysDeliveries,
            tomorrowsDeliveries,
            todaysInstallations,
            tomorrowsInstallations,
            dues,
            dueMap,
            followUps,
            todaySummary,
            yesterdaySummary,
        )
    }
}
