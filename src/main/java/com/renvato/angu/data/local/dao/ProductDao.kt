/*
 * Room access to the products catalogue. Flows list every product or only the active ones, both
 * sorted by name ignoring case. Single products are looked up by id or sku, and the interface also
 * inserts, updates and deletes.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.ProductEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {

    @Query("SELECT * FROM products ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<ProductEntity>>

    /**
     * Only rows with isActive = 1; inactive products still appear in observeAll.
     */
    @Query("SELECT * FROM products WHERE isActive = 1 ORDER BY name COLLATE NOCASE ASC")
    fun observeActive(): Flow<List<ProductEntity>>

    /**
     * Null when no product has this id.
     */
    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ProductEntity?

    @Query("SELECT * FROM products WHERE sku = :sku LIMIT 1")
    suspend fun getBySku(sku: String): ProductEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: ProductEntity): Long

    /**
     * Matches on primary key and rewrites every column from the given entity, so pass a complete
     * row.
     */
    @Update
    suspend fun update(entity: ProductEntity)

    /**
     * An id with no matching product affects no rows.
     */
    @Query("DELETE FROM products WHERE id = :id")
    suspend fun deleteById(id: Long)
}
