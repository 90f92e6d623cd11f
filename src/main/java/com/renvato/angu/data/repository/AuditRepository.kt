/*
 * Implements AuditPort by turning each write call's arguments into a new AuditLogEntity inserted
 * through AuditLogDao, and reads back the rows for one entity.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.domain.service.AuditPort

/** Append-only audit writer. */
class AuditRepository(
    private val auditLogDao: AuditLogDao,
) : AuditPort {

    /**
     * Returns the id produced by the DAO insert, and nowEpochMs becomes the row's
     * createdAtEpochMs.
     */
    override suspend fun write(
        entityType: String,
        entityId: Long,
        action: String,
        summary: String,
        payloadJson: String?,
        nowEpochMs: Long,
    ): Long = auditLogDao.insert(
        AuditLogEntity(
            entityType = entityType, entityId = entityId, action = action,
            summary = summary, payloadJson = payloadJson, createdAtEpochMs = nowEpochMs,
        )
    )

    suspend fun forEntity(entityType: String, entityId: Long): List<AuditLogEntity> =
        auditLogDao.forEntity(entityType, entityId)
}
