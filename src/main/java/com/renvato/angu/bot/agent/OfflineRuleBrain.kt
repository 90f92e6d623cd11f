package com.renvato.angu.bot.agent

import java.time.LocalDate

/** The default brain, backed by the rule-based [IntentParser]. */
class OfflineRuleBrain : AgentBrain {
    override val label = "Offline (rule-based)"
    /**
     * Delegates to IntentParser with the same text and date and keeps no state.
     */
    override suspend fun parse(text: String, today: LocalDate) = IntentParser.parse(text, today)
}
