/*
 * Checks InstallationStatus changes against a fixed table of allowed next states, with
 * canTransition deciding, requireTransition throwing on a refusal and parse reading a stored name.
 */
package com.renvato.angu.domain.status

import com.renvato.angu.domain.model.InstallationStatus

/** Legal [InstallationStatus] transitions. */
object InstallationTransitions {
    /**
     * ISSUE can return to IN_PROGRESS or go straight to COMPLETED, while COMPLETED and CANCELLED
     * are final.
     */
    private val allowed: Map<InstallationStatus, Set<InstallationStatus>> = mapOf(
        InstallationStatus.SCHEDULED to setOf(
            InstallationStatus.IN_PROGRESS, InstallationStatus.CANCELLED, InstallationStatus.ISSUE,
        ),
        InstallationStatus.IN_PROGRESS to setOf(
            InstallationStatus.COMPLETED, InstallationStatus.ISSUE, InstallationStatus.CANCELLED,
        ),
        InstallationStatus.ISSUE to setOf(
            InstallationStatus.IN_PROGRESS, InstallationStatus.CANCELLED, InstallationStatus.COMPLETED,
        ),
        InstallationStatus.COMPLETED to emptySet(),
        InstallationStatus.CANCELLED to emptySet(),
    )

    fun canTransition(from: InstallationStatus, to: InstallationStatus): Boolean =
        from == to || (allowed[from]?.contains(to) == true)

    fun requireTransition(from: InstallationStatus, to: InstallationStatus) {
        // check throws IllegalStateException, for example for COMPLETED -> ISSUE.
        check(canTransition(from, to)) { "Illegal installation transition $from -> $to" }
    }

    /**
     * The name must match an enum constant exactly, or valueOf throws.
     */
    fun parse(raw: String): InstallationStatus = InstallationStatus.valueOf(raw)
}
