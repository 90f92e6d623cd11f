/*
 * Answers a bot lookup for unpaid order balances by fetching rows from ReminderService, summing
 * the amounts per currency and returning the count, those totals and a short map per order.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.ReminderService

/** Lookup only. */
class ListOutstandingDuesTool(private val reminders: ReminderService) : BotTool {
    override val name = "list_outstanding_dues"
    override val description = "All orders with remaining due (oldest first)"
    override val paramSchema: List<ToolParam> = emptyList()
    override val riskLevel = RiskLevel.LOW

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val rows = reminders.outstandingDues()
        // Sums per currency code so currencies never mix: rows of USD 500 and 250 plus EUR 100
        // give {USD=750, EUR=100}, still in minor units.
        val totals = rows.groupBy { it.currencyCode }
            .mapValues { (_, list) -> list.sumOf { it.dueMinor } }
        return ToolResult.Success(
            data = mapOf(
                "count" to rows.size,
                "totals" to totals,
                "rows" to rows.map {
                    // Each row's amount is formatted with its own currency for display.
                    mapOf(
                        "orderId" to it.orderId,
                        "number" to it.orderNumber,
                        "customerName" to it.customerName,
                        "dueText" to MoneyFormat.format(it.dueMinor, it.currencyCode),
                    )
                },
            ),
            summary = "${rows.size} dues",
        )
    }
}
