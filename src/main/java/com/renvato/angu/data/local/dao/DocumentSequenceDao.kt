package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.DocumentSequenceEntity

@Dao
interface DocumentSequenceDao {
    @Query("SELECT * FROM document_sequences WHERE name = :name LIMIT 1")
    suspend fun get(name: String): DocumentSequenceEntity?

    /** CONFLICT_ABORT (not REPLACE): an insert race fails with a
     *  unique-constraint error instead of silently overwriting another
     *  writer's row. */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: DocumentSequenceEntity)

    /**
     * Overwrites the row with the same primary key without comparing its stored value. A read and
     * its following update of one sequence belong in one transaction.
     */
    @Update
    suspend fun update(entity: DocumentSequenceEntity)
}
