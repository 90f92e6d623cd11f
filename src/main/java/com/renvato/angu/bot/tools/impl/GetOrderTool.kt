/*
 * Exposes one order to the bot as a low-risk tool. It loads the order and its items through
 * OrderService. It returns the header fields, raw minor-unit amounts, amounts formatted in the
 * order's own currency and an item count, plus a one-line summary.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.OrderService

class GetOrderTool(private val orderService: OrderService) : BotTool {
    override val name = "get_order"
    override val description = "Fetch one order with items"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("orderId", "long"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.long("orderId")
        // A missing order becomes an Error result that names the id.
        val detail = orderService.getOrder(id) ?: return ToolResult.Error("Order $id not found")
        val o = detail.order
        // Only totalMinor and dueMinor get formatted strings, each made with the order's
        // currencyCode, and paidMinor stays in minor units. Items are counted but not listed,
        // unlike GetDeliveryTool.
        return ToolResult.Success(
            mapOf(
                "id" to o.id,
                "number" to o.number,
                "status" to o.status,
                "customerId" to o.customerId,
                "totalMinor" to o.totalMinor,
                "paidMinor" to o.paidMinor,
                "dueMinor" to o.dueMinor,
                "totalFormatted" to MoneyFormat.format(o.totalMinor, o.currencyCode),
                "dueFormatted" to MoneyFormat.format(o.dueMinor, o.currencyCode),
                "sourceQuotationId" to o.sourceQuotationId,
                "currencyCode" to o.currencyCode,
                "itemCount" to detail.items.size
            ),
            summary = "order ${o.number} total ${MoneyFormat.format(o.totalMinor, o.currencyCode)} due ${MoneyFormat.format(o.dueMinor, o.currencyCode)}"
        )
    }
}
