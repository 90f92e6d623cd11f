package com.renvato.angu.bot.agent

/** Optional structured payload attached to a message. */
data class AgentCard(
    val title: String,
    val lines: List<String>,
    /** Pending doc id this card is about, if any. */
    val pendingId: String? = null,
)
