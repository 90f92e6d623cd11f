/*
 * Offers the bot a tool that changes a staff task's status through a high-risk approval gate. It
 * first parses the target status and loads the task, then gives the gate a summary of the task's
 * title, current status and requested status, along with a block that performs the update and
 * reports the new status.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.StaffService
import com.renvato.angu.domain.service.TaskStatus

class UpdateTaskStatusTool(
    private val staff: StaffService,
    private val gate: ApprovalGate,
) : BotTool {
    override val name = "update_task_status"
    override val description = "Change a task status (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(ToolParam("taskId", "long"), ToolParam("status", "string"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.lng("taskId")
        // An unparseable or unknown status name returns an error before the task is looked up.
        val newStatus = try { TaskStatus.valueOf(params.str("status")) } catch (e: Exception) { return ToolResult.Error("Invalid status") }
        val t = staff.getTask(id) ?: return ToolResult.Error("Task $id not found")
        return gate.submitHighRisk(name, params, mapOf("taskId" to id, "title" to t.title, "from" to t.status, "to" to newStatus.name)) {
            val u = staff.updateTaskStatus(id, newStatus)
            ToolResult.Success(mapOf("taskId" to u.id, "status" to u.status), u.status)
        }
    }
}
