package com.renvato.angu.bot.tools.framework

import com.renvato.angu.domain.service.AuditPort
import kotlin.coroutines.cancellation.CancellationException

/**
 * If two tools share a name, the later one in the list replaces the earlier.
 */
class ToolRegistry(tools: List<BotTool>, private val auditPort: AuditPort) {

    private val byName = tools.associateBy { it.name }

    fun get(name: String): BotTool? = byName[name]

    fun all(): List<BotTool> = byName.values.sortedBy { it.name }

    suspend fun execute(name: String, params: Map<String, Any?> = emptyMap()): ToolResult {
        val tool = byName[name] ?: return ToolResult.Error("Unknown tool: $name")
        return try {
            val result = tool.invoke(params)
            // Only successful LOW-risk runs are audited here. Errors and other risk levels write
            // no entry.
            if (result is ToolResult.Success && tool.riskLevel == RiskLevel.LOW) {
                auditPort.write(
                    entityType = "bot_tool",
                    entityId = 0L,
                    action = "TOOL_EXECUTE",
                    summary = "Executed ${tool.name}: ${result.summary}",
                    payloadJson = """{"tool":"${tool.name}"}""",
                )
            }
            result
        } catch (e: CancellationException) {
            // Cancellation of the calling coroutine propagates instead of becoming an Error.
            throw e
        } catch (t: Throwable) {
            // Any other throwable, including one from the audit write, becomes an Error, with
            // generic text when the message is null.
            ToolResult.Error(t.message ?: "Tool failed")
        }
    }
}
