/*
 * Holds a tool's outcome: data with a summary, an error message, or an action awaiting approval.
 */
package com.renvato.angu.bot.tools.framework

sealed class ToolResult {
    data class Success(val data: Map<String, Any?>, val summary: String = "ok") : ToolResult()
    data class Error(val message: String) : ToolResult()
    data class PendingApproval(val pendingAction: PendingAction) : ToolResult()
}
