/*
 * Room access to stock items and their movement history. A stock item is found by its own id or by
 * productId. Movements are linked by stockItemId, and this interface only inserts them. Item rows
 * and movement rows are written by separate calls.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.StockItemEntity
import com.renvato.angu.data.local.entity.StockMovementEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StockDao {

    @Query("SELECT * FROM stock_items ORDER BY id ASC")
    fun observeAll(): Flow<List<StockItemEntity>>

    @Query("SELECT * FROM stock_items ORDER BY id ASC")
    suspend fun listAll(): List<StockItemEntity>

    /**
     * Null when the product has no stock row; LIMIT 1 returns a single row even if several share
     * the productId.
     */
    @Query("SELECT * FROM stock_items WHERE productId = :productId LIMIT 1")
    suspend fun getByProductId(productId: Long): StockItemEntity?

    @Query("SELECT * FROM stock_items WHERE productId = :productId LIMIT 1")
    fun observeByProductId(productId: Long): Flow<StockItemEntity?>

    @Query("SELECT * FROM stock_items WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): StockItemEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItem(entity: StockItemEntity): Long

    /**
     * Matches on primary key and replaces every column of that row.
     */
    @Update
    suspend fun updateItem(entity: StockItemEntity)

    /**
     * Movements cannot be updated or deleted through this interface, so an item's history only
     * grows.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMovement(entity: StockMovementEntity): Long

    /**
     * Newest first. Id breaks ties between movements with the same createdAtEpochMs.
     */
    @Query(
        "SELECT * FROM stock_movements WHERE stockItemId = :stockItemId ORDER BY createdAtEpochMs DESC, id DESC"
    )
    /**
     * observeMovements and listMovements share this order.
     */
    fun observeMovements(stockItemId: Long): Flow<List<StockMovementEntity>>

    /**
     * One-shot read in the same order as observeMovements; empty when the item has no movements.
     */
    @Query("SELECT * FROM stock_movements WHERE stockItemId = :stockItemId ORDER BY createdAtEpochMs DESC, id DESC")
    suspend fun listMovements(stockItemId: Long): List<StockMovementEntity>
}
