package com.renvato.angu.bot.agent

import java.time.LocalDate

/**
 * Turns a user message into a structured intent. [OfflineRuleBrain] is the
 * rule-based implementation.
 */
interface AgentBrain {
    suspend fun parse(text: String, today: LocalDate): ParsedIntent?
    /**
     * Display name. CompositeBrain records it as lastSource after each parse.
     */
    val label: String
}
