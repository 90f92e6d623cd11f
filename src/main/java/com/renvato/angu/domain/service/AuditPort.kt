/*
 * Declares the one suspending audit write; implementations decide the returned Long and handle the
 * defaulted payload and timestamp.
 */
package com.renvato.angu.domain.service

/**
 * Writes audit entries for domain services.
 */
interface AuditPort {
    suspend fun write(
        entityType: String,
        entityId: Long,
        action: String,
        summary: String,
        payloadJson: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Long
}
