/*
 * Reads and Flow streams pass straight through to the Room staff DAO, while each write runs inside
 * withTransaction and then calls the private audit helper. If either the entity write or the audit
 * insert throws, the whole write is rolled back.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.dao.StaffDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.StaffEntity
import com.renvato.angu.data.local.entity.StaffTaskEntity
import com.renvato.angu.domain.model.AuditAction
import kotlinx.coroutines.flow.Flow

/** Staff and staff task storage; every insert and update is recorded in the audit log within the same transaction. */
class StaffRepository(private val db: AnguDatabase) {
    /**
     * A getter, so the DAO is fetched from the database on every access rather than stored.
     */
    private val dao: StaffDao get() = db.staffDao()

    fun observeStaff(): Flow<List<StaffEntity>> = dao.observeStaff()
    suspend fun listStaff(): List<StaffEntity> = dao.listStaff()
    suspend fun getStaff(id: Long) = dao.getStaff(id)
    fun observeTasks(): Flow<List<StaffTaskEntity>> = dao.observeTasks()
    suspend fun listTasks(): List<StaffTaskEntity> = dao.listTasks()
    suspend fun getTask(id: Long) = dao.getTask(id)

    /**
     * The audit row needs the generated row id, so it must follow the insert; the block returns
     * that id.
     */
    suspend fun addStaff(entity: StaffEntity): Long = db.withTransaction {
        val id = dao.insertStaff(entity)
        audit("staff", id, AuditAction.CREATE, "Added staff '${entity.name}'", entity.createdAtEpochMs)
        id
    }

    /**
     * Uses updatedAtEpochMs as the audit time, so callers must set it before calling.
     */
    suspend fun updateStaff(entity: StaffEntity) = db.withTransaction {
        dao.updateStaff(entity)
        audit("staff", entity.id, AuditAction.UPDATE, "Updated staff '${entity.name}'", entity.updatedAtEpochMs)
    }

    suspend fun addTask(entity: StaffTaskEntity): Long = db.withTransaction {
        val id = dao.insertTask(entity)
        audit("staff_task", id, AuditAction.CREATE, "Created task '${entity.title}'", entity.createdAtEpochMs)
        id
    }

    /**
     * Every task update is logged as STATUS_CHANGE with the caller's summary, whatever fields
     * changed.
     */
    suspend fun updateTask(entity: StaffTaskEntity, summary: String) = db.withTransaction {
        dao.updateTask(entity)
        audit("staff_task", entity.id, AuditAction.STATUS_CHANGE, summary, entity.updatedAtEpochMs)
    }

    private suspend fun audit(type: String, id: Long, action: AuditAction, summary: String, now: Long) {
        // The action is stored as its enum name, so CREATE becomes "CREATE".
        db.auditLogDao().insert(AuditLogEntity(entityType = type, entityId = id, action = action.name, summary = summary, createdAtEpochMs = now))
    }
}
