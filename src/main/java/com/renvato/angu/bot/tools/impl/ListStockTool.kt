/*
 * Reports stock levels for the bot: it reads product stock rows from StockService and turns each
 * into a map with the product id, name and four stock figures, plus the row count.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.StockService

/** Lookup only; returns products with current stock rows. */
class ListStockTool(private val stockService: StockService) : BotTool {
    override val name = "list_stock"
    override val description = "List stock rows for all products (lookup only)"
    override val paramSchema: List<ToolParam> = emptyList()
    override val riskLevel = RiskLevel.LOW

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val rows = stockService.listProductStock()
        // A product without a snapshot stays in the list, and its physical, reserved, available
        // and minimum values come out as null through the safe calls rather than zero; count and
        // summary include such products too.
        return ToolResult.Success(
            data =
                mapOf(
                    "count" to rows.size,
                    "items" to rows.map { r ->
                        mapOf(
                            "productId" to r.productId,
                            "productName" to r.productName,
                            "physical" to r.snapshot?.physical,
                            "reserved" to r.snapshot?.reserved,
                            "available" to r.snapshot?.available,
                            "minimum" to r.snapshot?.minimum,
                        )
                    },
                ),
            summary = "${rows.size} products",
        )
    }
}
