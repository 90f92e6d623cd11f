/*
 * Serves the task list as a low-risk bot tool that takes no parameters. It loads every staff
 * member and every task from StaffService and swaps each task's staffId for that person's name.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.StaffService

class ListTasksTool(
    private val staff: StaffService,
) : BotTool {
    override val name = "list_tasks"
    override val description = "List tasks / reminders"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = emptyList<ToolParam>()

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // If staff ids repeat, associate keeps the last name. A task whose staffId matches no
        // staff member gets a null staff entry.
        val names = staff.listStaff().associate { it.id to it.name }
        val tasks = staff.listTasks().map {
            mapOf(
                "id" to it.id, "title" to it.title, "status" to it.status,
                "dueDate" to it.dueDate, "dueTime" to it.dueTime, "staff" to names[it.staffId],
            )
        }
        return ToolResult.Success(data = mapOf("count" to tasks.size, "tasks" to tasks), summary = "${tasks.size} tasks")
    }
}
