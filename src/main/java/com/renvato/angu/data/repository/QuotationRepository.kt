/*
 * Stores quotations and their line items in the Room database, and gives other code access to
 * them. Reads go straight to the quotation DAO, either as one-off lookups or as Flows. Most writes
 * run inside a database transaction: they load the row, copy it with the new fields, update it,
 * and add an audit log row that uses the same timestamp. New quotation numbers come from a
 * numbering helper that uses the same database.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.QuotationDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity
import com.renvato.angu.domain.model.MoneyFormat
import kotlinx.coroutines.flow.Flow

class QuotationRepository(private val db: AnguDatabase) {

    /**
     * Built once per repository. It is called only from createDraft, so each number is drawn
     * inside that method's transaction.
     */
    private val numbering = DocumentNumbering(db.documentSequenceDao())
    /**
     * These getters ask the database for its DAO on every access instead of keeping their own
     * reference.
     */
    private val quotationDao: QuotationDao get() = db.quotationDao()
    private val auditLogDao: AuditLogDao get() = db.auditLogDao()

    fun observeAll(): Flow<List<QuotationEntity>> = quotationDao.observeAll()
    fun observeById(id: Long): Flow<QuotationEntity?> = quotationDao.observeById(id)
    suspend fun getById(id: Long): QuotationEntity? = quotationDao.getById(id)
    suspend fun getItems(quotationId: Long): List<QuotationItemEntity> = quotationDao.getItems(quotationId)
    fun observeItems(quotationId: Long): Flow<List<QuotationItemEntity>> = quotationDao.observeItems(quotationId)

    suspend fun createDraft(
        customerId: Long,
        currencyCode: String = MoneyFormat.baseCurrency,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): QuotationEntity = db.withTransaction {
        // The number is drawn inside the same transaction as the insert, so an insert that fails
        // also rolls back the number.
        val number = numbering.nextQuotationNumber()
        val row = QuotationEntity(
            number = number,
            customerId = customerId,
            status = "DRAFT",
            currencyCode = currencyCode,
            notes = notes,
            createdAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs
        )
        val id = quotationDao.insert(row)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "quotation",
                entityId = id,
                action = "CREATE",
                summary = "Created quotation $number",
                createdAtEpochMs = nowEpochMs
            )
        )
        // Reads the row back so the returned entity holds the generated id. The non-null assertion
        // relies on the row having just been inserted in this same transaction.
        quotationDao.getById(id)!!
    }

    /**
     * Replaces all items for a quotation and updates the parent totals. The totals are supplied by the caller
     * and stored as given.
     */
    suspend fun replaceItemsAndTotals(
        quotationId: Long,
        items: List<QuotationItemEntity>,
        subtotalMinor: Long,
        discountMinor: Long,
        taxMinor: Long,
        totalMinor: Long,
        nowEpochMs: Long = System.currentTimeMillis()
    ): QuotationEntity = db.withTransaction {
        val q = quotationDao.getById(quotationId) ?: throw IllegalStateException("Quotation $quotationId not found")
        quotationDao.deleteItemsForQuotation(quotationId)
        // Each item is tied to this quotation and its id is set to 0, so new keys are created
        // instead of reusing the deleted rows' ids. An empty list simply leaves the quotation with
        // no items.
        if (items.isNotEmpty()) quotationDao.insertItems(items.map { it.copy(quotationId = quotationId, id = 0) })

        val updated = q.copy(
            subtotalMinor = subtotalMinor,
            discountMinor = discountMinor,
            taxMinor = taxMinor,
            totalMinor = totalMinor,
            updatedAtEpochMs = nowEpochMs
        )
        quotationDao.update(updated)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "quotation",
                entityId = quotationId,
                action = "UPDATE",
                summary = "Updated quotation ${q.number} items/totals",
                createdAtEpochMs = nowEpochMs
            )
        )
        updated
    }

    suspend fun updateStatus(quotationId: Long, newStatus: String, nowEpochMs: Long = System.currentTimeMillis()): QuotationEntity =
        db.withTransaction {
            val q = quotationDao.getById(quotationId) ?: throw IllegalStateException("Quotation $quotationId not found")
            // The old row q is kept, so the audit record can show both states. For example, moving
            // from DRAFT writes the payload {"from":"DRAFT","to":"<newStatus>"}.
            val updated = q.copy(status = newStatus, updatedAtEpochMs = nowEpochMs)
            quotationDao.update(updated)
            auditLogDao.insert(
                AuditLogEntity(
                    entityType = "quotation",
                    entityId = quotationId,
                    action = "STATUS_CHANGE",
                    summary = "Quotation ${q.number} ${q.status} -> $newStatus",
                    payloadJson = """{"from":"${q.status}","to":"$newStatus"}""",
                    createdAtEpochMs = nowEpochMs
                )
            )
            updated
        }

    /**
     * Unlike the other writes, this method opens no transaction of its own, writes no audit row,
     * and has no default for nowEpochMs.
     */
    suspend fun markConverted(quotationId: Long, nowEpochMs: Long) {
        val q = quotationDao.getById(quotationId) ?: throw IllegalStateException("Quotation $quotationId not found")
        val updated = q.copy(status = "CONVERTED", updatedAtEpochMs = nowEpochMs)
        quotationDao.update(updated)
    }
}
