/*
 * Completes an installation through the approval gate: it loads the installation, normalises the
 * sign-off flag and hands a preview plus a completion block to submitHighRisk, returning that
 * call's result. The block moves a SCHEDULED job to IN_PROGRESS, then completes it with every
 * checklist item.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.InstallationStatus
import com.renvato.angu.domain.service.InstallationService

/** @AI_CONTEXT HIGH risk — mark job COMPLETED with sign-off. */
class CompleteInstallationTool(
    private val installationService: InstallationService,
    private val approvalGate: ApprovalGate,
) : BotTool {
    override val name = "complete_installation"
    override val description = "Mark installation COMPLETED with note and sign-off (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("installationId", "long"),
        ToolParam("completionNote", "string", required = false),
        ToolParam("customerSignOff", "boolean", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val id = params.long("installationId")
        // A missing installation returns an Error before the approval gate is reached, so nothing
        // is submitted for an unknown id.
        val detail = installationService.getInstallation(id)
            ?: return ToolResult.Error("Installation $id not found")
        // Accepts a real Boolean or a case-insensitive "true" string; "TRUE" gives true, while
        // "yes", numbers or an absent value all give false.
        val signOff = when (val v = params["customerSignOff"]) {
            is Boolean -> v
            is String -> v.equals("true", ignoreCase = true)
            null -> false
            else -> false
        }
        val preview = mapOf(
            "installationId" to id,
            "number" to detail.installation.number,
            "customerSignOff" to signOff,
        )
        return approvalGate.submitHighRisk(name, params, preview) {
            // Auto-advance SCHEDULED → IN_PROGRESS then complete.
            if (detail.installation.status == "SCHEDULED") {
                // Status is taken from the detail loaded before submission; it is not reloaded
                // inside the block.
                installationService.updateStatus(id, InstallationStatus.IN_PROGRESS)
            }
            // All checklist ids from that detail count as done; an empty checklist sends an empty
            // set.
            val allProofs = detail.checklist.map { it.id }.toSet()
            // A missing completionNote becomes an empty string.
            val updated = installationService.completeInstallation(
                installationId = id,
                completionNote = params.optionalString("completionNote").orEmpty(),
                customerSignOff = signOff,
                checklistDoneIds = allProofs,
            )
            ToolResult.Success(
                data = mapOf(
                    "installationId" to updated.id,
                    "status" to updated.status,
                    "customerSignOff" to updated.customerSignOff,
                ),
                summary = updated.number,
            )
        }
    }
}
