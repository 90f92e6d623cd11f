/*
 * Returns the reports service's day report for one date, with the date echoed back as an ISO
 * string.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.ReportsService
import java.time.LocalDate

class GetDaySalesTool(private val reports: ReportsService) : BotTool {
    override val name = "get_day_sales"
    override val description = "Sales (order totals) and collections for a date"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("date", "string", required = false))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // An absent date means today. Text not in ISO yyyy-MM-dd form throws from LocalDate.parse.
        val date = params.optStr("date")?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val r = reports.dayReport(date)
        // The summary text carries only the report's order count.
        return ToolResult.Success(mapOf("report" to r, "date" to date.toString()), "orders ${r.orderCount}")
    }
}
