/*
 * Records a payment against an order through an approval gate. The order id, amount in minor units
 * and method are read from the parameter map, and the payment service builds a preview first. That
 * preview goes to the approval gate along with a block, and the block is the only place that calls
 * addPayment. The success result reuses the preview's resulting paid and due figures instead of
 * reading them again after the write.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.PaymentService

class AddPaymentTool(
    private val paymentService: PaymentService,
    private val approvalGate: ApprovalGate
) : BotTool {

    override val name: String = "add_payment"
    override val description: String =
        "Record a payment against an order (updates paid/due; requires approval)"
    override val riskLevel: RiskLevel = RiskLevel.HIGH
    /**
     * The method string carries its allowed values only as a description, while reference and
     * notes may be left out.
     */
    override val paramSchema: List<ToolParam> = listOf(
        ToolParam("orderId", "long"),
        ToolParam("amountMinor", "long"),
        ToolParam(
            "method",
            "string",
            description = "CASH|CARD|BANK_TRANSFER|CHEQUE|OTHER"
        ),
        ToolParam("reference", "string", required = false),
        ToolParam("notes", "string", required = false)
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val orderId = params.long("orderId")
        val amountMinor = params.long("amountMinor")
        val method = params.string("method")

        // Any Throwable from the preview turns into an error result, and the early return means
        // nothing reaches the approval gate.
        val preview: Map<String, Any?> = try {
            paymentService.previewAddPayment(orderId, amountMinor, method)
        } catch (e: Throwable) {
            return ToolResult.Error(e.message ?: "Preview failed")
        }

        // The payment is only recorded once the approval gate lets it through.
        return approvalGate.submitHighRisk(name, params, preview) {
            val paymentId = paymentService.addPayment(
                orderId = orderId,
                amountMinor = amountMinor,
                method = method,
                reference = params.optionalString("reference"),
                notes = params.optionalString("notes")
            )
            // The resulting due and paid values come from the preview taken before approval, and
            // they are null if the preview map lacks those keys.
            ToolResult.Success(
                mapOf(
                    "paymentId" to paymentId,
                    "orderId" to orderId,
                    "amountMinor" to amountMinor,
                    "method" to method,
                    "resultingDueMinor" to preview["resultingDueMinor"],
                    "resultingPaidMinor" to preview["resultingPaidMinor"]
                ),
                "payment ${amountMinor} on order $orderId"
            )
        }
    }
}
