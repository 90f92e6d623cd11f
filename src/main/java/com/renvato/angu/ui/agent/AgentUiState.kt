/*
 * Immutable snapshot of the agent chat: its messages, a busy flag and already resolved pending
 * ids.
 */
package com.renvato.angu.ui.agent

import com.renvato.angu.bot.agent.AgentMessage

data class AgentUiState(
    val messages: List<AgentMessage> = emptyList(),
    val busy: Boolean = false,
    val handled: Set<String> = emptySet(),   // pending ya resueltos (Confirmar/Cancelar)
)
