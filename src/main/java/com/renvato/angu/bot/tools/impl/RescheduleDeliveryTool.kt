/*
 * Exposes delivery rescheduling as a bot tool. invoke first looks up the delivery, then builds a
 * preview of its number with the old and new dates. It then hands the parameters, the preview and
 * a rescheduling block to the approval gate and returns whatever submitHighRisk returns. An
 * unknown id ends with an error before the gate is reached.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.DeliveryService

class RescheduleDeliveryTool(
    private val deliveryService: DeliveryService,
    private val approvalGate: ApprovalGate,
) : BotTool {
    override val name = "reschedule_delivery"
    override val description = "Reschedule a delivery date/window (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("deliveryId", "long"),
        ToolParam("scheduledDate", "string"),
        ToolParam("timeWindow", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val deliveryId = params.long("deliveryId")
        // A null lookup returns an error result, so nothing is submitted for approval.
        val existing = deliveryService.getDelivery(deliveryId) ?: return ToolResult.Error("Delivery $deliveryId not found")
        // fromDate is the stored date and toDate is the requested string, so the preview shows
        // both sides of the change.
        val preview = mapOf(
            "deliveryId" to deliveryId,
            "number" to existing.delivery.number,
            "fromDate" to existing.delivery.scheduledDate,
            "toDate" to params.string("scheduledDate"),
        )
        // The block captures deliveryId and the same params map, and reads scheduledDate and
        // timeWindow again when it runs.
        return approvalGate.submitHighRisk(name, params, preview) {
            // The !! throws a NullPointerException if reschedule returns null; it does not produce
            // a ToolResult.Error.
            val d = deliveryService.reschedule(
                deliveryId = deliveryId,
                scheduledDate = params.string("scheduledDate"),
                timeWindow = params.optionalString("timeWindow"),
            )!!
            // The delivery number is passed as a second argument alongside the map of id, date and
            // status.
            ToolResult.Success(mapOf("deliveryId" to d.id, "scheduledDate" to d.scheduledDate, "status" to d.status), d.number)
        }
    }
}
