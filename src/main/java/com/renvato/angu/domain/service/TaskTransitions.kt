/*
 * Holds a fixed table of the statuses each task status may move to, and answers whether a given
 * move is allowed.
 */
package com.renvato.angu.domain.service

/** The allowed moves between a task's statuses. */
object TaskTransitions {
    /**
     * DONE and CANCELLED may only go back to OPEN, while OPEN and IN_PROGRESS may move to any
     * other status.
     */
    private val allowed: Map<TaskStatus, Set<TaskStatus>> = mapOf(
        TaskStatus.OPEN to setOf(
            TaskStatus.IN_PROGRESS,
            TaskStatus.DONE,
            TaskStatus.CANCELLED,
        ),
        TaskStatus.IN_PROGRESS to setOf(
            TaskStatus.OPEN,
            TaskStatus.DONE,
            TaskStatus.CANCELLED,
        ),
        TaskStatus.DONE to setOf(TaskStatus.OPEN),
        TaskStatus.CANCELLED to setOf(TaskStatus.OPEN),
    )

    fun canTransition(from: TaskStatus, to: TaskStatus): Boolean {
        // Staying put is always allowed, so DONE to DONE returns true even though DONE is not in
        // its own set.
        if (from == to) return true
        // A status with no entry would give null here, which compares unequal to true and yields
        // false.
        return allowed[from]?.contains(to) == true
    }
}
