/*
 * Gives the bot an order's fulfilment state as computed by DeliveryService. It returns the order's
 * id, number and status alongside the derived fulfilment value, and uses that value alone as the
 * summary.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.DeliveryService

class GetOrderFulfilmentTool(private val deliveryService: DeliveryService) : BotTool {
    override val name = "get_order_fulfilment"
    override val description = "Derived fulfilment status for an order (NOT/PARTIAL/FULLY)"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("orderId", "long"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val orderId = params.long("orderId")
        val status = deliveryService.getOrderFulfilment(orderId)
        // fulfilmentStatus is passed by its name property, so both the map value and the summary
        // carry that name string, while orderStatus goes into the map unconverted.
        return ToolResult.Success(
            mapOf(
                "orderId" to status.orderId,
                "orderNumber" to status.orderNumber,
                "orderStatus" to status.orderStatus,
                "fulfilmentStatus" to status.fulfilmentStatus.name
            ),
            summary = status.fulfilmentStatus.name
        )
    }
}
