/*
 * Room data access for the customers table, with flows for reactive lists and single rows and
 * suspend calls for one-off reads and writes. Room re-runs each flow's query and re-emits whenever
 * customers changes.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.CustomerEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {

    /**
     * Sorted by name ignoring letter case, so "alice" sorts before "Bob" instead of after it.
     */
    @Query("SELECT * FROM customers ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<CustomerEntity>>

    /**
     * The flow emits null while no row matches and again if the row is deleted.
     */
    @Query("SELECT * FROM customers WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<CustomerEntity?>

    /**
     * Returns null when no row has this id; the one-shot counterpart of observeById.
     */
    @Query("SELECT * FROM customers WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): CustomerEntity?

    @Query("SELECT COUNT(*) FROM customers")
    suspend fun count(): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: CustomerEntity): Long

    @Update
    suspend fun update(entity: CustomerEntity)

    /**
     * An id with no matching row affects no rows.
     */
    @Query("DELETE FROM customers WHERE id = :id")
    suspend fun deleteById(id: Long)
}
