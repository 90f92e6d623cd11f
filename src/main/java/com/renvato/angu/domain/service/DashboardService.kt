/*
 * Builds the home dashboard figures for the current day. todayOverview reads one snapshot from
 * each repository and keeps today's records, with every date taken in zoneId. greeting uses the
 * same zone to pick a time-of-day salutation.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.repository.DeliveryRepository
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.data.repository.OrderRepository
import kotlinx.coroutines.flow.first
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class DashboardService(
    private val measurementRepository: MeasurementRepository,
    private val orderRepository: OrderRepository,
    private val deliveryRepository: DeliveryRepository,
    private val zoneId: ZoneId = ZoneId.of("Asia/Dubai")
) {
    suspend fun todayOverview(nowEpochMs: Long = System.currentTimeMillis()): DashboardOverview {
        // Today is the day of nowEpochMs in zoneId; records count when they were created on it.
        val today = dateOf(nowEpochMs)
        val measurementCount = measurementRepository.observeAll().first().count { dateOf(it.createdAtEpochMs) == today }
        // Any status other than the exact text "CANCELLED" counts, so case variants are kept.
        val orders = orderRepository.observeAll().first().filter { it.status != "CANCELLED" && dateOf(it.createdAtEpochMs) == today }

        val orderCount = orders.size
        // Negative dues add nothing, so orders due 500 and -200 give 500.
        val collectionTotal = orders.sumOf { it.dueMinor.coerceAtLeast(0L) }
        // Deliveries are matched on their scheduled date string (LocalDate.toString, yyyy-MM-dd),
        // not on creation time.
        val deliveries = deliveryRepository.listFiltered(
            date = today.toString(),
            status = null
        ).filter { it.status != "CANCELLED" }

        return DashboardOverview(
            measurementCount = measurementCount,
            orderCount = orderCount,
            deliveryCount = deliveries.size,
            expectedCollectionMinor = collectionTotal
        )
    }

    /**
     * One instant can fall on different dates in different zones, so every day comparison goes
     * through zoneId.
     */
    private fun dateOf(epochMs: Long): LocalDate =
        Instant.ofEpochMilli(epochMs).atZone(zoneId).toLocalDate()

    fun greeting(nowEpochMs: Long = System.currentTimeMillis(), ownerName: String = ""): String {
        val hour = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId).hour
        // Hours 0–11 give morning, 12–16 afternoon and 17–23 evening, so 16:59 is still afternoon.
        val base = when {
            hour < 12 -> "Good Morning"
            hour < 17 -> "Good Afternoon"
            else      -> "Good Evening"
        }
        // A blank or whitespace-only name gives "Good Evening!" with no stray space.
        val name = ownerName.trim()
        return if (name.isBlank()) "$base!" else "$base $name!"
    }
}
