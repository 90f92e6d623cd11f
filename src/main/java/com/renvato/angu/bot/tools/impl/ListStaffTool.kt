/*
 * Lists staff members for the bot by reading them from StaffService and copying id, name, role and
 * the active flag into plain maps, alongside the total count.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.StaffService

/** Lookup only; no mutation. */
class ListStaffTool(private val staff: StaffService) : BotTool {
    override val name = "list_staff"
    override val description = "List staff members"
    override val paramSchema: List<ToolParam> = emptyList()
    override val riskLevel = RiskLevel.LOW

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // The tool applies no filter on active; each member the service returns is listed with its
        // flag.
        val list = staff.listStaff()
        // An empty list gives count 0 and summary "0 staff".
        return ToolResult.Success(
            data =
                mapOf(
                    "count" to list.size,
                    "staff" to
                        list.map { s ->
                            mapOf(
                                "id" to s.id,
                                "name" to s.name,
                                "role" to s.role,
                                "active" to s.active,
                            )
                        },
                ),
            summary = "${list.size} staff",
        )
    }
}
