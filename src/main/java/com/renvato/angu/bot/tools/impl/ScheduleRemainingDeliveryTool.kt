/*
 * Builds an approval-gated request to deliver all remaining lines of an order in one delivery.
 * invoke reads the parameters, fetches the remaining lines and refuses when there are none. It
 * then builds a preview from the line count plus date and address, and passes the gate a block
 * that schedules the delivery and returns its id and number.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.DeliveryService

/** Schedule one delivery covering everything still undelivered on the order. */
class ScheduleRemainingDeliveryTool(
    private val deliveries: DeliveryService,
    private val gate: ApprovalGate,
) : BotTool {
    override val name = "schedule_delivery_remaining"
    override val description = "Schedule one delivery with all remaining quantities of an order (requires approval)"
    override val riskLevel = RiskLevel.HIGH
    override val paramSchema = listOf(
        ToolParam("orderId", "long"),
        ToolParam("date", "string"),
        ToolParam("address", "string"),
        ToolParam("timeWindow", "string", required = false),
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val orderId = params.lng("orderId")
        val date = params.str("date")
        val address = params.str("address")
        val lines = deliveries.remainingLines(orderId)
        // An empty remainder ends here, so no preview is built and nothing reaches the gate.
        if (lines.isEmpty()) return ToolResult.Error("Nothing left to deliver on this order")
        val preview = deliveries.previewSchedule(orderId, lines.size) +
            mapOf("date" to date, "address" to address)
        // The block schedules the lines fetched above, not a fresh lookup made when it runs.
        return gate.submitHighRisk(name, params, preview) {
            val d = deliveries.scheduleDelivery(
                orderId, date, address, lines,
                timeWindow = params.optStr("timeWindow"),
            )
            ToolResult.Success(
                mapOf("deliveryId" to d.id, "number" to d.number),
                summary = d.number,
            )
        }
    }
}
