/*
 * Reports how much is still owed on one order. It asks OrderService for the due amount, then loads
 * the order itself only to learn its currency. It returns the raw minor-unit figure beside a
 * formatted one.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.OrderService

class GetOrderDueTool(private val orderService: OrderService) : BotTool {
    override val name = "get_order_due"
    override val description = "Return remaining due (minor units) for an order"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("orderId", "long"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.long("orderId")
        val due = orderService.getOrderDue(id)
        // The !! means that a null order from getOrder throws here instead of producing an Error
        // result, which differs from GetOrderTool's handling of a missing order.
        val currency = orderService.getOrder(id)!!.order.currencyCode
        // dueMinor stays in minor units. format is given the order's own currencyCode, as in
        // GetOrderTool.
        return ToolResult.Success(
            mapOf("orderId" to id, "dueMinor" to due, "dueFormatted" to MoneyFormat.format(due, currency)),
            summary = "due=${MoneyFormat.format(due, currency)}"
        )
    }
}
