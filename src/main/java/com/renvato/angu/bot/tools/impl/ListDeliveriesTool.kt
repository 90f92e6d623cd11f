/*
 * Lists deliveries for the bot: invoke reads two optional string filters and hands them unchanged
 * to DeliveryService. Each returned delivery is reduced to its id, number, order id, scheduled
 * date and status, and the list is returned with a count.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.DeliveryService

class ListDeliveriesTool(
    private val deliveryService: DeliveryService
) : BotTool {

    override val name = "list_deliveries"
    override val description = "List deliveries filtered by optional date (yyyy-MM-dd) and status"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf<ToolParam>(
        ToolParam("date", "string", required = false),
        ToolParam("status", "string", required = false)
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // Neither filter is parsed or checked here, so the date format is left to the service.
        val date = params.optionalString("date")
        val status = params.optionalString("status")
        val items = deliveryService.listDeliveries(date, status)
            .map {
                mapOf(
                    "id" to it.id,
                    "number" to it.number,
                    "orderId" to it.orderId,
                    "scheduledDate" to it.scheduledDate,
                    "status" to it.status
                )
            }
        // count always equals the list length, and the summary reports the same number.
        return ToolResult.Success(
            data = mapOf("deliveries" to items, "count" to items.size),
            summary = "listed ${items.size}"
        )
    }
}
