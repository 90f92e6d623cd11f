/*
 * Keeps each product's stock figures and their movement history in the Room database. Quantities
 * arrive as strings and are parsed and reformatted through StockMath before storage. Reads pass
 * straight to StockDao. setReserved and recordMovement each read the item, check it and write it
 * inside db.withTransaction, so every check sees the row it changes. Both methods enforce reserved
 * ≤ physical. recordMovement's movement, item update and audit row commit together or not at all.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.StockDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.StockItemEntity
import com.renvato.angu.data.local.entity.StockMovementEntity
import com.renvato.angu.domain.stock.StockMath
import kotlinx.coroutines.flow.Flow
import java.math.BigDecimal

/**
 * Local repository for stock items and movements with transactional adjustments.
 */
class StockRepository(private val db: AnguDatabase) {

    /**
     * This is a custom getter, so each use calls db.stockDao() again instead of caching a DAO in a
     * field.
     */
    private val stockDao get() = db.stockDao()
    private val auditLogDao get() = db.auditLogDao()

    fun observeAll(): Flow<List<StockItemEntity>> = stockDao.observeAll()

    suspend fun listAll(): List<StockItemEntity> = stockDao.listAll()

    suspend fun getById(id: Long): StockItemEntity? = stockDao.getById(id)

    suspend fun getByProductId(productId: Long): StockItemEntity? =
        stockDao.getByProductId(productId)

    fun observeByProductId(productId: Long): Flow<StockItemEntity?> =
        stockDao.observeByProductId(productId)

    fun observeMovements(stockItemId: Long): Flow<List<StockMovementEntity>> =
        stockDao.observeMovements(stockItemId)

    suspend fun listMovements(stockItemId: Long): List<StockMovementEntity> =
        stockDao.listMovements(stockItemId)

    /**
     * Returns stored values with available recomputed from physical and reserved.
     */
    fun snapshot(item: StockItemEntity): StockSnapshot {
        // Available stock is derived at read time from on-hand and reserved and is never read from
        // a stored column.
        val available = StockMath.availableFormatted(item.quantityOnHand, item.reservedQuantity)
        return StockSnapshot(
            item,
            physical = item.quantityOnHand,
            reserved = item.reservedQuantity,
            available = available,
            minimum = item.reorderLevel
        )
    }

    /**
     * Creates a stock profile for a product if one does not exist. Initial reserved defaults to zero.
     */
    suspend fun ensureForProduct(
        productId: Long,
        initialPhysical: String = "0",
        reserved: String = "0",
        minimum: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): StockItemEntity {
        // The profile is get-or-create: an existing row is returned unchanged, and the initial
        // quantities and minimum passed here are ignored.
        stockDao.getByProductId(productId)?.let { return it }
        // Parsing and then formatting stores the quantity in StockMath's own string form rather
        // than the caller's raw text.
        val physical = StockMath.format(StockMath.parse(initialPhysical))
        val reservedFmt = StockMath.format(StockMath.parse(reserved))
        // A null minimum stays null, so the item is saved with no reorder level.
        val min = minimum?.let { StockMath.format(StockMath.parse(it)) }
        val entity = StockItemEntity(
            productId = productId,
            quantityOnHand = physical,
            reservedQuantity = reservedFmt,
            reorderLevel = min,
            updatedAtEpochMs = nowEpochMs
        )
        val id = stockDao.insertItem(entity)
        // The row is read back by the generated id so the caller gets it exactly as stored. This
        // lookup is not inside a transaction.
        return stockDao.getById(id)!!
    }

    suspend fun setMinimum(
        stockItemId: Long,
        minimum: String?,
        nowEpochMs: Long = System.currentTimeMillis()
    ) {
        // A missing item throws IllegalStateException before anything is written.
        val item = stockDao.getById(stockItemId) ?: error("Stock item $stockItemId not found")
        // Passing null clears any existing reorder level.
        val min = minimum?.let { StockMath.format(StockMath.parse(it)) }
        stockDao.updateItem(item.copy(reorderLevel = min, updatedAtEpochMs = nowEpochMs))
    }

    /**
     * Updates reserved stock without changing physical quantity (newReserved must be ≤ physical).
     */
    suspend fun setReserved(
        stockItemId: Long,
        reserved: String,
        nowEpochMs: Long = System.currentTimeMillis()
    ) = db.withTransaction {
        val item = stockDao.getById(stockItemId) ?: error("Stock item $stockItemId not found")
        val newReserved = StockMath.parse(reserved)
        // A failed require throws IllegalArgumentException inside the transaction, so no update is
        // written.
        require(newReserved >= BigDecimal.ZERO) { "Reserved cannot be negative" }
        val physical = StockMath.parse(item.quantityOnHand)
        // Equality is allowed. With 5 on hand, reserving 5 succeeds and reserving 6 is rejected.
        require(newReserved <= physical) { "Reserved cannot exceed physical stock" }
        stockDao.updateItem(
            item.copy(
                reservedQuantity = StockMath.format(newReserved),
                updatedAtEpochMs = nowEpochMs
            )
        )
    }

    /**
     * Records a movement, updates physical quantity, and logs an audit entry in one transaction.
     * Rejects adjustments that would make physical < reserved.
     */
    suspend fun recordMovement(
        stockItemId: Long,
        type: String,
        quantityAbsolute: String,
        reason: String? = null,
        reference: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Long = db.withTransaction {
        val item = stockDao.getById(stockItemId) ?: error("Stock item $stockItemId not found")
        // The caller supplies a magnitude, and StockMath turns it into a signed delta based on the
        // movement type.
        val delta = StockMath.signedDeltaForType(type, quantityAbsolute)
        val newPhysical = StockMath.applyPhysicalDelta(item.quantityOnHand, delta)
        val reserved = StockMath.parse(item.reservedQuantity)
        val physicalAfter = StockMath.parse(newPhysical)
        // For example, with 10 on hand and 4 reserved, a delta of -7 leaves 3. Since 3 < 4 the
        // call throws and the transaction rolls back.
        require(reserved <= physicalAfter) {
            "Physical stock would fall below reserved"
        }
        // The movement is inserted first so its generated id can go into the audit payload. It
        // stores the type uppercased, while the audit summary and payload use type exactly as
        // passed.
        val movementId = stockDao.insertMovement(
            StockMovementEntity(
                stockItemId = stockItemId,
                type = type.uppercase(),
                quantityDelta = delta,
                quantityAfter = newPhysical,
                reason = reason,
                reference = reference,
                createdAtEpochMs = nowEpochMs
            )
        )
        stockDao.updateItem(
            item.copy(
                quantityOnHand = newPhysical,
                updatedAtEpochMs = nowEpochMs
            )
        )
        // The audit row is written in the same transaction as the movement and the item update, so
        // a failure here also discards those two writes.
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "stock_item",
                entityId = stockItemId,
                action = "ADJUST_STOCK",
                summary = "Stock $type delta=$delta -> $newPhysical",
                payloadJson = """{"stockItemId":$stockItemId,"movementId":$movementId,"delta":"$delta","type":"$type"}""",
                createdAtEpochMs = nowEpochMs
            )
        )
        // The last expression of the transaction block becomes the return value, which is the id
        // of the new movement.
        movementId
    }

    /**
     * quantityAbsolute is passed on as it is, so the sign comes from type.
     */
    suspend fun adjustStock(
        stockItemId: Long,
        quantityAbsolute: String,
        type: String,
        reason: String? = null,
        reference: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Long = recordMovement(
        stockItemId = stockItemId,
        type = type,
        quantityAbsolute = quantityAbsolute,
        reason = reason,
        reference = reference,
        nowEpochMs = nowEpochMs
    )
}
