/*
 * Exposes task creation as a high-risk bot tool: invoke reads the title, builds a preview and
 * hands the approval gate a block that calls StaffService.createTask and reports the new task's id
 * and title. Staff, order, customer, due date and due time are all optional and pass through as
 * given.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.StaffService

// ── Staff tools ──

class CreateTaskTool(
    private val staff: StaffService,
    private val gate: ApprovalGate,
) : BotTool {
    override val name = "create_task"
    override val description = "Create a task / reminder, optionally for a staff member (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("title", "string"), ToolParam("staffId", "long", required = false),
        ToolParam("customerId", "long", required = false), ToolParam("orderId", "long", required = false),
        ToolParam("dueDate", "string", required = false), ToolParam("dueTime", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val title = params.str("title")
        // The preview shows only title, due date, due time and staff id; orderId and customerId
        // reach createTask but are left out of it.
        val preview = mapOf(
            "title" to title,
            "dueDate" to params.optStr("dueDate"),
            "dueTime" to params.optStr("dueTime"),
            "staffId" to params.optLng("staffId"),
        )
        return gate.submitHighRisk(name, params, preview) {
            val t = staff.createTask(
                title,
                params.optLng("staffId"),
                params.optLng("orderId"),
                params.optLng("customerId"),
                params.optStr("dueDate"),
                params.optStr("dueTime"),
            )
            // The summary string carries only the id, so a new task with id 42 gives "task 42".
            ToolResult.Success(mapOf("taskId" to t.id, "title" to t.title), "task ${t.id}")
        }
    }
}
