/*
 * Room access to measurement headers and their lines. insertWithLines is the combined write path:
 * inside one Room transaction it inserts the header, stamps the new id onto every line and inserts
 * the lines, so a failure in either step rolls both back. Reads return headers newest first and
 * lines in id order.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.renvato.angu.data.local.entity.MeasurementEntity
import com.renvato.angu.data.local.entity.MeasurementLineEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MeasurementDao {

    @Query("SELECT * FROM measurements ORDER BY createdAtEpochMs DESC")
    fun observeAll(): Flow<List<MeasurementEntity>>

    @Query("SELECT * FROM measurements WHERE customerId = :customerId ORDER BY createdAtEpochMs DESC")
    fun observeForCustomer(customerId: Long): Flow<List<MeasurementEntity>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMeasurement(entity: MeasurementEntity): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLines(lines: List<MeasurementLineEntity>): List<Long>

    /** Inserts a measurement header and its lines, linking the lines to the new header id. */
    @Transaction
    suspend fun insertWithLines(measurement: MeasurementEntity, lines: List<MeasurementLineEntity>): Long {
        // The header goes in first because its generated row id is the measurementId every line
        // needs.
        val id = insertMeasurement(measurement)
        // An empty list skips the batch insert; the header is still saved and its id returned.
        if (lines.isNotEmpty()) {
            // copy overwrites whatever measurementId the lines carried, e.g. with a new id of 42
            // every line is stored with measurementId = 42.
            insertLines(lines.map { it.copy(measurementId = id) })
        }
        return id
    }

    @Query("SELECT * FROM measurements WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): MeasurementEntity?

    @Query("SELECT * FROM measurement_lines WHERE measurementId = :measurementId ORDER BY id ASC")
    fun observeLines(measurementId: Long): Flow<List<MeasurementLineEntity>>

    /**
     * One-shot read of what observeLines emits.
     */
    @Query("SELECT * FROM measurement_lines WHERE measurementId = :measurementId ORDER BY id ASC")
    suspend fun getLines(measurementId: Long): List<MeasurementLineEntity>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLine(line: MeasurementLineEntity): Long

    /**
     * Matches on primary key and overwrites all columns; the lines are not touched.
     */
    @Update
    suspend fun updateMeasurement(entity: MeasurementEntity)

    /**
     * Deletes only the lines; a caller can pair this with insertLine to rewrite a measurement's
     * lines, in separate calls.
     */
    @Query("DELETE FROM measurement_lines WHERE measurementId = :measurementId")
    suspend fun deleteLines(measurementId: Long)
}
