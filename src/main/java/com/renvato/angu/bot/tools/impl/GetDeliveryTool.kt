/*
 * Exposes one delivery to the bot as a low-risk tool. It reads deliveryId from the params map and
 * loads the delivery with its items through DeliveryService. The result is flattened into a plain
 * map, and each item keeps only its order item link and delivered quantity.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.DeliveryService

class GetDeliveryTool(private val deliveryService: DeliveryService) : BotTool {
    override val name = "get_delivery"
    override val description = "Fetch one delivery with items"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("deliveryId", "long"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.long("deliveryId")
        // When the lookup returns null, the tool returns an Error result naming the id, so a
        // missing delivery is reported rather than thrown.
        val d = deliveryService.getDelivery(id) ?: return ToolResult.Error("Delivery $id not found")
        return ToolResult.Success(
            mapOf(
                "id" to d.delivery.id,
                "number" to d.delivery.number,
                "orderId" to d.delivery.orderId,
                "status" to d.delivery.status,
                "scheduledDate" to d.delivery.scheduledDate,
                "addressText" to d.delivery.addressText,
                "itemCount" to d.items.size,
                "items" to d.items.map { mapOf("orderItemId" to it.orderItemId, "quantityDelivered" to it.quantityDelivered) }
            ),
            summary = d.delivery.number
        )
    }
}
