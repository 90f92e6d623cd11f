/*
 * Drafts a quotation for a customer behind the high-risk approval gate, optionally with a single
 * line item. invoke reads customerId and builds a preview up front. The block handed to the gate
 * parses the amounts, creates the draft, sets its one line and tax when a description is present,
 * and then reads the quotation back to report its number, status and total. The read-back must
 * come after setDraftItems so that the reported total includes the line.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.QuotationLineDraft
import com.renvato.angu.domain.service.QuotationService

// ── Quotations ──

class DraftQuotationTool(
    private val quotationService: QuotationService,
    private val approvalGate: ApprovalGate,
) : BotTool {
    override val name = "draft_quotation"
    override val description = "Create a DRAFT quotation (requires approval); optional single line"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("customerId", "long"),
        ToolParam("description", "string", required = false),
        ToolParam("quantity", "string", required = false),
        ToolParam("rateMinor", "long", required = false),
        ToolParam("discountMinor", "long", required = false),
        ToolParam("taxMinor", "long", required = false),
        ToolParam("notes", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // customerId is read outside the gated block, so a missing or non-numeric id throws before
        // anything is submitted.
        val customerId = params.long("customerId")
        val preview = mapOf(
            "action" to "create_draft_quotation",
            "customerId" to customerId,
            "notes" to params.optionalString("notes"),
            "hasLine" to (params["description"] != null),
        )
        return approvalGate.submitHighRisk(name, params, preview) {
            // Amounts are in minor units, accept a number or numeric string, and default to 0
            // when absent. Non-numeric text throws here, before any draft is created.
            val rate = params["rateMinor"]?.let { (it as? Number)?.toLong() ?: it.toString().toLong() } ?: 0L
            val disc = params["discountMinor"]?.let { (it as? Number)?.toLong() ?: it.toString().toLong() } ?: 0L
            val tax = params["taxMinor"]?.let { (it as? Number)?.toLong() ?: it.toString().toLong() } ?: 0L
            val draft = quotationService.createDraft(customerId, notes = params.optionalString("notes"))
            val desc = params.optionalString("description")
            // A null or blank description creates a draft with no lines, and quantity, rates and
            // tax are then not used.
            if (!desc.isNullOrBlank()) {
                // Quantity is kept as text and defaults to "1"; a numeric 3 arrives as "3" through
                // toString.
                val qty = params.optionalString("quantity") ?: "1"
                // setDraftItems receives exactly one line, and the tax is passed once for the
                // whole draft rather than per line.
                quotationService.setDraftItems(
                    draft.id,
                    lines = listOf(
                        QuotationLineDraft(
                            description = desc,
                            quantity = qty,
                            rateMinor = rate,
                            discountMinor = disc,
                        )
                    ),
                    taxMinor = tax,
                )
            }
            // The !! throws NullPointerException if no quotation is found for the id that
            // createDraft just returned.
            val d = quotationService.getQuotation(draft.id)!!
            // The formatted total appears both in the data map and in the summary string.
            ToolResult.Success(
                mapOf(
                    "id" to d.quotation.id,
                    "number" to d.quotation.number,
                    "status" to d.quotation.status,
                    "totalMinor" to d.quotation.totalMinor,
                    "totalFormatted" to MoneyFormat.format(d.quotation.totalMinor, d.quotation.currencyCode),
                ),
                "draft ${d.quotation.number} ${MoneyFormat.format(d.quotation.totalMinor, d.quotation.currencyCode)}",
            )
        }
    }
}
