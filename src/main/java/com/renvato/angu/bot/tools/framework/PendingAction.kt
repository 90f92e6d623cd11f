package com.renvato.angu.bot.tools.framework

/** A staged write action awaiting user confirmation. */
class PendingAction(
    val id: String,
    val toolName: String,
    /** Parameters passed to the tool. */
    val params: Map<String, Any?>,
    /** Preview shown for confirmation. */
    val preview: Map<String, Any?>,
    private val gate: ApprovalGate,
) {
    /** Runs the stored executor through the gate. */
    suspend fun approve(): ToolResult = gate.approve(id)
}
