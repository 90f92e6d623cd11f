/*
 * Converts an accepted quotation into an order in two stages: orderService.previewConvert builds
 * the preview, and if it fails the call ends with an Error before approval is involved. The
 * preview and a block calling convertAcceptedQuotation then go to submitHighRisk, whose result is
 * returned.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.OrderService

/** @AI_CONTEXT HIGH risk — approval required; uses OrderService.convertAcceptedQuotation only. */
class ConvertQuotationToOrderTool(
    private val orderService: OrderService,
    private val approvalGate: ApprovalGate,
) : BotTool {
    override val name = "convert_quotation_to_order"
    override val description = "Convert an ACCEPTED quotation into an order (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("quotationId", "long"),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.long("quotationId")
        val preview = try {
            orderService.previewConvert(id)
        } catch (e: Throwable) {
            // Any Throwable from the preview becomes an Error carrying its message, or "Preview
            // failed" when the message is null.
            return ToolResult.Error(e.message ?: "Preview failed")
        }
        return approvalGate.submitHighRisk(name, params, preview) {
            // Exceptions from the conversion are not caught here, unlike those from the preview.
            val order = orderService.convertAcceptedQuotation(id)
            // Amounts are returned both as raw minor units and formatted with the order's currency
            // code; the summary reads "created", the order number, then the formatted total.
            ToolResult.Success(
                data = mapOf(
                    "orderId" to order.id,
                    "orderNumber" to order.number,
                    "status" to order.status,
                    "totalMinor" to order.totalMinor,
                    "dueMinor" to order.dueMinor,
                    "totalFormatted" to MoneyFormat.format(order.totalMinor, order.currencyCode),
                    "dueFormatted" to MoneyFormat.format(order.dueMinor, order.currencyCode),
                    "sourceQuotationId" to order.sourceQuotationId,
                ),
                summary = "created ${order.number} ${MoneyFormat.format(order.totalMinor, order.currencyCode)}",
            )
        }
    }
}
