/*
 * Room access to the orders table and its order_items lines. The table name is backquoted in every
 * query because ORDER is an SQL keyword. Headers are listed newest first by createdAtEpochMs, and
 * items are linked by orderId and read in id order. Flow methods re-emit on table changes, and
 * suspend methods read once.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.OrderItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OrderDao {

    @Query("SELECT * FROM `orders` ORDER BY createdAtEpochMs DESC")
    fun observeAll(): Flow<List<OrderEntity>>

    /**
     * Emits null while no order has this id.
     */
    @Query("SELECT * FROM `orders` WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<OrderEntity?>

    @Query("SELECT * FROM `orders` WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): OrderEntity?

    @Query("SELECT * FROM `orders` WHERE customerId = :customerId ORDER BY createdAtEpochMs DESC")
    suspend fun forCustomer(customerId: Long): List<OrderEntity>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: OrderEntity): Long

    @Update
    suspend fun update(entity: OrderEntity)

    /**
     * Room runs the batch in one transaction, so with ABORT any conflict rejects every item in the
     * list; the returned ids follow the input order.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItems(items: List<OrderItemEntity>): List<Long>

    @Query("SELECT * FROM order_items WHERE orderId = :orderId ORDER BY id ASC")
    fun observeItems(orderId: Long): Flow<List<OrderItemEntity>>

    @Query("SELECT * FROM order_items WHERE orderId = :orderId ORDER BY id ASC")
    suspend fun getItems(orderId: Long): List<OrderItemEntity>

    /**
     * Null when no order has this number.
     */
    @Query("SELECT * FROM `orders` WHERE number = :number LIMIT 1")
    suspend fun getByNumber(number: String): OrderEntity?
}
