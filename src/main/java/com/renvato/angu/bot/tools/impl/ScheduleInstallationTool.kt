/*
 * Builds an approval-gated request that creates an installation job for an order. invoke builds a
 * preview from the service plus the requested date, and returns an Error if that fails. It then
 * normalizes checklist and deliveryId, and hands params, preview and a scheduling block to the
 * gate. The scheduleInstallation call and the Success map of id, number and status happen only
 * inside that block.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.InstallationService

/**
 * Create installation job (needs approval). params: orderId, scheduledDate,
 * checklist(List<String>?), deliveryId(Long?), assignedStaff(String?)
 * → installationService.scheduleInstallation(orderId, scheduledDate, checklist,
 *     deliveryId, null, assignedStaff, null, ...)
 */
class ScheduleInstallationTool(
    private val installationService: InstallationService,
    private val approvalGate: ApprovalGate,
) : BotTool {
    override val name = "schedule_installation"
    override val description = "Schedule an installation job with checklist labels (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("orderId", "long"),
        ToolParam("scheduledDate", "string"),
        ToolParam("checklist", "list", required = false, description = "list of label strings"),
        ToolParam("deliveryId", "long", required = false),
        ToolParam("assignedStaff", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val orderId = params.long("orderId")

        // Any exception from the preview, or from reading scheduledDate, becomes an Error carrying
        // its message, or "Preview failed" when it has none; the return leaves invoke before
        // anything reaches the gate.
        val preview = runCatching {
            installationService.previewSchedule(orderId) +
                mapOf("scheduledDate" to params.string("scheduledDate"))
        }.getOrElse { return ToolResult.Error(it.message ?: "Preview failed") }

        // A missing or non-list value gives an empty list, and elements are stringified, so [1,
        // "A", null] becomes ["1", "A", "null"].
        val checklist = (params["checklist"] as? List<*>)?.map { it.toString() }.orEmpty()
        // Accepts numbers or numeric strings: 12.9 gives 12, "12" gives 12, and "abc" or a missing
        // key gives null.
        val deliveryId = when (val v = params["deliveryId"]) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }

        return approvalGate.submitHighRisk(name, params, preview) {
            val job = installationService.scheduleInstallation(
                orderId = orderId,
                scheduledDate = params.string("scheduledDate"),
                checklistLabels = checklist,
                deliveryId = deliveryId,
                assignedStaff = params.optionalString("assignedStaff"),
            )
            ToolResult.Success(
                data = mapOf("installationId" to job.id, "number" to job.number, "status" to job.status),
                summary = job.number,
            )
        }
    }
}
