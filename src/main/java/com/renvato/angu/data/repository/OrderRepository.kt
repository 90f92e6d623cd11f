/*
 * Turns quotations into orders and records payments against those orders in a Room database,
 * keeping order headers, order items, payments, quotation status and audit log rows in step. Read
 * methods hand straight through to the DAOs, as Flows for observation or as suspend calls for
 * one-off reads. Each write method runs in one db.withTransaction block: it loads the current row,
 * validates it with check or require, writes new or copied rows, and appends an audit entry, so
 * any exception rolls back every write. The order header carries paidMinor and dueMinor, which are
 * updated from the stored paid amount plus the new payment rather than re-summed from the payment
 * rows.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.OrderItemEntity
import com.renvato.angu.data.local.entity.PaymentEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity
import kotlinx.coroutines.flow.Flow

/**
 * Orders + payments. Conversion needs [AnguDatabase] for [withTransaction].
 */
class OrderRepository(private val db: AnguDatabase) {

    /**
     * Only convertAcceptedQuotationToOrder uses this, and only inside its transaction.
     */
    private val numbering = DocumentNumbering(db.documentSequenceDao())
    /**
     * These are getters, so each access asks db for its DAO instead of holding one in a field.
     */
    private val orderDao get() = db.orderDao()
    private val quotationDao get() = db.quotationDao()
    private val paymentDao get() = db.paymentDao()
    private val auditLogDao get() = db.auditLogDao()

    fun observeAll(): Flow<List<OrderEntity>> = orderDao.observeAll()
    fun observeById(id: Long): Flow<OrderEntity?> = orderDao.observeById(id)
    suspend fun getById(id: Long): OrderEntity? = orderDao.getById(id)
    suspend fun getByNumber(number: String): OrderEntity? = orderDao.getByNumber(number)
    suspend fun forCustomer(customerId: Long): List<OrderEntity> = orderDao.forCustomer(customerId)
    suspend fun getItems(orderId: Long): List<OrderItemEntity> = orderDao.getItems(orderId)
    fun observeItems(orderId: Long): Flow<List<OrderItemEntity>> = orderDao.observeItems(orderId)

    /**
     * Convert an ACCEPTED quotation into an order, optionally
     * recording an advance payment, and persist order metadata.
     * Atomic; fully audited.
     */
    suspend fun convertAcceptedQuotationToOrder(
        quotationId: Long,
        advanceMinor: Long = 0,
        expectedDeliveryDate: String? = null,
        assignedStaff: String? = null,
        paymentMethod: String = "CASH",
        nowEpochMs: Long = System.currentTimeMillis(),
    ): OrderEntity = db.withTransaction {
        // A missing quotation throws before anything is written, which aborts the transaction.
        val q = quotationDao.getById(quotationId)
            ?: throw IllegalStateException("Quotation $quotationId not found")
        check(q.status == "ACCEPTED") {
            "Only ACCEPTED quotations can convert (was ${q.status})"
        }
        // Together with the next line this keeps the advance within 0..totalMinor; with a total of
        // 10000, an advance of 12000 is rejected.
        require(advanceMinor >= 0) { "advanceMinor must be >= 0" }
        require(advanceMinor <= q.totalMinor) { "Advance $advanceMinor exceeds total ${q.totalMinor}" }

        val qItems = quotationDao.getItems(quotationId)
        // The number is requested only after every check has passed, so a rejected call never
        // reaches the sequence.
        val number = numbering.nextOrderNumber()
        val paid = advanceMinor
        // The advance is at most the total, so due is never negative here; a total of 10000 with
        // an advance of 2500 gives due 7500.
        val due = (q.totalMinor - paid).coerceAtLeast(0)
        // Continuing the example, 2500 of 10000 gives PARTIALLY_PAID, 0 gives OPEN and 10000 gives
        // PAID.
        val status = when {
            paid <= 0L -> "OPEN"
            paid < q.totalMinor -> "PARTIALLY_PAID"
            else -> "PAID"
        }
        // The generated row id is the key for the items, the advance payment and the audit entry
        // written below.
        val orderId = orderDao.insert(
            OrderEntity(
                number = number,
                customerId = q.customerId,
                sourceQuotationId = q.id,
                status = status,
                currencyCode = q.currencyCode,
                subtotalMinor = q.subtotalMinor,
                discountMinor = q.discountMinor,
                taxMinor = q.taxMinor,
                totalMinor = q.totalMinor,
                paidMinor = paid,
                dueMinor = due,
                notes = q.notes,
                expectedDeliveryDate = expectedDeliveryDate?.trim()?.takeIf { it.isNotBlank() },
                assignedStaff = assignedStaff?.trim()?.takeIf { it.isNotBlank() },
                productionStatus = "PRODUCTION",
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs,
            ),
        )
        // A quotation with no items still yields an order header, just with no item rows.
        if (qItems.isNotEmpty()) {
            orderDao.insertItems(qItems.mapIndexed { i, qi -> toOrderItem(qi, orderId, i) })
        }
        // The advance is stored as a payment row directly, not through recordPayment, because
        // paidMinor and dueMinor on the header already include it.
        if (advanceMinor > 0L) {
            paymentDao.insert(
                PaymentEntity(
                    orderId = orderId,
                    amountMinor = advanceMinor,
                    method = paymentMethod,
                    reference = "ADVANCE",
                    notes = "Advance on convert",
                    paidAtEpochMs = nowEpochMs,
                    createdAtEpochMs = nowEpochMs,
                ),
            )
        }
        // Marking the quotation CONVERTED makes a second call fail the ACCEPTED check.
        quotationDao.update(q.copy(status = "CONVERTED", updatedAtEpochMs = nowEpochMs))
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "order", entityId = orderId, action = "CONVERT_QUOTATION",
                summary = "Converted quotation ${q.number} -> order $number",
                payloadJson = """{"quotationId":$quotationId,"orderId":$orderId,"advanceMinor":$advanceMinor}""",
                createdAtEpochMs = nowEpochMs,
            ),
        )
        // The order is re-read inside the same transaction to return the stored row with its
        // generated id.
        orderDao.getById(orderId)!!
    }

    /** Quotation -> Order (snapshot items, OPEN/0 paid/due=total, CONVERTED). */
    suspend fun convertQuotationToOrder(
        quotationId: Long,
        orderNumber: String,   // supplied by the caller; never generated here
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Long = db.withTransaction {
        // Unlike the accepted-only path, this one gives no advance, no delivery date, no staff and
        // no production status, and it returns only the new id.
        val q = quotationDao.getById(quotationId)
            ?: throw IllegalStateException("Quotation $quotationId not found")
        // Only these three statuses are refused, so every other status, ACCEPTED included, may
        // convert.
        check(q.status != "CONVERTED") { "Quotation already converted" }
        check(q.status != "EXPIRED") { "Cannot convert expired quotation" }
        check(q.status != "REJECTED") { "Cannot convert rejected quotation" }

        val items = quotationDao.getItems(quotationId)
        // The header always starts OPEN with nothing paid and the full total due.
        val orderId = orderDao.insert(
            OrderEntity(
                number = orderNumber,
                customerId = q.customerId,
                sourceQuotationId = q.id,
                status = "OPEN",
                currencyCode = q.currencyCode,
                subtotalMinor = q.subtotalMinor,
                discountMinor = q.discountMinor,
                taxMinor = q.taxMinor,
                totalMinor = q.totalMinor,
                paidMinor = 0,
                dueMinor = q.totalMinor,
                notes = q.notes,
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs,
            ),
        )
        if (items.isNotEmpty()) {
            orderDao.insertItems(items.mapIndexed { i, qi -> toOrderItem(qi, orderId, i) })
        }
        // The quotation is marked CONVERTED in the same transaction, so the check at the top
        // blocks a repeat conversion.
        quotationDao.update(q.copy(status = "CONVERTED", updatedAtEpochMs = nowEpochMs))
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "order", entityId = orderId, action = "CONVERT_QUOTATION",
                summary = "Converted quotation ${q.number} -> order $orderNumber",
                payloadJson = """{"quotationId":$quotationId,"orderId":$orderId}""",
                createdAtEpochMs = nowEpochMs,
            ),
        )
        orderId
    }

    /**
     * Writes newStatus as given, with no check on its value or on the current status, and logs
     * both the old and the new value.
     */
    suspend fun updateStatus(
        orderId: Long,
        newStatus: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): OrderEntity = db.withTransaction {
        val o = orderDao.getById(orderId)
            ?: throw IllegalStateException("Order $orderId not found")
        // Only status and the timestamp change; the payment figures stay as they were.
        val updated = o.copy(status = newStatus, updatedAtEpochMs = nowEpochMs)
        orderDao.update(updated)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "order", entityId = orderId, action = "STATUS_CHANGE",
                summary = "Order ${o.number} ${o.status} -> $newStatus",
                payloadJson = """{"from":"${o.status}","to":"$newStatus"}""",
                createdAtEpochMs = nowEpochMs,
            ),
        )
        updated
    }

    suspend fun recordPayment(
        orderId: Long,
        amountMinor: Long,
        method: String,
        reference: String? = null,
        notes: String? = null,
        paidAtEpochMs: Long = System.currentTimeMillis(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Long = db.withTransaction {
        // The amount is checked before the order is read, so a zero or negative amount fails even
        // when the order id does not exist.
        require(amountMinor > 0) { "Payment amount must be > 0" }
        val o = orderDao.getById(orderId)
            ?: throw IllegalStateException("Order $orderId not found")
        // Checks the status as currently stored, which updateStatus can set to any string.
        check(o.status != "CANCELLED") { "Order cancelled" }
        // With 7500 due, 8000 is rejected and 7500 is accepted.
        require(amountMinor <= o.dueMinor) {
            "Overpayment blocked: amount $amountMinor > due ${o.dueMinor}"
        }
        val paymentId = paymentDao.insert(
            PaymentEntity(
                orderId = orderId,
                amountMinor = amountMinor,
                method = method,
                reference = reference,
                notes = notes,
                paidAtEpochMs = paidAtEpochMs,
                createdAtEpochMs = nowEpochMs,
            ),
        )
        // Example: paid 2500 on a total of 10000 plus a payment of 7500 gives newPaid 10000,
        // newDue 0 and status PAID.
        val newPaid = o.paidMinor + amountMinor
        val newDue = (o.totalMinor - newPaid).coerceAtLeast(0)
        val newStatus = when {
            newPaid <= 0L -> "OPEN"
            newPaid < o.totalMinor -> "PARTIALLY_PAID"
            else -> "PAID"
        }
        // A FULFILLED order keeps that status, while its paid and due figures still change.
        orderDao.update(
            o.copy(
                status = if (o.status == "FULFILLED") o.status else newStatus,
                paidMinor = newPaid,
                dueMinor = newDue,
                updatedAtEpochMs = nowEpochMs,
            ),
        )
        // Unlike the other audit entries, this one is filed under the payment id, with the order
        // id in the payload.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "payment", entityId = paymentId, action = "RECORD_PAYMENT",
                summary = "Payment $amountMinor on order ${o.number}",
                payloadJson = """{"orderId":$orderId,"amountMinor":$amountMinor,"method":"$method"}""",
                createdAtEpochMs = nowEpochMs,
            ),
        )
        // The new payment's row id is returned, not the order.
        paymentId
    }

    /** Production lifecycle status on the order header. */
    suspend fun updateProductionStatus(
        orderId: Long,
        productionStatus: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): OrderEntity = db.withTransaction {
        // Changes only productionStatus and the timestamp; the order's payment status is left
        // alone.
        val o = orderDao.getById(orderId)
            ?: throw IllegalStateException("Order $orderId not found")
        val updated = o.copy(productionStatus = productionStatus, updatedAtEpochMs = nowEpochMs)
        orderDao.update(updated)
        // This shares the STATUS_CHANGE action with updateStatus, and only the summary text
        // mentions production.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "order", entityId = orderId, action = "STATUS_CHANGE",
                summary = "Order ${o.number} production ${o.productionStatus} -> $productionStatus",
                payloadJson = """{"from":"${o.productionStatus}","to":"$productionStatus"}""",
                createdAtEpochMs = nowEpochMs,
            ),
        )
        updated
    }

    /**
     * A one-off read of the payment rows for one order.
     */
    suspend fun listPayments(orderId: Long): List<PaymentEntity> =
        paymentDao.getForOrder(orderId)

    /**
     * The same payment rows as a Flow, for callers that observe changes.
     */
    fun observePayments(orderId: Long): Flow<List<PaymentEntity>> =
        paymentDao.observeForOrder(orderId)

    /**
     * Copies the quotation item's figures unchanged, so the order keeps the prices as quoted;
     * index is the item's position from mapIndexed.
     */
    private fun toOrderItem(qi: QuotationItemEntity, orderId: Long, index: Int) = OrderItemEntity(
        orderId = orderId,
        productId = qi.productId,
        description = qi.description,
        quantity = qi.quantity,
        unitId = qi.unitId,
        rateMinor = qi.rateMinor,
        discountMinor = qi.discountMinor,
        lineTotalMinor = qi.lineTotalMinor,
        // a sort order of 0 falls back to the item's position
        sortOrder = qi.sortOrder.takeIf { it != 0 } ?: index,
    )
}
