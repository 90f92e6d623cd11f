/*
 * Reads and changes product stock by delegating to StockRepository, with ProductRepository
 * supplying the product list. Every write first calls ensureForProduct, so the product gets a
 * stock item if it has none, and then acts on that item's id. Reads look the item up by product id
 * and return null or an empty list when none exists, without creating one. Quantities stay strings
 * and pass through unparsed, and each nowEpochMs defaults to the current time and is used for both
 * steps of a call.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.StockItemEntity
import com.renvato.angu.data.local.entity.StockMovementEntity
import com.renvato.angu.data.repository.ProductRepository
import com.renvato.angu.data.repository.StockRepository
import com.renvato.angu.data.repository.StockSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Stock: receipts, issues, returns, losses, reservations and minimum levels. */
class StockService(
    private val stockRepository: StockRepository,
    private val productRepository: ProductRepository,
) {
    fun observeAllItems(): Flow<List<StockItemEntity>> = stockRepository.observeAll()

    suspend fun listProductStock(): List<ProductStockRow> {
        // first() takes only the current emission of the product list rather than keeping the flow
        // open.
        val products = productRepository.observeAll().first()
        return products.map { p ->
            val item = stockRepository.getByProductId(p.id)
            // A product with no stock item gets a null snapshot in its row; none is created here.
            val snap = item?.let { stockRepository.snapshot(it) }
            ProductStockRow(
                p.id,
                p.name,
                p.unitLabel,
                snap,
            )
        }
    }

    suspend fun getSnapshotForProduct(productId: Long): StockSnapshot? {
        val item = stockRepository.getByProductId(productId) ?: return null
        return stockRepository.snapshot(item)
    }

    /**
     * Unlike getSnapshotForProduct, this creates the item when it is missing, so it never returns
     * null.
     */
    suspend fun ensureAndGet(productId: Long, nowEpochMs: Long = System.currentTimeMillis()): StockSnapshot {
        val item = stockRepository.ensureForProduct(productId, nowEpochMs = nowEpochMs)
        return stockRepository.snapshot(item)
    }

    /**
     * Returns whatever Long recordMovement returns for the new movement.
     */
    suspend fun purchase(productId: Long, qty: String, reason: String? = null, nowEpochMs: Long = System.currentTimeMillis()): Long =
        move(productId, "PURCHASE", qty, reason, nowEpochMs)

    suspend fun issue(productId: Long, qty: String, reason: String? = null, nowEpochMs: Long = System.currentTimeMillis()): Long =
        move(productId, "ISSUE", qty, reason, nowEpochMs)

    suspend fun returnStock(productId: Long, qty: String, reason: String? = null, nowEpochMs: Long = System.currentTimeMillis()): Long =
        move(productId, "RETURN", qty, reason, nowEpochMs)

    suspend fun waste(productId: Long, qty: String, reason: String? = null, nowEpochMs: Long = System.currentTimeMillis()): Long =
        move(productId, "WASTE", qty, reason, nowEpochMs)

    /**
     * The type is one of the four literal strings passed by purchase, issue, returnStock and
     * waste.
     */
    private suspend fun move(
        productId: Long,
        type: String,
        qty: String,
        reason: String?,
        nowEpochMs: Long,
    ): Long {
        // Ensuring first lets a movement be recorded for a product that has no stock item yet.
        val item = stockRepository.ensureForProduct(productId, nowEpochMs = nowEpochMs)
        return stockRepository.recordMovement(item.id, type, qty, reason, nowEpochMs = nowEpochMs)
    }

    /**
     * Like setMinimum, this creates the item first, so setting a value never fails for lack of an
     * item.
     */
    suspend fun setReserved(productId: Long, reserved: String, nowEpochMs: Long = System.currentTimeMillis()) {
        val item = stockRepository.ensureForProduct(productId, nowEpochMs = nowEpochMs)
        stockRepository.setReserved(item.id, reserved, nowEpochMs)
    }

    suspend fun setMinimum(productId: Long, minimum: String, nowEpochMs: Long = System.currentTimeMillis()) {
        val item = stockRepository.ensureForProduct(productId, nowEpochMs = nowEpochMs)
        stockRepository.setMinimum(item.id, minimum, nowEpochMs)
    }

    suspend fun listMovementsForProduct(productId: Long): List<StockMovementEntity> {
        // A product without an item has no movements, so this returns an empty list and creates
        // nothing.
        val item = stockRepository.getByProductId(productId) ?: return emptyList()
        return stockRepository.listMovements(item.id)
    }
}
