/*
 * Wraps the supplier DAO and pairs each write with an audit log row. Reads pass straight through
 * to the DAO. `add` normalizes its text fields, inserts the supplier, then logs a CREATE against
 * the generated id. `update` stamps the modification time and logs an UPDATE.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.SupplierDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.SupplierEntity
import kotlinx.coroutines.flow.Flow

class SupplierRepository(
    private val supplierDao: SupplierDao,
    private val auditLogDao: AuditLogDao
) {
    fun observeAll(): Flow<List<SupplierEntity>> = supplierDao.observeAll()

    suspend fun listAll(): List<SupplierEntity> = supplierDao.listAll()

    suspend fun getById(id: Long): SupplierEntity? = supplierDao.getById(id)

    suspend fun add(
        name: String,
        phone: String? = null,
        email: String? = null,
        address: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Long {
        // Empty or whitespace-only names throw IllegalArgumentException before anything is
        // written.
        require(name.isNotBlank()) { "Supplier name required" }
        val cleanName = name.trim()
        // Optional fields become null when absent or blank after trimming, e.g. "  " gives null
        // and " 555 " gives "555".
        val cleanPhone = phone?.trim()?.ifBlank { null }
        val cleanEmail = email?.trim()?.ifBlank { null }
        val cleanAddress = address?.trim()?.ifBlank { null }
        val cleanNotes = notes?.trim()?.ifBlank { null }
        
        val newSupplier = SupplierEntity(
            name = cleanName,
            phone = cleanPhone,
            email = cleanEmail,
            address = cleanAddress,
            notes = cleanNotes,
            createdAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs
        )
        // The audit row references this returned id, so the log insert must come after it.
        val id = supplierDao.insert(newSupplier)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "supplier",
                entityId = id,
                action = "CREATE",
                summary = "Supplier created: ${name.trim()}",
                createdAtEpochMs = nowEpochMs
            )
        )
        return id
    }

    /**
     * The entity is stored as given apart from the timestamp, with no trimming or name check.
     */
    suspend fun update(entity: SupplierEntity, nowEpochMs: Long = System.currentTimeMillis()) {
        supplierDao.update(entity.copy(updatedAtEpochMs = nowEpochMs))
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "supplier",
                entityId = entity.id,
                action = "UPDATE",
                summary = "Supplier updated: ${entity.name}",
                createdAtEpochMs = nowEpochMs
            )
        )
    }
}
