/*
 * Room access to suppliers, with a name-sorted flow and one-shot list, lookup by id, insert and
 * update. This interface offers no delete.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.SupplierEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SupplierDao {

    @Query("SELECT * FROM suppliers ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<SupplierEntity>>

    /**
     * Same case-insensitive name order as observeAll, read once.
     */
    @Query("SELECT * FROM suppliers ORDER BY name COLLATE NOCASE ASC")
    suspend fun listAll(): List<SupplierEntity>

    /**
     * Null when no supplier has this id.
     */
    @Query("SELECT * FROM suppliers WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): SupplierEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: SupplierEntity): Long

    @Update
    suspend fun update(entity: SupplierEntity)
}
