/*
 * Wraps OrderRepository to read payments, total a customer's outstanding dues, preview a payment
 * without writing it, and record a payment. Reads go straight to the repository. The preview loads
 * the order and checks the amount and method before it computes the resulting paid and due.
 * Recording checks only the method name before handing every argument to recordPayment.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.PaymentEntity
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.domain.model.PaymentMethod
import kotlinx.coroutines.flow.Flow

/**
 * Payment posting and customer-level aggregates.
 */
class PaymentService(private val orderRepository: OrderRepository) {

    fun observePayments(orderId: Long): Flow<List<PaymentEntity>> = orderRepository.observePayments(orderId)

    suspend fun listPayments(orderId: Long): List<PaymentEntity> = orderRepository.listPayments(orderId)

    /** Total outstanding due across all of a customer's non-cancelled orders. */
    suspend fun customerOutstandingMinor(customerId: Long): Long =
        orderRepository.forCustomer(customerId)
            .filter { it.status != "CANCELLED" }
            .sumOf { it.dueMinor.coerceAtLeast(0) }

    /**
     * Computes the paid/due an added payment would produce WITHOUT writing
     * anything. [method] must be a [PaymentMethod] name.
     */
    suspend fun previewAddPayment(orderId: Long, amountMinor: Long, method: String): Map<String, Any?> {
        // The order is loaded before the amount checks, so a missing order throws
        // IllegalStateException even when the amount is also invalid.
        val order = orderRepository.getById(orderId) ?: error("Order $orderId not found")
        require(amountMinor > 0) { "amountMinor must be > 0" }
        // A payment equal to the due passes: with a due of 500, an amount of 500 is accepted and
        // 501 throws.
        require(amountMinor <= order.dueMinor) { "Overpayment blocked: $amountMinor > due ${order.dueMinor}" }
        // The returned enum is discarded; the call serves only to reject names that are not
        // PaymentMethod constants.
        PaymentMethod.valueOf(method) // typed validation — throws IllegalArgumentException on a bad name
        val newPaid = order.paidMinor + amountMinor
        // Example: total 1000, paid 300, amount 200 gives paid 500 and due 500; the clamp keeps
        // the due at zero when paid already exceeds total.
        val newDue = (order.totalMinor - newPaid).coerceAtLeast(0L)
        // Callers read the preview by these string keys, so renaming a key changes the contract.
        return mapOf(
            "orderId" to orderId,
            "orderNumber" to order.number,
            "amountMinor" to amountMinor,
            "method" to method,
            "currentDueMinor" to order.dueMinor,
            "resultingPaidMinor" to newPaid,
            "resultingDueMinor" to newDue,
        )
    }

    suspend fun addPayment(
        orderId: Long,
        amountMinor: Long,
        method: String,
        reference: String? = null,
        notes: String? = null,
        paidAtEpochMs: Long = System.currentTimeMillis(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Long {
        // The method name is checked before anything reaches the repository; the preview's amount
        // and due checks are not applied in this method.
        PaymentMethod.valueOf(method)
        return orderRepository.recordPayment(orderId, amountMinor, method, reference, notes, paidAtEpochMs, nowEpochMs)
    }
}
