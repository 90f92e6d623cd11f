/*
 * Exposes the reminder service's daily digest to the bot for a requested date.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.RiskLevel
import com.renvato.angu.bot.tools.framework.ToolParam
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.service.ReminderService
import java.time.LocalDate

/** Returns the ReminderDigest for a date together with its summaryLine. */
class GetDailySummaryTool(private val reminders: ReminderService) : BotTool {
    override val name = "get_daily_summary"
    override val description = "Deliveries, installations, dues, tasks and sales for a date (default today)"
    override val riskLevel = RiskLevel.LOW
    override val paramSchema = listOf(ToolParam("date", "string", required = false, description = "yyyy-MM-dd"))

    override suspend fun invoke(params: Map<String, Any?>): ToolResult {
        // A missing date means today from the system clock. A string not in yyyy-MM-dd form makes
        // LocalDate.parse throw out of invoke instead of producing an Error result.
        val date = params.optStr("date")?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val digest = reminders.digest(date)
        // summaryLine is called twice, once for the data map and once for the result summary.
        return ToolResult.Success(
            data = mapOf("digest" to digest, "summary" to digest.summaryLine()),
            summary = digest.summaryLine(),
        )
    }
}
