/*
 * Combines an optional remote brain with an offline fallback, and records which brain produced the
 * most recent parse result.
 */
package com.renvato.angu.bot.agent

import java.time.LocalDate

/**
 * Try [remote] first when present; if it returns UNKNOWN, use [offline].
 */
class CompositeBrain(private val remote: AgentBrain?, private val offline: AgentBrain = OfflineRuleBrain()) : AgentBrain {
    override val label: String get() = remote?.let { "${it.label} + offline fallback" } ?: offline.label
    override suspend fun parse(text: String, today: LocalDate): ParsedIntent? {
        // Pairs the remote result with its brain so the label can be recorded.
        val r = remote?.let { b -> b.parse(text, today) to b }
        // A null remote result is returned as is; only an UNKNOWN intent falls through to the
        // offline brain.
        if (r != null && r.first?.type != IntentType.UNKNOWN) {
            _lastSource = r.second.label
            return r.first
        }
        _lastSource = offline.label
        return offline.parse(text, today)
    }
    private var _lastSource: String = offline.label
    val lastSource: String get() = _lastSource
}
