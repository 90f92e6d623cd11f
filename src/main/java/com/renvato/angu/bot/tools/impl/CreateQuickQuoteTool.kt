/*
 * Builds a draft quotation from a tool call. It validates the customer and the lines, fixes the
 * currency and discount, and submits a preview with a creation block to the approval gate. The
 * block creates the quote and replies with the quotation's id, number and formatted total.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.CustomerService
import com.renvato.angu.domain.service.QuickDocumentService

class CreateQuickQuoteTool(
    private val quick: QuickDocumentService,
    private val customers: CustomerService,
    private val gate: ApprovalGate,
) : BotTool {
    override val name = "create_quick_quote"
    override val description = "Create a DRAFT quotation with lines; totals computed by repository (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("customerId", "long"),
        ToolParam("lines", "list"),
        ToolParam("currency", "string"),
        ToolParam("discountMinor", "long", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val cid = params.lng("customerId")
        // An unknown customer returns an error before anything is submitted to the gate.
        val customer = customers.get(cid) ?: return ToolResult.Error("Customer $cid not found")
        val lines = try {
            params.lines()
        } catch (e: Exception) {
            // Any exception from parsing the lines is reported as an error result, falling back to
            // "Bad lines" when the message is null.
            return ToolResult.Error(e.message ?: "Bad lines")
        }
        val cur = params.optStr("currency") ?: MoneyFormat.baseCurrency
        // The discount is read once, so the preview and the created quote use the same value. An
        // absent discount becomes 0.
        val discount = params.optLng("discountMinor") ?: 0L
        val preview = mapOf(
            "customer" to customer.name,
            "lineCount" to lines.size,
            "currency" to cur,
            "discountMinor" to discount,
        )
        return gate.submitHighRisk(name, params, preview) {
            // Only the quotation part of the returned value is used in the reply.
            val pair = quick.createQuote(
                customerId = cid,
                lines = lines,
                currencyCode = cur,
                discountMinor = discount,
            )
            ToolResult.Success(
                mapOf(
                    "quotationId" to pair.quotation.id,
                    "number" to pair.quotation.number,
                    "totalText" to MoneyFormat.format(pair.quotation.totalMinor, pair.quotation.currencyCode),
                ),
                summary = pair.quotation.number,
            )
        }
    }
}
