/*
 * Looks up a single quotation for the bot: invoke reads quotationId from the parameter map, asks
 * QuotationService for the quotation detail and flattens its header into a plain map. Amounts stay
 * in minor units, with only the total also rendered through MoneyFormat, and the line items are
 * reduced to their count.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.QuotationService

class GetQuotationTool(
    private val quotationService: QuotationService
) : BotTool {

    override val name = "get_quotation"
    override val description = "Fetch one quotation with items"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf<ToolParam>(
        ToolParam("quotationId", "long", description = "Quotation id")
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.long("quotationId")
        // An id the service does not find ends here as ToolResult.Error carrying that id, so no
        // detail is built.
        val detail = quotationService.getQuotation(id)
            ?: return ToolResult.Error("Quotation $id not found")
        val q = detail.quotation
        // The summary repeats the formatted total, using the quotation's own currency code.
        return ToolResult.Success(
            data = mapOf(
                "id" to q.id,
                "number" to q.number,
                "status" to q.status,
                "customerId" to q.customerId,
                "subtotalMinor" to q.subtotalMinor,
                "discountMinor" to q.discountMinor,
                "taxMinor" to q.taxMinor,
                "totalMinor" to q.totalMinor,
                "totalFormatted" to MoneyFormat.format(q.totalMinor, q.currencyCode),
                "itemCount" to detail.items.size
            ),
            summary = "quotation ${q.number} ${MoneyFormat.format(q.totalMinor, q.currencyCode)}"
        )
    }
}
