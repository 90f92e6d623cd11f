/*
 * Stores and reads measurements through a Room database. Reads go straight to the measurement DAO.
 * Create writes a header, its lines and an audit log row in one transaction, then reads the saved
 * rows back. The DAOs are looked up from the database on each access and are not kept in fields.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.MeasurementDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.MeasurementEntity
import com.renvato.angu.data.local.entity.MeasurementLineEntity
import kotlinx.coroutines.flow.Flow

class MeasurementRepository(private val db: AnguDatabase) {

    private val measurementDao: MeasurementDao get() = db.measurementDao()

    private val auditLogDao: AuditLogDao get() = db.auditLogDao()

    fun observeAll(): Flow<List<MeasurementEntity>> = measurementDao.observeAll()

    fun observeForCustomer(customerId: Long): Flow<List<MeasurementEntity>> =
        measurementDao.observeForCustomer(customerId)

    suspend fun getById(id: Long): MeasurementEntity? = measurementDao.getById(id)

    /**
     * Load a measurement along with all its lines.
     */
    suspend fun getDetail(id: Long): MeasurementDetail? {
        // Returns null when the header is missing, without querying for lines.
        val m = measurementDao.getById(id) ?: return null
        val lines = measurementDao.getLines(id)
        return MeasurementDetail(m, lines)
    }

    /**
     * Create a measurement header plus all lines atomically in a single transaction.
     */
    suspend fun create(
        customerId: Long,
        label: String? = null,
        notes: String? = null,
        lines: List<MeasurementLineInput>,
        nowEpochMs: Long = System.currentTimeMillis()
    ): MeasurementDetail = db.withTransaction {
        // A failed require throws IllegalArgumentException before anything is written, so an empty
        // line list never leaves a header with no lines.
        require(customerId > 0) { "customerId required" }
        require(lines.isNotEmpty()) { "At least one measurement line required" }

        // The returned row id becomes the foreign key for every line and the audit entry. A label
        // of "  " is stored as null.
        val id = measurementDao.insertMeasurement(
            MeasurementEntity(
                customerId = customerId,
                label = label?.trim()?.ifBlank { null },
                notes = notes?.trim()?.ifBlank { null },
                createdAtEpochMs = nowEpochMs
            )
        )

        // Lines are checked inside map, after the header insert. A blank name on a later line
        // throws there, and the transaction is rolled back, so the header is discarded too.
        measurementDao.insertLines(
            lines.map { line ->
                require(line.name.isNotBlank()) { "Line name required" }
                require(line.quantity.isNotBlank()) { "Line quantity required" }
                MeasurementLineEntity(
                    measurementId = id,
                    name = line.name.trim(),
                    quantity = line.quantity.trim(),
                    unitId = line.unitId,
                    notes = line.notes?.trim()?.ifBlank { null },
                    productId = line.productId,
                    formulaId = line.formulaId,
                    locationLabel = line.locationLabel?.trim()?.ifBlank { null },
                    inputVariablesJson = line.inputVariablesJson,
                    rateMinor = line.rateMinor
                )
            }
        )

        // For customer 7 with two lines, the summary reads "Created measurement for customer 7 (2
        // line(s))", stamped with the header's timestamp.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "measurement",
                entityId = id,
                action = "CREATE",
                summary = "Created measurement for customer $customerId (${lines.size} line(s))",
                createdAtEpochMs = nowEpochMs
            )
        )

        // The row is read back inside the same transaction, so the !! depends on the insert above
        // having succeeded.
        val entity = measurementDao.getById(id)!!
        MeasurementDetail(entity, measurementDao.getLines(id))
    }
}
