/*
 * Offers customer creation as a high-risk bot tool: it trims and checks the name, builds a
 * preview, and passes the real insert to the approval gate as a block.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.CustomerService

class AddCustomerTool(
    private val customers: CustomerService,
    private val gate: ApprovalGate,
) : BotTool {
    override val name = "add_customer"
    override val description = "Create a customer (requires approval)"
    /**
     * Because ToolRegistry audits only LOW-risk successes, a success from this tool is not audited
     * there.
     */
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("name", "string"),
        ToolParam("phone", "string", required = false),
        ToolParam("address", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val name = params.str("name").trim()
        // A blank trimmed name returns an Error before the gate is reached, so nothing is
        // submitted.
        if (name.isBlank()) return ToolResult.Error("Name required")

        val preview = mapOf(
            "name" to name,
            "phone" to params.optStr("phone"),
            "address" to params.optStr("address"),
        )

        // This tool never runs the block itself; the gate decides when it runs.
        return gate.submitHighRisk(
            toolName = this.name,
            params = params,
            preview = preview,
        ) {
            // Phone and address are read from params again, while the name is the trimmed one.
            val id = customers.add(name, params.optStr("phone"), params.optStr("address"))
            ToolResult.Success(
                data = mapOf("customerId" to id, "name" to name),
                summary = "customer $name",
            )
        }
    }
}
