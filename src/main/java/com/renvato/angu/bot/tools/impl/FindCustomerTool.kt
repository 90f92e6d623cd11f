/*
 * Looks up customers by a free-text query and returns the match count together with each
 * customer's id, name, phone and address. The tool is marked low risk and calls the service
 * directly, with no approval gate.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.CustomerService

class FindCustomerTool(private val customers: CustomerService) : BotTool {
    override val name = "find_customer"
    override val description = "Find customers by name or phone"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("query", "string"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val list = customers.find(params.str("query"))
        return ToolResult.Success(
            mapOf(
                "count" to list.size,
                "customers" to list.map {
                    // Only these four fields are copied out of each customer. No match gives a
                    // count of 0 and an empty list.
                    mapOf("id" to it.id, "name" to it.name, "phone" to it.phone, "address" to it.address)
                },
            ),
            "found ${list.size}",
        )
    }
}
