/*
 * Exposes scheduling a delivery for an order as a bot tool. invoke reads the order id and lines,
 * then builds a preview from previewSchedule plus the requested date and address. It passes the
 * parameters, the preview and a scheduling block to the approval gate. The block creates the
 * delivery and maps it to a success result. Any exception while building the preview becomes an
 * error result, and nothing is submitted.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.DeliveryService

class ScheduleDeliveryTool(
    private val deliveryService: DeliveryService,
    private val approvalGate: ApprovalGate,
) : BotTool {
    override val name = "schedule_delivery"
    override val description = "Schedule a delivery with lines (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("orderId", "long"),
        ToolParam("scheduledDate", "string"),
        ToolParam("addressText", "string"),
        ToolParam("lines", "list", description = "[{orderItemId, quantityDelivered}]"),
        ToolParam("timeWindow", "string", required = false),
        ToolParam("assignedStaff", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val orderId = params.long("orderId")
        // The lines are parsed once here, so the preview count and the later scheduleDelivery call
        // use the same list.
        val lines = params.lineList("lines")
        // runCatching covers previewSchedule and both string reads. The return inside getOrElse
        // exits invoke with the exception message, or with "Preview failed" when the message is
        // null.
        val preview = runCatching {
            // With map plus, the scheduledDate and addressText entries replace any same-named keys
            // from previewSchedule's map.
            deliveryService.previewSchedule(orderId, lines.size) + mapOf(
                "scheduledDate" to params.string("scheduledDate"),
                "addressText" to params.string("addressText"),
            )
        }.getOrElse { e -> return ToolResult.Error(e.message ?: "Preview failed") }

        // The block reuses orderId and lines from above and reads the optional timeWindow and
        // assignedStaff when it runs.
        return approvalGate.submitHighRisk(name, params, preview) {
            val d = deliveryService.scheduleDelivery(
                orderId = orderId,
                scheduledDate = params.string("scheduledDate"),
                addressText = params.string("addressText"),
                lines = lines,
                timeWindow = params.optionalString("timeWindow"),
                assignedStaff = params.optionalString("assignedStaff"),
            )
            // The delivery number appears both in the result map and as the second argument.
            ToolResult.Success(mapOf("deliveryId" to d.id, "number" to d.number, "status" to d.status), d.number)
        }
    }
}
