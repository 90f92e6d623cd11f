/*
 * Records a payment in two steps, and the payment is written only inside the gated block. The
 * preview runs first, and any failure there returns an error before the gate is reached. The
 * preview map then travels with the raw params into submitHighRisk.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.PaymentService
import com.renvato.angu.domain.service.ReminderService

/**
 * Records a payment against an open order. The payment is previewed first (overpayment
 * is blocked there) and then submitted through the approval gate.
 */
class RecordCustomerPaymentTool(
    private val payments: PaymentService,
    private val reminders: ReminderService,
    private val gate: ApprovalGate,
) : BotTool {

    override val name = "record_customer_payment"
    override val description = "Record a payment for a customer against a specific open order (overpayment blocked; requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("orderId", "long"),
        ToolParam("amountMinor", "long"),
        ToolParam("method", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val orderId = params.lng("orderId")
        val amount = params.lng("amountMinor")
        // If no method is given, the payment is recorded as "CASH".
        val method = params.optStr("method") ?: "CASH"
        // Any Throwable from the preview is turned into ToolResult.Error, including rejections
        // such as an overpayment. Its message is used, or "Preview failed" when the message is
        // null.
        val preview = try { payments.previewAddPayment(orderId, amount, method) }
        catch (e: Throwable) { return ToolResult.Error(e.message ?: "Preview failed") }

        // addPayment runs only within the block handed to the gate, so whether and when the write
        // happens is up to submitHighRisk.
        return gate.submitHighRisk(name, params, preview) {
            val pid = payments.addPayment(orderId, amount, method)
            ToolResult.Success(
                data = mapOf("paymentId" to pid, "orderId" to orderId, "resultingDueMinor" to preview["resultingDueMinor"]),
                summary = "payment $pid",
            )
        }
    }
}
