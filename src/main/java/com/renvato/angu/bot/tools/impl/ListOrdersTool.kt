/*
 * Summarises all orders for the bot: invoke maps each order from OrderService to its id, number,
 * status, customer and currency. Total and due amounts are included both as raw minor units and as
 * MoneyFormat strings, and the list is returned with its count.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.OrderService

class ListOrdersTool(
    private val orderService: OrderService
) : BotTool {

    override val name = "list_orders"
    override val description = "List all orders (summary)"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = emptyList<ToolParam>()

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // Each order is formatted with its own currencyCode, so in a list with several currencies
        // each order keeps its own currency rather than a shared one.
        val items = orderService.listOrders().map {
            mapOf(
                "id" to it.id,
                "number" to it.number,
                "status" to it.status,
                "totalMinor" to it.totalMinor,
                "dueMinor" to it.dueMinor,
                "totalFormatted" to MoneyFormat.format(it.totalMinor, it.currencyCode),
                "dueFormatted" to MoneyFormat.format(it.dueMinor, it.currencyCode),
                "customerId" to it.customerId,
                "currencyCode" to it.currencyCode
            )
        }
        return ToolResult.Success(
            data = mapOf("orders" to items, "count" to items.size),
            summary = "listed ${items.size}"
        )
    }
}
