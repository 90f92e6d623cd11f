/*
 * Turns a tool call into a sale order: it resolves the customer, parses the lines and picks the
 * currency, then hands a preview and a creation block to the approval gate. Bad input is caught
 * before the gate and returned as ToolResult.Error. The block creates the order and returns its
 * id, number and formatted total and due amounts.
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

class CreateQuickOrderTool(
    private val quick: QuickDocumentService,
    private val customers: CustomerService,
    private val gate: ApprovalGate,
) : BotTool {
    override val name = "create_quick_order"
    override val description = "Create an order (sale) directly with lines and optional paid-now amount (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("customerId", "long"),
        ToolParam("lines", "list"),
        ToolParam("currency", "string"),
        ToolParam("discountMinor", "long", required = false),
        ToolParam("advanceMinor", "long", required = false),
        ToolParam("notes", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val cid = params.lng("customerId")
        // The customer is looked up here so that the preview can show a name instead of the raw
        // id.
        val customer = customers.get(cid) ?: return ToolResult.Error("Customer $cid not found")
        val lines = try {
            params.lines()
        } catch (e: Exception) {
            // A parsing exception becomes an error result with its message, or "Bad lines" when
            // the message is null.
            return ToolResult.Error(e.message ?: "Bad lines")
        }
        // The same fallback currency reaches both the preview and the order.
        val cur = params.optStr("currency") ?: MoneyFormat.baseCurrency
        val adv = params.optLng("advanceMinor") ?: 0L
        // The preview omits the discount and the notes.
        val preview = mapOf(
            "customer" to customer.name,
            "lineCount" to lines.size,
            "currency" to cur,
            "advanceMinor" to adv,
        )
        return gate.submitHighRisk(name, params, preview) {
            val order = quick.createOrder(
                customerId = cid,
                lines = lines,
                currencyCode = cur,
                discountMinor = params.optLng("discountMinor") ?: 0L,
                advanceMinor = params.optLng("advanceMinor") ?: 0L,
                notes = params.optStr("notes"),
            )
            ToolResult.Success(
                mapOf(
                    "orderId" to order.id,
                    "number" to order.number,
                    "totalText" to MoneyFormat.format(order.totalMinor, order.currencyCode),
                    "dueText" to MoneyFormat.format(order.dueMinor, order.currencyCode),
                ),
                summary = order.number,
            )
        }
    }
}
