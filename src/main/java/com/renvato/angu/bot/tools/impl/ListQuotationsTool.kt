/*
 * Returns every quotation from QuotationService to the bot as a list of summary maps plus their
 * count; the params map is ignored.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.QuotationService

class ListQuotationsTool(private val quotationService: QuotationService) : BotTool {
    override val name: String = "list_quotations"
    override val description: String = "List all quotations (summary)"
    override val riskLevel: RiskLevel = RiskLevel.LOW
    override val paramSchema: List<ToolParam> = emptyList()

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val quotations = quotationService.listQuotations()
        // Each map carries totalMinor for arithmetic and totalFormatted for display, formatted
        // with that quotation's own currency code, while status and customerId pass through as the
        // service returns them.
        val list = quotations.map {
            mapOf(
                "id" to it.id,
                "number" to it.number,
                "status" to it.status,
                "totalMinor" to it.totalMinor,
                "totalFormatted" to MoneyFormat.format(it.totalMinor, it.currencyCode),
                "customerId" to it.customerId,
            )
        }
        // The count equals the list size, so an empty service result gives count 0 and summary
        // "listed 0".
        return ToolResult.Success(
            data = mapOf(
                "quotations" to list,
                "count" to list.size,
            ),
            summary = "listed ${list.size}",
        )
    }
}
