/*
 * Wraps StaffRepository with checks and clean-up for staff records and their internal tasks. Reads
 * pass straight through, either as Flow streams or one-shot suspend lists. Writes trim text, turn
 * blank optional fields into null, and stamp created and updated times from a clock argument that
 * defaults to system time. Task status is stored as a TaskStatus name string, and changes are
 * gated by TaskTransitions.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.StaffEntity
import com.renvato.angu.data.local.entity.StaffTaskEntity
import com.renvato.angu.data.repository.StaffRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/**
 * Staff + internal task operations.
 */
class StaffService(private val repo: StaffRepository) {

    // --- Read ---

    fun observeStaff(): Flow<List<StaffEntity>> = repo.observeStaff()
    fun observeTasks(): Flow<List<StaffTaskEntity>> = repo.observeTasks()

    suspend fun listStaff(): List<StaffEntity> = repo.listStaff()
    suspend fun listTasks(): List<StaffTaskEntity> = repo.listTasks()
    suspend fun getStaff(id: Long): StaffEntity? = repo.getStaff(id)
    suspend fun getTask(id: Long): StaffTaskEntity? = repo.getTask(id)

    /**
     * Matches staff names for search. Returns exact-name matches if there are any,
     * otherwise substring matches. Inactive staff are always excluded.
     */
    suspend fun findStaffByName(query: String): List<StaffEntity> {
        // Trim and lowercase come before the blank check, because an empty query would otherwise
        // match every name through contains.
        val q = query.trim().lowercase()
        if (q.isBlank()) return emptyList()
        val all = repo.listStaff().filter { it.active }
        // Example: with active names "Ann" and "Joanne", the query "ann" returns only "Ann", while
        // "an" has no exact match and returns both.
        val exact = all.filter { it.name.lowercase() == q }
        if (exact.isNotEmpty()) return exact
        return all.filter { it.name.lowercase().contains(q) }
    }

    // --- Staff CRUD ---

    suspend fun addStaff(
        name: String,
        phone: String? = null,
        role: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Long {
        // The check runs on the untrimmed name, so " Bob " is stored as "Bob" but a name of only
        // spaces is rejected.
        require(name.isNotBlank()) { "Staff name required" }
        return repo.addStaff(
            StaffEntity(
                name = name.trim(),
                phone = phone?.trim()?.ifBlank { null },
                role = role?.trim()?.ifBlank { null },
                notes = notes?.trim()?.ifBlank { null },
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs
            )
        )
    }

    suspend fun setStaffActive(
        id: Long,
        active: Boolean,
        nowEpochMs: Long = System.currentTimeMillis()
    ) {
        // A missing id throws IllegalStateException. The copy changes only active and the updated
        // time.
        val staff = repo.getStaff(id) ?: error("Staff $id not found")
        repo.updateStaff(staff.copy(active = active, updatedAtEpochMs = nowEpochMs))
    }

    // --- Task CRUD + lifecycle ---

    /**
     * Create a new task. dueDate is ISO yyyy-MM-dd. staffId / orderId / customerId
     * are optional links. Default state is OPEN.
     */
    suspend fun createTask(
        title: String,
        staffId: Long? = null,
        orderId: Long? = null,
        customerId: Long? = null,
        dueDate: String? = null,
        dueTime: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): StaffTaskEntity {
        require(title.isNotBlank()) { "Task title required" }
        // Validate date shape early (throws if not ISO); blank means no due date.
        dueDate?.ifBlank { null }?.let { LocalDate.parse(it) }
        // If staffId given, validate it exists.
        staffId?.let { requireNotNull(repo.getStaff(it)) { "Staff $it not found" } }

        // dueDate reaches here only after it has passed LocalDate.parse above. dueTime is only
        // blank-checked.
        val entity = StaffTaskEntity(
            title = title.trim(),
            staffId = staffId,
            orderId = orderId,
            customerId = customerId,
            dueDate = dueDate?.ifBlank { null },
            dueTime = dueTime?.ifBlank { null },
            status = "OPEN",
            notes = notes?.trim()?.ifBlank { null },
            createdAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs
        )
        // The repository returns the generated id. The returned copy carries it, while entity
        // keeps its default id.
        val id = repo.addTask(entity)
        return entity.copy(id = id)
    }

    /**
     * State-machine-enforced transition. Throws IllegalStateException on illegal edges.
     */
    suspend fun updateTaskStatus(
        taskId: Long,
        to: TaskStatus,
        nowEpochMs: Long = System.currentTimeMillis()
    ): StaffTaskEntity {
        val t = repo.getTask(taskId) ?: error("Task $taskId not found")
        // A stored status that is not a TaskStatus name throws IllegalArgumentException before the
        // transition check runs.
        val from = TaskStatus.valueOf(t.status)
        check(TaskTransitions.canTransition(from, to)) {
            "Illegal task transition $from -> $to"
        }
        val updated = t.copy(status = to.name, updatedAtEpochMs = nowEpochMs)
        // The second argument describes the change, for example "Task 'Call supplier' OPEN ->
        // IN_PROGRESS".
        repo.updateTask(updated, "Task '${t.title}' $from -> $to")
        return updated
    }

    /**
     * Open tasks whose dueDate is on or before [date].
     * Includes IN_PROGRESS as still-open.
     */
    suspend fun openTasksDueBy(date: LocalDate): List<StaffTaskEntity> {
        val all = repo.listTasks()
        return all.filter { t ->
            val s = runCatching { TaskStatus.valueOf(t.status) }.getOrNull()
            // !isAfter includes a task due exactly on date. A stored dueDate that does not parse
            // still throws.
            s != null && (s == TaskStatus.OPEN || s == TaskStatus.IN_PROGRESS) &&
                t.dueDate != null &&
                !LocalDate.parse(t.dueDate).isAfter(date)
        }
    }
}
