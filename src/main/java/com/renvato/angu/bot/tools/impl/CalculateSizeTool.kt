/*
 * Low-risk wrapper around SizeCalculator. It expects a ready-built SizeInput object under "input",
 * runs the calculation, and returns the breakdown with its total formatted in the input's
 * currency.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.calc.SizeCalculator
import com.renvato.angu.domain.calc.SizeInput
import com.renvato.angu.domain.model.MoneyFormat

class CalculateSizeTool : BotTool {

    override val name: String = "calculate_size"
    override val description: String =
        "Area / running-length × rate × qty breakdown (BigDecimal, half-up)"
    override val riskLevel: RiskLevel = RiskLevel.LOW
    override val paramSchema: List<ToolParam> = listOf(
        ToolParam(
            "input",
            "SizeInput"
        )
    )

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // A missing entry, or a value of any other type, yields an error before anything is
        // calculated.
        val input = params["input"] as? SizeInput ?: return ToolResult.Error(
            "input required"
        )
        return try {
            val b = SizeCalculator.calculate(input)
            // The summary text is the breakdown's totalMinor formatted with input.currencyCode.
            ToolResult.Success(
                mapOf("breakdown" to b),
                MoneyFormat.format(b.totalMinor, input.currencyCode)
            )
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is turned into an error result, so other exceptions
            // propagate to the caller.
            ToolResult.Error(e.message ?: "Invalid size")
        }
    }
}
