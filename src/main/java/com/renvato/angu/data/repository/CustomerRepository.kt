/*
 * Creates and reads customers through CustomerDao and records a CREATE audit row through
 * AuditLogDao for each new customer. The customer insert runs first because the audit row needs
 * its generated id.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.CustomerDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.CustomerEntity
import kotlinx.coroutines.flow.Flow

class CustomerRepository(
    private val customerDao: CustomerDao,
    private val auditLogDao: AuditLogDao,
) {

    fun observeAll(): Flow<List<CustomerEntity>> = customerDao.observeAll()

    suspend fun getById(id: Long): CustomerEntity? = customerDao.getById(id)

    /**
     * Creates a customer with trimmed fields (blank optional fields stored as null)
     * and records a CREATE audit entry.
     */
    suspend fun addCustomer(
        name: String,
        phone: String? = null,
        email: String? = null,
        address: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Long {
        // Blank or whitespace-only names throw IllegalArgumentException before anything is
        // written.
        require(name.isNotBlank()) { "Customer name required" }
        val normalizedName = name.trim()
        // Optional fields become null when absent or blank after trimming, so "  " is stored as
        // null and " 555 " as "555".
        val normalizedPhone = phone?.trim()?.takeIf { it.isNotBlank() }
        val normalizedEmail = email?.trim()?.takeIf { it.isNotBlank() }
        val normalizedAddress = address?.trim()?.takeIf { it.isNotBlank() }
        val normalizedNotes = notes?.trim()?.takeIf { it.isNotBlank() }

        // Both timestamps take the same nowEpochMs, so a new row starts with createdAt equal to
        // updatedAt.
        val id = customerDao.insert(
            CustomerEntity(
                name = normalizedName,
                phone = normalizedPhone,
                email = normalizedEmail,
                address = normalizedAddress,
                notes = normalizedNotes,
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs,
            )
        )
        // The summary embeds the name argument as passed, untrimmed, not normalizedName.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "customer",
                entityId = id,
                action = "CREATE",
                summary = "Created customer '$name'",
                createdAtEpochMs = nowEpochMs,
            )
        )
        // Returns the customer id, not the id of the audit row.
        return id
    }
}
