/*
 * Answers a bot lookup for active products. It takes one snapshot of the active product list and
 * keeps the exact case-insensitive name matches. Only when there are none does it fall back to
 * looser matching. It returns a count plus, for each hit, the id, name, saved rate in minor units
 * and unit label.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.ProductService
import kotlinx.coroutines.flow.first

class FindProductTool(private val products: ProductService) : BotTool {
    override val name = "find_product"
    override val description = "Find an active product by name (returns saved selling rate and unit)"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("query", "string"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        val q = params.str("query").trim().lowercase()
        val all = products.observeActiveProducts().first()
        // The fallback accepts a match in either direction or a category hit, so query "red brick"
        // finds product "brick". A blank query, when no product has an empty name, matches every
        // product.
        val hits = all.filter { it.name.lowercase() == q }.ifEmpty {
            all.filter {
                it.name.lowercase().contains(q) || q.contains(it.name.lowercase()) ||
                    (it.category?.lowercase()?.contains(q) == true)
            }
        }
        val data = mapOf(
            "count" to hits.size,
            "products" to hits.map {
                mapOf("id" to it.id, "name" to it.name, "rateMinor" to it.rateMinor, "unitLabel" to it.unitLabel)
            },
        )
        return ToolResult.Success(data, "found ${hits.size}")
    }
}
