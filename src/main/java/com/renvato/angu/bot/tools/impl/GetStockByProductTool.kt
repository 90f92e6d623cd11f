/*
 * Reports stock levels of one product to the bot: invoke pulls productId from the raw parameter
 * map and fetches a snapshot from StockService. It returns the physical, reserved, available and
 * minimum quantities, with available repeated in the summary.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.StockService

class GetStockByProductTool(
    private val stockService: StockService
) : BotTool {

    override val name = "get_stock_by_product"
    override val description = "Look up physical/reserved/available/minimum stock for a product id"
    override val paramSchema = listOf<ToolParam>(
        ToolParam("productId", "long", required = true, description = "Product id")
    )
    override val riskLevel = RiskLevel.LOW

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // Any Number is accepted and turned into a Long, so 42 and 42.9 both give 42; a missing
        // value, or a non-numeric one such as the string "42", returns an Error.
        val productId = (params["productId"] as? Number)?.toLong()
            ?: return ToolResult.Error("productId required")
        // A missing snapshot still counts as success with found=false, so an absent stock record
        // is told apart from bad input.
        val snap = stockService.getSnapshotForProduct(productId)
            ?: return ToolResult.Success(
                mapOf("productId" to productId, "found" to false),
                "No stock record"
            )
        return ToolResult.Success(
            mapOf(
                "productId" to productId,
                "found" to true,
                "physical" to snap.physical,
                "reserved" to snap.reserved,
                "available" to snap.available,
                "minimum" to snap.minimum
            ),
            "available=${snap.available}"
        )
    }
}
