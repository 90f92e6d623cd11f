/*
 * Accepts a quotation and converts it to an order in one step by passing a block to the approval
 * gate; unlike the preview-based conversion tool, it loads nothing before submission. The block
 * calls QuickDocumentService.convertQuote and returns only the order id and number.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.QuickDocumentService

/** @AI_CONTEXT HIGH risk — one-tap accept and convert quotation to order (approval). */
class ConvertQuoteOneTapTool(
    private val quick: QuickDocumentService,
    private val gate: ApprovalGate,
) : BotTool {
    override val name = "convert_quote_one_tap"
    override val description =
        "Mark a DRAFT/SENT/ACCEPTED quotation accepted and convert to an order (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("quotationId", "long"),
        ToolParam("advanceMinor", "long", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.lng("quotationId")
        // The preview holds only the quotation id, as no quotation data is loaded before
        // submission.
        return gate.submitHighRisk(name, params, mapOf("quotationId" to id)) {
            // An absent advanceMinor is passed as 0.
            val order = quick.convertQuote(id, params.optLng("advanceMinor") ?: 0L)
            ToolResult.Success(
                data = mapOf("orderId" to order.id, "number" to order.number),
                summary = order.number,
            )
        }
    }
}
