package com.renvato.angu.bot.tools.framework

import com.renvato.angu.domain.service.AuditPort
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Manages the preview → approve/cancel flow for HIGH risk tools.
 *
 * Flow:
 *   1. A HIGH tool calls gate.submitHighRisk() which stores the pending
 *      action and returns ToolResult.PendingApproval.
 *   2. Confirming calls gate.approve(id) which executes the stored executor.
 *   3. Cancelling calls gate.cancel(id) which removes the pending action.
 *
 * The gate also writes an audit entry on every submit and on every successful execute.
 */
class ApprovalGate(private val auditPort: AuditPort) {

    /**
     * A concurrent map is used because submit, approve and cancel may run at once. Entries stay
     * until approved or cancelled, and nothing here expires them.
     */
    private val pending = ConcurrentHashMap<String, Entry>()

    /**
     * Stores the pending action; returns a PendingApproval result.
     */
    suspend fun submitHighRisk(
        toolName: String,
        params: Map<String, Any?>,
        preview: Map<String, Any?>,
        executor: suspend () -> ToolResult,
    ): ToolResult {
        val id = UUID.randomUUID().toString()
        val action = PendingAction(id, toolName, params, preview, this)
        pending[id] = Entry(action, executor)

        auditPort.write(
            entityType = "bot_tool",
            entityId = 0,
            action = "TOOL_PREVIEW",
            summary = "Preview pending for $toolName",
            payloadJson = """{"pendingId":"$id","tool":"$toolName"}""",
        )

        return ToolResult.PendingApproval(action)
    }

    /**
     * Executes the pending action and returns the result.
     * Returns ToolResult.Error if the id is unknown (already executed or cancelled).
     */
    suspend fun approve(pendingId: String): ToolResult {
        // Removing before running makes approval single-use: of two concurrent approves for one id
        // only one gets the entry, and the other gets Error. The entry is gone even if execution
        // fails.
        val entry = pending.remove(pendingId)
            ?: return ToolResult.Error("Unknown or already handled pending action: $pendingId")
        return try {
            val result = entry.executor()
            when (result) {
                is ToolResult.Success -> {
                    // Only Success is audited on execute; Error results and thrown failures leave
                    // just the preview entry.
                    auditPort.write(
                        entityType = "bot_tool",
                        entityId = 0,
                        action = "TOOL_EXECUTE",
                        summary = "Approved execute ${entry.action.toolName}: ${result.summary}",
                        payloadJson = """{"pendingId":"$pendingId","tool":"${entry.action.toolName}"}""",
                    )
                    result
                }
                is ToolResult.Error -> result
                // The executor must not return PendingApproval recursively.
                is ToolResult.PendingApproval -> ToolResult.Error("Executor must not return another PendingApproval")
            }
        } catch (e: CancellationException) {
            // Cancellation of the calling coroutine propagates, as in ToolRegistry.
            throw e
        } catch (t: Throwable) {
            // Other throwables become an Error result instead of propagating, and a null message
            // falls back to fixed text.
            ToolResult.Error(t.message ?: "Execution failed")
        }
    }

    /**
     * Removes the pending entry without executing.
     * Returns false if the id is unknown.
     */
    fun cancel(pendingId: String): Boolean = pending.remove(pendingId) != null

    /**
     * Retrieve a pending action without removing it.
     */
    fun peek(pendingId: String): PendingAction? = pending[pendingId]?.action

    private data class Entry(
        val action: PendingAction,
        val executor: suspend () -> ToolResult,
    )
}
