/*
 * Service layer for orders that sends reads straight to OrderRepository and checks statuses before
 * writes. Conversion reads the quotation through QuotationRepository: previewConvert only reads
 * it, and convertAcceptedQuotation checks its status and then hands the write to OrderRepository.
 * updateStatus reads the order's stored status string, parses it, checks the move and then writes
 * the target name.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.data.repository.QuotationRepository
import com.renvato.angu.domain.model.OrderStatus
import com.renvato.angu.domain.model.QuotationStatus
import com.renvato.angu.domain.status.OrderTransitions
import com.renvato.angu.domain.status.QuotationTransitions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class OrderService(
    private val orderRepository: OrderRepository,
    private val quotationRepository: QuotationRepository,
) {
    fun observeOrders(): Flow<List<OrderEntity>> = orderRepository.observeAll()
    fun observeOrder(id: Long): Flow<OrderEntity?> = orderRepository.observeById(id)

    /**
     * Items are fetched only after the order is found, so a missing id returns null without a
     * second query.
     */
    suspend fun getOrder(id: Long): OrderDetail? {
        val order = orderRepository.getById(id) ?: return null
        return OrderDetail(order = order, items = orderRepository.getItems(id))
    }

    /**
     * Takes the first emission of the observed flow, giving a one-time list instead of a stream.
     */
    suspend fun listOrders(): List<OrderEntity> = orderRepository.observeAll().first()

    suspend fun getByNumber(number: String): OrderEntity? = orderRepository.getByNumber(number)

    suspend fun forCustomer(customerId: Long): List<OrderEntity> = orderRepository.forCustomer(customerId)

    /**
     * Throws when the order is missing, so a returned value is always the found order's dueMinor.
     */
    suspend fun getOrderDue(orderId: Long): Long =
        orderRepository.getById(orderId)?.dueMinor
            ?: throw IllegalStateException("Order $orderId not found")

    /**
     * Read-only conversion preview as a map; does not change any data.
     * Validates the quotation is ACCEPTED before previewing.
     */
    suspend fun previewConvert(quotationId: Long): Map<String, Any?> {
        // A missing quotation or a raw status other than "ACCEPTED" throws before the items are
        // read.
        val quote = quotationRepository.getById(quotationId)
            ?: throw IllegalStateException("Quotation $quotationId not found")
        if (quote.status != "ACCEPTED")
            throw IllegalStateException("Only ACCEPTED quotations can convert (was ${quote.status})")
        val items = quotationRepository.getItems(quotationId)
        // The resulting order and production statuses are fixed literals here, not read from the
        // repository.
        return mapOf(
            "quotationId" to quote.id,
            "quotationNumber" to quote.number,
            "customerId" to quote.customerId,
            "itemCount" to items.size,
            "subtotalMinor" to quote.subtotalMinor,
            "discountMinor" to quote.discountMinor,
            "taxMinor" to quote.taxMinor,
            "totalMinor" to quote.totalMinor,
            "resultingOrderStatus" to "OPEN",
            "resultingProductionStatus" to "PRODUCTION",
        )
    }

    suspend fun convertAcceptedQuotation(
        quotationId: Long,
        advanceMinor: Long = 0L,
        expectedDeliveryDate: String? = null,
        assignedStaff: String? = null,
        paymentMethod: String = "CASH",
        nowEpochMs: Long = System.currentTimeMillis(),
    ): OrderEntity {
        // The quotation must exist, be allowed to move to CONVERTED and currently be ACCEPTED.
        val quote = quotationRepository.getById(quotationId)
            ?: throw IllegalStateException("Quotation $quotationId not found")
        // Two checks must both pass: the parsed status must allow a move to CONVERTED, and the raw
        // string must be exactly "ACCEPTED".
        QuotationTransitions.requireTransition(QuotationTransitions.parse(quote.status), QuotationStatus.CONVERTED)
        if (quote.status != "ACCEPTED")
            throw IllegalStateException("Only ACCEPTED quotations can convert (was ${quote.status})")
        // Arguments pass through unchanged, and the repository does all the order creation.
        return orderRepository.convertAcceptedQuotationToOrder(
            quotationId,
            advanceMinor,
            expectedDeliveryDate,
            assignedStaff,
            paymentMethod,
            nowEpochMs,
        )
    }

    /**
     * Unlike updateStatus, no transition check runs, and the repository result, which may be null,
     * is returned as is.
     */
    suspend fun updateProductionStatus(
        orderId: Long,
        productionStatus: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): OrderEntity? = orderRepository.updateProductionStatus(orderId, productionStatus, nowEpochMs)

    suspend fun updateStatus(
        orderId: Long,
        to: OrderStatus,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): OrderEntity? {
        val order = orderRepository.getById(orderId)
            ?: throw IllegalStateException("Order $orderId not found")
        val from = OrderTransitions.parse(order.status)
        // The check runs before the write, so the stored status is only changed after the move
        // from the current status has been checked.
        OrderTransitions.requireTransition(from, to)
        return orderRepository.updateStatus(orderId, to.name, nowEpochMs)
    }
}
