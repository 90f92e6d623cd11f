/*
 * Records deliveries against orders, with per-item quantities, and keeps each order's fulfilment
 * status derived from them. Each command runs inside one Room withTransaction: it loads the
 * delivery or order, refuses when the order is CANCELLED, writes its change, recomputes fulfilment
 * through refreshOrderFulfilment, and appends an audit row. Any exception thrown along the way
 * rolls back every write in that call. Quantities are stored as strings and parsed to BigDecimal
 * under one shared MathContext. The over-delivery check sums items that are not cancelled, while
 * fulfilment sums only items whose delivery was actually delivered.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction

import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.local.entity.DeliveryItemEntity
import com.renvato.angu.domain.model.OrderFulfilmentStatus

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

import kotlinx.coroutines.flow.Flow

/**
 * Deliveries and their per-line items. Every command keeps the order's
 * fulfilment status in sync and writes an audit entry.
 */
class DeliveryRepository(private val db: AnguDatabase) {

    /**
     * Called once per scheduled delivery, and only after validation has passed, so rejected
     * requests draw no number.
     */
    private val numbering = DocumentNumbering(db.documentSequenceDao())

    /**
     * These getters call the database's DAO accessor on every use instead of holding a reference.
     */
    private val deliveryDao get() = db.deliveryDao()
    private val orderDao get() = db.orderDao()
    private val auditLogDao get() = db.auditLogDao()

    /**
     * All quantity parsing and addition use this context: 34 significant digits, with ties rounded
     * to even. Sums such as 1.5 + 2.25 = 3.75 stay exact; only values longer than 34 digits are
     * rounded.
     */
    private val mc = MathContext(34, RoundingMode.HALF_EVEN)

    // ─── READS ──────────────────────────────────────────────────────────────

    fun observeAll(): Flow<List<DeliveryEntity>> = deliveryDao.observeAll()
    /**
     * Both filters go straight to the DAO query, which decides what a null date or status means.
     */
    fun observeFiltered(date: String?, status: String?): Flow<List<DeliveryEntity>> =
        deliveryDao.observeFiltered(date, status)
    suspend fun listFiltered(date: String?, status: String?): List<DeliveryEntity> =
        deliveryDao.listFiltered(date, status)
    suspend fun getByNumber(number: String): DeliveryEntity? = db.deliveryDao().getByNumber(number)

    suspend fun getById(id: Long): DeliveryEntity? = deliveryDao.getById(id)
    suspend fun forOrder(orderId: Long): List<DeliveryEntity> = deliveryDao.forOrder(orderId)
    suspend fun getItems(deliveryId: Long): List<DeliveryItemEntity> = deliveryDao.getItems(deliveryId)
    fun observeById(id: Long): Flow<DeliveryEntity?> = deliveryDao.observeById(id)
    fun observeItems(deliveryId: Long): Flow<List<DeliveryItemEntity>> = deliveryDao.observeItems(deliveryId)

    // ─── COMMANDS ───────────────────────────────────────────────────────────

    /**
     * Schedule a new delivery for an order.
     * [lines] each: (orderItemId, quantityDelivered). Over-delivery is blocked by
     * summing existing delivered qty per orderItemId.
     */
    suspend fun scheduleDelivery(
        orderId: Long,
        scheduledDate: String,
        addressText: String,
        lines: List<DeliveryLineInput>,
        timeWindow: String? = null,
        contactNote: String? = null,
        assignedStaff: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): DeliveryEntity = db.withTransaction {
        // A missing order throws, which aborts the whole transaction before anything is written.
        val order = orderDao.getById(orderId)
            ?: throw IllegalStateException("Order $orderId not found")
        // Status is compared as a plain string literal, so it must match the stored value exactly.
        if (order.status == "CANCELLED") {
            throw IllegalStateException("Cannot schedule delivery on CANCELLED order")
        }
        // These require checks throw IllegalArgumentException, unlike the IllegalStateException
        // used for data problems. Whitespace-only values fail, and accepted values are stored
        // trimmed.
        require(scheduledDate.isNotBlank()) { "scheduledDate required (yyyy-MM-dd)" }
        require(addressText.isNotBlank()) { "addressText required" }
        require(lines.isNotEmpty()) { "At least one delivery line required" }

        // Passes null for the exclusion because the new delivery has no id yet. Validation runs
        // before the delivery row is inserted.
        validateNoOverDelivery(orderId, lines, excludeDeliveryId = null)

        val number = numbering.nextDeliveryNumber()
        // The returned row id becomes the foreign key on every item inserted below.
        val deliveryId = deliveryDao.insert(
            DeliveryEntity(
                number = number,
                orderId = orderId,
                scheduledDate = scheduledDate.trim(),
                timeWindow = timeWindow,
                addressText = addressText.trim(),
                contactNote = contactNote,
                assignedStaff = assignedStaff,
                status = "SCHEDULED",
                notes = notes,
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs
            )
        )
        // One item row is created per input line, so two lines for the same orderItemId become two
        // rows. If the positivity check fails here, the delivery row inserted above is rolled back
        // too.
        val items = lines.map { line ->
            val qty = parseQty(line.quantityDelivered)
            require(qty > BigDecimal.ZERO) { "quantityDelivered must be > 0" }
            DeliveryItemEntity(
                deliveryId = deliveryId,
                orderItemId = line.orderItemId,
                quantityDelivered = qty.stripTrailingZeros().toPlainString()
            )
        }
        deliveryDao.insertItems(items)
        // Runs after the items are inserted, so the recomputation sees them.
        refreshOrderFulfilment(orderId, nowEpochMs)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "delivery",
                entityId = deliveryId,
                action = "SCHEDULE_DELIVERY",
                summary = "Scheduled delivery $number for order ${order.number}",
                payloadJson = """{"orderId":$orderId,"deliveryId":$deliveryId}""",
                createdAtEpochMs = nowEpochMs
            )
        )
        // Re-reads the row so the caller gets the database-assigned id. The row was inserted in
        // this same transaction, which is why the non-null assertion holds.
        deliveryDao.getById(deliveryId)!!
    }

    /** Partial-update a delivery's status. Rejects on CANCELLED orders. */
    suspend fun updateStatus(
        deliveryId: Long,
        newStatus: String,
        nowEpochMs: Long = System.currentTimeMillis()
    ): DeliveryEntity = db.withTransaction {
        val d = deliveryDao.getById(deliveryId)
            ?: throw IllegalStateException("Delivery $deliveryId not found")
        // The parent order is loaded only to enforce the CANCELLED rule.
        val order = orderDao.getById(d.orderId)
            ?: throw IllegalStateException("Order ${d.orderId} not found")
        if (order.status == "CANCELLED") {
            throw IllegalStateException("Cannot update delivery on CANCELLED order")
        }
        // The copy changes only status and timestamp; the stored items are untouched.
        val updated = d.copy(status = newStatus, updatedAtEpochMs = nowEpochMs)
        deliveryDao.update(updated)
        // A status change can move a delivery into or out of the delivered-only set, so fulfilment
        // is recomputed.
        refreshOrderFulfilment(d.orderId, nowEpochMs)
        // The summary and payload read d, the snapshot from before the update, so they record the
        // old status next to the new one.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "delivery",
                entityId = deliveryId,
                action = "UPDATE_DELIVERY",
                summary = "Delivery ${d.number} ${d.status} -> $newStatus",
                payloadJson = """{"from":"${d.status}","to":"$newStatus"}""",
                createdAtEpochMs = nowEpochMs
            )
        )
        // Returns the in-memory copy rather than re-reading from the database.
        updated
    }

    /** Reschedule a delivery (new date/time; records new status RESCHEDULED). */
    suspend fun reschedule(
        deliveryId: Long,
        scheduledDate: String,
        timeWindow: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): DeliveryEntity = db.withTransaction {
        val d = deliveryDao.getById(deliveryId)
            ?: throw IllegalStateException("Delivery $deliveryId not found")
        val order = orderDao.getById(d.orderId)
            ?: throw IllegalStateException("Order ${d.orderId} not found")
        if (order.status == "CANCELLED") {
            throw IllegalStateException("Cannot reschedule delivery on CANCELLED order")
        }
        require(scheduledDate.isNotBlank()) { "scheduledDate required" }
        // A null timeWindow keeps the existing one, so this method cannot clear it. The status
        // becomes RESCHEDULED whatever it was before.
        val updated = d.copy(
            scheduledDate = scheduledDate.trim(),
            timeWindow = timeWindow ?: d.timeWindow,
            status = "RESCHEDULED",
            updatedAtEpochMs = nowEpochMs
        )
        deliveryDao.update(updated)
        refreshOrderFulfilment(d.orderId, nowEpochMs)
        // The summary uses scheduledDate as passed, before trimming.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "delivery",
                entityId = deliveryId,
                action = "RESCHEDULE_DELIVERY",
                summary = "Rescheduled delivery ${d.number} to $scheduledDate",
                createdAtEpochMs = nowEpochMs
            )
        )
        updated
    }

    // ─── DERIVATION HELPERS ─────────────────────────────────────────────────

    /**
     * Sum of delivered quantity per orderItemId, excluding cancelled deliveries
     * and optionally excluding one specific delivery.
     */
    suspend fun deliveredQtyForOrderItem(
        orderItemId: Long,
        excludeDeliveryId: Long? = null
    ): BigDecimal {
        // The exclusion is applied in memory after the query. When called from
        // validateNoOverDelivery it lets an edited delivery's own quantities be left out.
        val rows = deliveryDao.itemsForOrderItemExcludingCancelled(orderItemId)
        return rows
            .filter { excludeDeliveryId == null || it.deliveryId != excludeDeliveryId }
            .fold(BigDecimal.ZERO) { acc, row -> acc.add(parseQty(row.quantityDelivered), mc) }
    }

    /**
     * Delivered qty counting only deliveries that were actually delivered.
     */
    suspend fun deliveredQtyActuallyDelivered(orderItemId: Long): BigDecimal {
        // Feeds computeFulfilment, so only deliveries counted by this query affect the order's
        // status.
        val rows = deliveryDao.itemsForOrderItemDeliveredOnly(orderItemId)
        return rows.fold(BigDecimal.ZERO) { acc, row ->
            acc.add(parseQty(row.quantityDelivered), mc)
        }
    }

    /** Derived fulfilment status for an order. */
    suspend fun computeFulfilment(orderId: Long): OrderFulfilmentStatus {
        val items = orderDao.getItems(orderId)
        // An order with no items is reported as NOT_DELIVERED, never as FULLY_DELIVERED.
        if (items.isEmpty()) return OrderFulfilmentStatus.NOT_DELIVERED
        var anyDelivered = false
        var allFull = true
        // Issues one delivered-quantity query per order item.
        for (oi in items) {
            val ordered = parseQty(oi.quantity)
            val delivered = deliveredQtyActuallyDelivered(oi.id)
            if (delivered > BigDecimal.ZERO) anyDelivered = true
            // Over-delivery still counts as full. Example: ordered 5 and 3, delivered 5 and 0
            // gives PARTIAL; delivered 5 and 3 gives FULLY_DELIVERED.
            if (delivered < ordered) allFull = false
        }
        return when {
            !anyDelivered -> OrderFulfilmentStatus.NOT_DELIVERED
            allFull -> OrderFulfilmentStatus.FULLY_DELIVERED
            else -> OrderFulfilmentStatus.PARTIAL
        }
    }

    // ─── PRIVATE GUARDS ─────────────────────────────────────────────────────

    private suspend fun validateNoOverDelivery(
        orderId: Long,
        lines: List<DeliveryLineInput>,
        excludeDeliveryId: Long?
    ) {
        // Indexed by item id so each line can be checked against the items that belong to this
        // order.
        val orderItems = orderDao.getItems(orderId).associateBy { it.id }
        val requested = mutableMapOf<Long, BigDecimal>()
        for (line in lines) {
            val oi = orderItems[line.orderItemId]
                ?: throw IllegalStateException(
                    "Order item ${line.orderItemId} not on order $orderId"
                )
            val ordered = parseQty(oi.quantity)
            // Recomputed for every line, even when several lines share an item.
            val already = deliveredQtyForOrderItem(line.orderItemId, excludeDeliveryId)
            val adding = parseQty(line.quantityDelivered)
            // Earlier lines of this request for the same item count as allotted too.
            requested[line.orderItemId] = (requested[line.orderItemId] ?: BigDecimal.ZERO).add(adding, mc)
            // Example: ordered 10, already 6, and two lines of 3 for the same item. The first line
            // totals 9; the second totals 12 and throws.
            val total = already.add(requested.getValue(line.orderItemId), mc)
            if (total > ordered) {
                throw IllegalStateException(
                    "Over-delivery blocked for orderItem ${line.orderItemId}: " +
                        "$total > ordered $ordered"
                )
            }
        }
    }

    /**
     * Computes fulfilment before reading the order. If the order is missing, the method returns
     * silently.
     */
    private suspend fun refreshOrderFulfilment(orderId: Long, nowEpochMs: Long) {
        val status = computeFulfilment(orderId)
        val order = orderDao.getById(orderId) ?: return
        // Writes only on a change, so updatedAtEpochMs stays the same when fulfilment is
        // unchanged.
        if (order.fulfilmentStatus != status.name) {
            orderDao.update(
                order.copy(fulfilmentStatus = status.name, updatedAtEpochMs = nowEpochMs)
            )
        }
    }

    /**
     * Input is trimmed before parsing. A parse failure is rethrown as IllegalStateException
     * carrying the raw text, which rolls back any surrounding transaction.
     */
    private fun parseQty(raw: String): BigDecimal = try {
        BigDecimal(raw.trim(), mc)
    } catch (e: NumberFormatException) {
        throw IllegalStateException("Invalid quantity '$raw'")
    }
}
