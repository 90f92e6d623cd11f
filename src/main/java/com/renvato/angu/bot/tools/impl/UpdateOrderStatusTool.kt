/*
 * Handles a bot request to change an order's status. It parses the target status, loads the order
 * to confirm it exists and records a from/to summary. It then passes the update as a block to
 * approvalGate.submitHighRisk and returns whatever that call returns. The checks made here cover
 * only the status name and whether the order exists.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.OrderStatus
import com.renvato.angu.domain.service.OrderService

class UpdateOrderStatusTool(
    private val orderService: OrderService,
    private val approvalGate: ApprovalGate
) : BotTool {
    override val name = "update_order_status"
    override val description = "Update order status with validated transitions (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("orderId", "long"),
        ToolParam("status", "string", description = "OPEN|PARTIALLY_PAID|PAID|FULFILLED|CANCELLED")
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val orderId = params.long("orderId")
        val statusStr = params.string("status")
        // Only valueOf is guarded, so an exception from params.string is not caught here. An
        // unknown or wrongly cased name becomes an Error that quotes the raw input.
        val targetStatus = try { OrderStatus.valueOf(statusStr) } catch (e: Exception) {
            return ToolResult.Error("Invalid status: $statusStr")
        }

        // Load to check validity before proposing
        val current = orderService.getOrder(orderId)
            ?: return ToolResult.Error("Order $orderId not found")

        val summary = mapOf(
            "orderId" to orderId,
            "orderNumber" to current.order.number,
            "from" to current.order.status,
            "to" to targetStatus.name
        )

        return approvalGate.submitHighRisk(name, params, summary) {
            // The service result is asserted non-null, so a null would throw NullPointerException
            // inside the block rather than return an Error.
            val updated = orderService.updateStatus(orderId, targetStatus)!!
            ToolResult.Success(
                mapOf("orderId" to updated.id, "orderNumber" to updated.number, "status" to updated.status),
                "${updated.number} -> ${updated.status}"
            )
        }
    }
}
