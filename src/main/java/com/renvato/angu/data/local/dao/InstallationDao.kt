/*
 * Room access to installations and their checklist items. An installation can be found by id,
 * number, delivery or order, and the lists come newest first by createdAtEpochMs. Checklist rows
 * are linked by installationId and come back in id order. Each item is updated on its own, and a
 * whole checklist can be replaced with deleteChecklist followed by insertChecklist, which are
 * separate calls.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.InstallationChecklistItemEntity
import com.renvato.angu.data.local.entity.InstallationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface InstallationDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: InstallationEntity): Long

    @Update
    suspend fun update(entity: InstallationEntity)

    @Query("SELECT * FROM installations ORDER BY createdAtEpochMs DESC")
    fun observeAll(): Flow<List<InstallationEntity>>

    /**
     * One-shot snapshot of the same query that observeAll watches.
     */
    @Query("SELECT * FROM installations ORDER BY createdAtEpochMs DESC")
    suspend fun listAll(): List<InstallationEntity>

    /**
     * Emits null while no installation has this id, and again if the row is deleted.
     */
    @Query("SELECT * FROM installations WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<InstallationEntity?>

    @Query("SELECT * FROM installations WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): InstallationEntity?

    @Query("SELECT * FROM installations WHERE deliveryId = :deliveryId ORDER BY createdAtEpochMs DESC")
    suspend fun forDelivery(deliveryId: Long): List<InstallationEntity>

    /**
     * Empty list when no installation references the order.
     */
    @Query("SELECT * FROM installations WHERE orderId = :orderId ORDER BY createdAtEpochMs DESC")
    suspend fun forOrder(orderId: Long): List<InstallationEntity>

    /**
     * Null when no installation carries this number.
     */
    @Query("SELECT * FROM installations WHERE number = :number LIMIT 1")
    suspend fun getByNumber(number: String): InstallationEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertChecklist(items: List<InstallationChecklistItemEntity>): List<Long>

    @Query("SELECT * FROM installation_checklist_items WHERE installationId = :installationId ORDER BY id ASC")
    suspend fun getChecklist(installationId: Long): List<InstallationChecklistItemEntity>

    @Query("SELECT * FROM installation_checklist_items WHERE installationId = :installationId ORDER BY id ASC")
    fun observeChecklist(installationId: Long): Flow<List<InstallationChecklistItemEntity>>

    /**
     * Matches on primary key and overwrites every column from the given item; an id that does not
     * exist updates nothing.
     */
    @Update
    suspend fun updateChecklistItem(item: InstallationChecklistItemEntity)

    /**
     * Removes every checklist row of the installation and leaves the installation row itself.
     */
    @Query("DELETE FROM installation_checklist_items WHERE installationId = :installationId")
    suspend fun deleteChecklist(installationId: Long)
}
