package com.renvato.angu.bot.tools.framework

import java.io.IOException

/**
 * Core interface every AI-callable tool must implement.
 *
 * HIGH-risk tools call ApprovalGate.submitHighRisk() which returns a PendingApproval
 * and stores the deferred executor. After confirmation, approve() runs it.
 */
interface BotTool {
    val name: String
    val description: String
    val paramSchema: List<ToolParam>
    val riskLevel: RiskLevel
    /**
     * Derived from riskLevel: HIGH requires approval and LOW does not, unless an implementation
     * overrides this getter.
     */
    val requiresApproval: Boolean get() = riskLevel == RiskLevel.HIGH

    /**
     * Execute the tool with the given parameters.
     */
    @Throws(IOException::class)
    suspend operator fun invoke(params: Map<String, Any?>): ToolResult
}
