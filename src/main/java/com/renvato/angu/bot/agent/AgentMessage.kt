package com.renvato.angu.bot.agent

/**
 * One turn of the agent chat: a text answer with an optional structured [card]
 * and tappable [actions].
 */
data class AgentMessage(
    /** true = owner's turn, false = assistant. */
    val fromUser: Boolean,
    val text: String,
    val card: AgentCard? = null,
    val actions: List<AgentAction> = emptyList(),
)
