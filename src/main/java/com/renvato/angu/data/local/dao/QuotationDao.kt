/*
 * Room access to quotations and their quotation_items lines, linked by quotationId. Headers come
 * newest first and items in id order. Items can be replaced with deleteItemsForQuotation followed
 * by insertItems, which are separate calls with no transaction declared here.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface QuotationDao {

    @Query("SELECT * FROM quotations ORDER BY createdAtEpochMs DESC")
    fun observeAll(): Flow<List<QuotationEntity>>

    /**
     * Emits null while no quotation has this id, and again if the row is deleted.
     */
    @Query("SELECT * FROM quotations WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<QuotationEntity?>

    @Query("SELECT * FROM quotations WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): QuotationEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: QuotationEntity): Long

    @Update
    suspend fun update(entity: QuotationEntity)

    /**
     * A list insert runs in one Room transaction, so a conflict on any item rejects them all.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItems(items: List<QuotationItemEntity>): List<Long>

    @Query("SELECT * FROM quotation_items WHERE quotationId = :quotationId ORDER BY id ASC")
    fun observeItems(quotationId: Long): Flow<List<QuotationItemEntity>>

    @Query("SELECT * FROM quotation_items WHERE quotationId = :quotationId ORDER BY id ASC")
    suspend fun getItems(quotationId: Long): List<QuotationItemEntity>

    /**
     * Clears every item of one quotation and leaves the header row.
     */
    @Query("DELETE FROM quotation_items WHERE quotationId = :quotationId")
    suspend fun deleteItemsForQuotation(quotationId: Long)
}
