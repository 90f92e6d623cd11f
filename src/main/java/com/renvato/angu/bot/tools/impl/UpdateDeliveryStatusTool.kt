/*
 * Turns a bot request into a delivery status change. It reads the delivery id and status name,
 * checks that the name parses and the delivery exists, then builds a from/to summary. The update
 * itself goes to the approval gate as a block. A parse or lookup failure returns ToolResult.Error
 * before the gate is reached.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.model.DeliveryStatus
import com.renvato.angu.domain.service.DeliveryService

class UpdateDeliveryStatusTool(
    private val deliveryService: DeliveryService,
    private val approvalGate: ApprovalGate
) : BotTool {
    override val name = "update_delivery_status"
    override val description = "Update delivery status with validated transitions (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("deliveryId", "long"),
        ToolParam("status", "string")
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val deliveryId = params.long("deliveryId")
        // Both the read of the status parameter and valueOf sit inside the try. A failed read, an
        // unknown name and a wrongly cased name all give the same Invalid status error.
        val targetStatus = try {
            DeliveryStatus.valueOf(params.string("status"))
        } catch (e: Exception) {
            return ToolResult.Error("Invalid status")
        }

        val current = deliveryService.getDelivery(deliveryId)
            ?: return ToolResult.Error("Delivery $deliveryId not found")

        // The from value is the status at the time the change is proposed, not when the update
        // block runs.
        val summary = mapOf(
            "deliveryId" to deliveryId,
            "number" to current.delivery.number,
            "from" to current.delivery.status,
            "to" to targetStatus.name
        )

        return approvalGate.submitHighRisk(name, params, summary) {
            val updated = deliveryService.updateStatus(deliveryId, targetStatus)!!
            ToolResult.Success(
                mapOf("deliveryId" to updated.id, "status" to updated.status),
                updated.number
            )
        }
    }
}
