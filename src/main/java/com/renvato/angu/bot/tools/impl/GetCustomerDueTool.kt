/*
 * Reports what one customer still owes. It filters the reminder service's outstanding dues down to
 * that customer, sums them per currency and lists each open order with its raw minor amount and
 * formatted text. If the customer does not exist, an Error result is returned before any dues are
 * read.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.CustomerService
import com.renvato.angu.domain.service.ReminderService

class GetCustomerDueTool(
    private val customers: CustomerService,
    private val reminders: ReminderService,
) : BotTool {
    override val name = "get_customer_due"
    override val description = "Outstanding due for one customer, with open orders (amounts from stored order dues)"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("customerId", "long"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.lng("customerId")
        val c = customers.get(id) ?: return ToolResult.Error("Customer $id not found")
        val rows = reminders.outstandingDues().filter { it.customerId == id }
        // Amounts are summed within each currency and never across currencies. For example, rows
        // of 500 and 300 in currency A plus 100 in currency B give {A=800, B=100}, which the next
        // line joins as "A-text + B-text".
        val totals = rows.groupBy { it.currencyCode }.mapValues { (_, v) -> v.sumOf { it.dueMinor } }
        // With no outstanding rows, the text is a formatted zero from the single-argument format
        // overload.
        val totalsText = if (totals.isEmpty()) MoneyFormat.format(0L)
            else totals.entries.joinToString(" + ") { (cur, amt) -> MoneyFormat.format(amt, cur) }
        val data = mapOf(
            "customerId" to id,
            "customerName" to c.name,
            "totals" to totals,
            "totalsText" to totalsText,
            "orders" to rows.map {
                mapOf(
                    "orderId" to it.orderId, "number" to it.orderNumber,
                    "dueMinor" to it.dueMinor, "currency" to it.currencyCode,
                    "dueText" to MoneyFormat.format(it.dueMinor, it.currencyCode),
                )
            },
        )
        return ToolResult.Success(data, "due for ${c.name}")
    }
}
