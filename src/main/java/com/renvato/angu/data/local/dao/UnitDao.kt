/*
 * Room access to the units table, with a flow of all units sorted by name ignoring case, lookup by
 * id, and insert. Units cannot be updated or deleted through this interface.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renvato.angu.data.local.entity.UnitEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UnitDao {

    @Query("SELECT * FROM units ORDER BY name COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<UnitEntity>>

    /**
     * Null when no unit has this id.
     */
    @Query("SELECT * FROM units WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): UnitEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: UnitEntity): Long
}
