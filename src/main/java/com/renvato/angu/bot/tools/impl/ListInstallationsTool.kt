/*
 * Returns every installation job to the bot: invoke calls InstallationService with no filter and
 * reduces each job to its id, number, order id, status and scheduled date. It then wraps the list
 * with its count.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.InstallationService

class ListInstallationsTool(
    private val installationService: InstallationService
) : BotTool {

    override val name = "list_installations"
    override val description = "List all installation jobs"
    override val riskLevel = RiskLevel.LOW
    /**
     * With no declared parameters, invoke never reads the map it is given.
     */
    override val paramSchema = emptyList<ToolParam>()

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val items = installationService.listInstallations()
            .map {
                mapOf(
                    "id" to it.id,
                    "number" to it.number,
                    "orderId" to it.orderId,
                    "status" to it.status,
                    "scheduledDate" to it.scheduledDate
                )
            }
        // An empty service result still succeeds, with count 0.
        return ToolResult.Success(
            data = mapOf("installations" to items, "count" to items.size),
            summary = "listed ${items.size}"
        )
    }
}
