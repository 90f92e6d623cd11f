package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renvato.angu.data.local.entity.AuditLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AuditLogDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: AuditLogEntity): Long

    /**
     * Emits only the newest rows, 200 by default, and Room re-runs the query and re-emits whenever
     * audit_logs changes.
     */
    @Query("SELECT * FROM audit_logs ORDER BY createdAtEpochMs DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<AuditLogEntity>>

    @Query("SELECT * FROM audit_logs WHERE entityType = :entityType AND entityId = :entityId ORDER BY createdAtEpochMs DESC")
    suspend fun forEntity(entityType: String, entityId: Long): List<AuditLogEntity>
}
