/*
 * Room access to payments, with inserts, per-order lists and a full list, each newest first by
 * createdAtEpochMs. This interface offers no update or delete, so payments are only added through
 * it.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renvato.angu.data.local.entity.PaymentEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: PaymentEntity): Long

    @Query("SELECT * FROM payments WHERE orderId = :orderId ORDER BY createdAtEpochMs DESC")
    fun observeForOrder(orderId: Long): Flow<List<PaymentEntity>>

    /**
     * One-shot read of what observeForOrder emits; empty when the order has no payments.
     */
    @Query("SELECT * FROM payments WHERE orderId = :orderId ORDER BY createdAtEpochMs DESC")
    suspend fun getForOrder(orderId: Long): List<PaymentEntity>

    @Query("SELECT * FROM payments ORDER BY createdAtEpochMs DESC")
    suspend fun listAll(): List<PaymentEntity>
}
