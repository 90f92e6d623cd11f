/*
 * Delivery reads and writes go through DeliveryRepository, and order data from OrderRepository is
 * joined in where a result needs it. Status changes and reschedules first load the delivery, parse
 * its stored status string and check the move with DeliveryTransitions, and only then write.
 * Fulfilment snapshots, schedule previews and remaining quantities each combine order data with
 * delivery data. The lines that remainingLines returns have the type scheduleDelivery takes, so a
 * caller can schedule an order's leftover quantity in two calls. The service holds no state beyond
 * the two repositories.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.repository.DeliveryLineInput
import com.renvato.angu.data.repository.DeliveryRepository
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.domain.model.DeliveryStatus
import com.renvato.angu.domain.status.DeliveryTransitions
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow

class DeliveryService(
    private val deliveryRepository: DeliveryRepository,
    private val orderRepository: OrderRepository,
) {
    fun observeDeliveries(date: String? = null, status: String? = null): Flow<List<DeliveryEntity>> =
        deliveryRepository.observeFiltered(date, status)

    suspend fun listDeliveries(date: String? = null, status: String? = null): List<DeliveryEntity> =
        deliveryRepository.listFiltered(date, status)
    suspend fun forOrder(orderId: Long): List<DeliveryEntity> = deliveryRepository.forOrder(orderId)
    suspend fun getByNumber(number: String): DeliveryEntity? = deliveryRepository.getByNumber(number)

    suspend fun getDelivery(id: Long): DeliveryDetail? {
        // An unknown id gives null before the items are read, so items are only fetched for
        // deliveries that exist.
        val d = deliveryRepository.getById(id) ?: return null
        return DeliveryDetail(d, deliveryRepository.getItems(id))
    }

    /** Order-level fulfilment computed from the order's deliveries. */
    suspend fun getOrderFulfilment(orderId: Long): OrderFulfilmentSnapshot {
        // A missing order does not fail the snapshot: order number and status come out null, while
        // fulfilment is still computed from the deliveries.
        val order = orderRepository.getById(orderId)
        return OrderFulfilmentSnapshot(
            orderId = orderId,
            fulfilmentStatus = deliveryRepository.computeFulfilment(orderId),
            orderNumber = order?.number,
            orderStatus = order?.status,
        )
    }

    /**
     * Schedules a delivery carrying the given order lines. Callers that want to
     * cover an order's remaining undelivered quantity can pass [remainingLines].
     */
    suspend fun scheduleDelivery(
        orderId: Long, scheduledDate: String, addressText: String,
        lines: List<DeliveryLineInput>,
        timeWindow: String? = null, contactNote: String? = null,
        assignedStaff: String? = null, notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): DeliveryEntity = deliveryRepository.scheduleDelivery(
        orderId, scheduledDate, addressText, lines, timeWindow, contactNote,
        assignedStaff, notes, nowEpochMs,
    )

    /**
     * Status update. Only transitions accepted by [DeliveryTransitions] are
     * allowed.
     */
    suspend fun updateStatus(deliveryId: Long, to: DeliveryStatus, nowEpochMs: Long = System.currentTimeMillis()): DeliveryEntity? {
        // A missing delivery throws instead of returning null, so a null result can only come from
        // the repository's update call.
        val current = deliveryRepository.getById(deliveryId)
            ?: throw IllegalStateException("Delivery $deliveryId not found")
        // The stored status is a string, so it is parsed to an enum before being checked against
        // the target, and the check runs before anything is written.
        DeliveryTransitions.requireTransition(DeliveryTransitions.parse(current.status), to)
        return deliveryRepository.updateStatus(deliveryId, to.name, nowEpochMs)
    }

    /** Status → RESCHEDULED; also sets the new date/window. */
    suspend fun reschedule(deliveryId: Long, scheduledDate: String, timeWindow: String? = null, nowEpochMs: Long = System.currentTimeMillis()): DeliveryEntity? {
        val current = deliveryRepository.getById(deliveryId)
            ?: throw IllegalStateException("Delivery $deliveryId not found")
        val fromStatus = DeliveryTransitions.parse(current.status)
        // A delivery that is already RESCHEDULED skips the check, so it can be moved to a new date
        // again even though the transition table is not asked about RESCHEDULED to RESCHEDULED.
        if (fromStatus != DeliveryStatus.RESCHEDULED) DeliveryTransitions.requireTransition(fromStatus, DeliveryStatus.RESCHEDULED)
        return deliveryRepository.reschedule(deliveryId, scheduledDate, timeWindow, nowEpochMs)
    }

    // --- order summary preview before scheduling ---
    suspend fun previewSchedule(orderId: Long, lineCount: Int): Map<String, Any?> {
        // Unlike getOrderFulfilment, a missing order throws here; lineCount is echoed back as
        // given and not compared with the order's items.
        val order = orderRepository.getById(orderId) ?: throw IllegalStateException("Order $orderId not found")
        return mapOf(
            "orderId" to orderId,
            "orderNumber" to order.number,
            "orderStatus" to order.status,
            "lineCount" to lineCount,
        )
    }

    /** Remaining undelivered quantity for each line of [orderId]; lines with nothing left are omitted. */
    suspend fun remainingLines(orderId: Long): List<DeliveryLineInput> {
        val result = mutableListOf<DeliveryLineInput>()
        for (item in orderRepository.getItems(orderId)) {
            // Order quantities are stored as text, and an item whose quantity does not parse is
            // skipped instead of failing the whole list.
            val ordered = item.quantity.trim().toBigDecimalOrNull() ?: continue
            val delivered = deliveryRepository.deliveredQtyForOrderItem(item.id)
            // For example, 5.50 ordered minus 2 delivered leaves 3.50, which becomes "3.5" after
            // stripping zeros. A zero or negative remainder, as from over-delivery, drops the
            // line, and toPlainString keeps 10 from being written as "1E+1".
            val remaining = ordered - delivered
            if (remaining > BigDecimal.ZERO) {
                result.add(DeliveryLineInput(orderItemId = item.id, quantityDelivered = remaining.stripTrailingZeros().toPlainString()))
            }
        }
        return result
    }
}
