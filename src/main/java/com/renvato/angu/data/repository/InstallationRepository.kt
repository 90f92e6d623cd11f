/*
 * Manages installation jobs in a Room database. Reads go straight to the installation DAO, either
 * as one-time lists or as Flows. Scheduling, status changes and completion each run inside one
 * db.withTransaction, so the order and delivery checks, the installation write, the checklist
 * changes and the audit log row either all commit or none do. Installation numbers come from
 * DocumentNumbering and are drawn inside the scheduling transaction. setChecklistItemDone runs
 * outside any transaction, checks no order and writes no audit row.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.InstallationChecklistItemEntity
import com.renvato.angu.data.local.entity.InstallationEntity
import kotlinx.coroutines.flow.Flow

/**
 * Installation activity module — scheduling, status changes, checklists and completion of
 * installation jobs, each change recorded in the audit log.
 */
class InstallationRepository(
    private val db: AnguDatabase
) {
    /**
     * Numbering uses the database's document sequence DAO; only scheduleInstallation draws a
     * number from it.
     */
    private val numbering = DocumentNumbering(db.documentSequenceDao())

    /**
     * These are getters, so each use asks the database for the DAO instead of keeping one in a
     * field.
     */
    private val installationDao get() = db.installationDao()
    private val orderDao        get() = db.orderDao()
    private val deliveryDao     get() = db.deliveryDao()
    private val auditLogDao     get() = db.auditLogDao()

    fun observeAll(): Flow<List<InstallationEntity>> = installationDao.observeAll()

    fun observeById(id: Long): Flow<InstallationEntity?> = installationDao.observeById(id)

    suspend fun listAll(): List<InstallationEntity> = installationDao.listAll()

    suspend fun forOrder(orderId: Long): List<InstallationEntity> =
        db.installationDao().forOrder(orderId)

    suspend fun forDelivery(deliveryId: Long): List<InstallationEntity> =
        db.installationDao().forDelivery(deliveryId)

    suspend fun getByNumber(number: String): InstallationEntity? =
        db.installationDao().getByNumber(number)

    suspend fun getById(id: Long): InstallationEntity? = installationDao.getById(id)

    suspend fun getChecklist(installationId: Long): List<InstallationChecklistItemEntity> =
        installationDao.getChecklist(installationId)

    fun observeChecklist(installationId: Long): Flow<List<InstallationChecklistItemEntity>> =
        installationDao.observeChecklist(installationId)

    // ── Schedule ─────────────────────────────────────────────────────────────
    /**
     * Schedules a new installation job for an [orderId], optionally linked to a [deliveryId].
     *
     * @param scheduledDate  Required — must not be blank; stored trimmed.
     * @param checklistLabels Ordered list of checklist item labels to create.
     */
    suspend fun scheduleInstallation(
        orderId: Long,
        scheduledDate: String,
        checklistLabels: List<String>,
        deliveryId: Long? = null,
        timeWindow: String? = null,
        assignedStaff: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): InstallationEntity = db.withTransaction {
        // All checks run before any write, and any exception thrown inside withTransaction rolls
        // back the whole transaction.
        val order = orderDao.getById(orderId)
            ?: throw IllegalStateException("Order $orderId not found")
        if (order.status == "CANCELLED") throw IllegalStateException("Cannot schedule installation on CANCELLED order")
        // A delivery is optional, but when one is given it must exist and belong to this order;
        // for example, a delivery whose orderId is 7 makes a request for order 9 throw.
        if (deliveryId != null) {
            val d = deliveryDao.getById(deliveryId)
                ?: throw IllegalStateException("Delivery $deliveryId not found")
            if (d.orderId != orderId) throw IllegalStateException("Delivery does not belong to order")
        }
        // The date is checked after the lookups, so a blank date on a missing order reports the
        // missing order first.
        if (scheduledDate.isBlank()) throw IllegalArgumentException("scheduledDate required")

        val number = numbering.nextInstallationNumber()
        // The row id returned here links the checklist items and the audit entry to the new job.
        val id = installationDao.insert(
            InstallationEntity(
                number = number,
                orderId = orderId,
                deliveryId = deliveryId,
                scheduledDate = scheduledDate.trim(),
                timeWindow = timeWindow,
                assignedStaff = assignedStaff,
                status = "SCHEDULED",
                notes = notes,
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs
            )
        )
        // Each label becomes an item whose sortOrder is its list index, so ["Mount", "Test"] gives
        // 0 and 1. Labels are trimmed, but blank ones are still kept, and an empty list inserts
        // nothing.
        if (checklistLabels.isNotEmpty()) {
            installationDao.insertChecklist(
                checklistLabels.mapIndexed { idx, label ->
                    InstallationChecklistItemEntity(
                        installationId = id,
                        label = label.trim(),
                        isDone = false,
                        sortOrder = idx
                    )
                }
            )
        }
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "installation",
                entityId = id,
                action = "SCHEDULE_INSTALLATION",
                summary = "Scheduled installation $number for order ${order.number}",
                createdAtEpochMs = nowEpochMs
            )
        )
        // Reading the row back returns the entity with its generated id; the !! relies on the
        // insert made earlier in this same transaction.
        installationDao.getById(id)!!
    }

    // ── Status transitions ───────────────────────────────────────────────────
    suspend fun updateStatus(
        installationId: Long,
        newStatus: String,
        nowEpochMs: Long = System.currentTimeMillis()
    ): InstallationEntity = db.withTransaction {
        // newStatus is stored as given, and the order's status is the only guard on the change.
        val job = installationDao.getById(installationId)
            ?: throw IllegalStateException("Installation $installationId not found")
        val order = orderDao.getById(job.orderId)
            ?: throw IllegalStateException("Order ${job.orderId} not found")
        if (order.status == "CANCELLED") throw IllegalStateException("Cannot update installation on CANCELLED order")

        val updated = job.copy(status = newStatus, updatedAtEpochMs = nowEpochMs)
        installationDao.update(updated)
        // The summary records both the old and the new status, for example "Installation X
        // SCHEDULED -> COMPLETED", because job still holds the state from before the update.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "installation",
                entityId = installationId,
                action = "STATUS_CHANGE",
                summary = "Installation ${job.number} ${job.status} -> $newStatus",
                createdAtEpochMs = nowEpochMs
            )
        )
        // This returns the copy held in memory rather than reading the row back.
        updated
    }

    // ── Complete installation ─────────────────────────────────────────────────
    suspend fun completeInstallation(
        installationId: Long,
        completionNote: String,
        customerSignOff: Boolean,
        checklistDoneIds: Set<Long> = emptySet<Long>(),
        nowEpochMs: Long = System.currentTimeMillis()
    ): InstallationEntity = db.withTransaction {
        val job = installationDao.getById(installationId)
            ?: throw IllegalStateException("Installation $installationId not found")
        val order = orderDao.getById(job.orderId)
            ?: throw IllegalStateException("Order ${job.orderId} not found")
        if (order.status == "CANCELLED") throw IllegalStateException("Cannot complete installation on CANCELLED order")

        // Mark checklist items done
        val checklist = installationDao.getChecklist(installationId)
        // An item is updated only when its id is in checklistDoneIds and it is not done yet. Ids
        // that belong to another installation match nothing, and this never clears an item that is
        // already done.
        checklist.forEach { item ->
            if (item.id in checklistDoneIds && !item.isDone) {
                installationDao.updateChecklistItem(item.copy(isDone = true))
            }
        }

        // The status becomes COMPLETED whatever it was before and however many checklist items are
        // still open.
        val updated = job.copy(
            status = "COMPLETED",
            completionNote = completionNote,
            customerSignOff = customerSignOff,
            updatedAtEpochMs = nowEpochMs
        )
        installationDao.update(updated)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "installation",
                entityId = installationId,
                action = "COMPLETE_INSTALLATION",
                summary = "Completed installation ${job.number} signOff=$customerSignOff",
                createdAtEpochMs = nowEpochMs
            )
        )
        updated
    }

    /**
     * The item is searched for only in this installation's checklist, so an itemId from another
     * installation throws "not found". Setting done to false marks a completed item as open again.
     */
    suspend fun setChecklistItemDone(itemId: Long, installationId: Long, done: Boolean) {
        val items = installationDao.getChecklist(installationId)
        val item = items.firstOrNull { it.id == itemId }
            ?: throw IllegalStateException("Checklist item $itemId not found")
        installationDao.updateChecklistItem(item.copy(isDone = done))
    }
}
