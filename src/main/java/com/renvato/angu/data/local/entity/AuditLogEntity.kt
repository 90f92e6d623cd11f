package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One audit entry. BackupService reads MAX(createdAtEpochMs) of this table as the latest local
 * change.
 */
@Entity(tableName = "audit_logs")
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val entityType: String,
    val entityId: Long,
    val action: String,
    val summary: String,
    val payloadJson: String? = null,
    val createdAtEpochMs: Long,
)
