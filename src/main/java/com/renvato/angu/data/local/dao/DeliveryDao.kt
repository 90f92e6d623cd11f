/*
 * Room access to deliveries and their delivery_items lines. A delivery header is inserted first,
 * and its returned id is the deliveryId that every item query filters on. Two queries tie items
 * back to order lines by orderItemId and filter on the owning delivery's status, so callers can
 * sum what is scheduled or actually delivered against one order line. Flow methods re-emit on
 * table changes, and suspend methods read once.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.local.entity.DeliveryItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeliveryDao {

    // --- Deliveries ---

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: DeliveryEntity): Long

    @Update
    suspend fun update(entity: DeliveryEntity)

    /**
     * Earliest scheduledDate first, and within one date the most recently created delivery comes
     * first.
     */
    @Query("SELECT * FROM deliveries ORDER BY scheduledDate ASC, createdAtEpochMs DESC")
    fun observeAll(): Flow<List<DeliveryEntity>>

    @Query("SELECT * FROM deliveries WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<DeliveryEntity?>

    @Query("SELECT * FROM deliveries WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): DeliveryEntity?

    @Query("SELECT * FROM deliveries WHERE orderId = :orderId ORDER BY createdAtEpochMs DESC")
    fun observeForOrder(orderId: Long): Flow<List<DeliveryEntity>>

    /**
     * One-shot read of what observeForOrder emits, newest first; empty when the order has no
     * deliveries.
     */
    @Query("SELECT * FROM deliveries WHERE orderId = :orderId ORDER BY createdAtEpochMs DESC")
    suspend fun forOrder(orderId: Long): List<DeliveryEntity>

    /**
     * A null argument switches its condition off, so (null, null) returns every delivery and
     * (date, null) returns every status on that date. Both matches ignore letter case, e.g. status
     * "delivered" matches "DELIVERED".
     */
    @Query(
        "SELECT * FROM deliveries " +
            "WHERE (:date IS NULL OR scheduledDate = :date COLLATE NOCASE) " +
            "AND (:status IS NULL OR status = :status COLLATE NOCASE) " +
            "ORDER BY scheduledDate ASC, createdAtEpochMs DESC"
    )
    fun observeFiltered(date: String?, status: String?): Flow<List<DeliveryEntity>>

    /**
     * Same filter and order as observeFiltered but read once; the two query strings must stay
     * identical, or the screen and one-shot results will disagree.
     */
    @Query(
        "SELECT * FROM deliveries " +
            "WHERE (:date IS NULL OR scheduledDate = :date COLLATE NOCASE) " +
            "AND (:status IS NULL OR status = :status COLLATE NOCASE) " +
            "ORDER BY scheduledDate ASC, createdAtEpochMs DESC"
    )
    suspend fun listFiltered(date: String?, status: String?): List<DeliveryEntity>

    /**
     * Null when no delivery has this number.
     */
    @Query("SELECT * FROM deliveries WHERE number = :number LIMIT 1")
    suspend fun getByNumber(number: String): DeliveryEntity?

    // --- Delivery items ---

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItems(items: List<DeliveryItemEntity>): List<Long>

    /**
     * Lines come back in id order; observeItems and getItems share this query.
     */
    @Query("SELECT * FROM delivery_items WHERE deliveryId = :deliveryId ORDER BY id ASC")
    fun observeItems(deliveryId: Long): Flow<List<DeliveryItemEntity>>

    @Query("SELECT * FROM delivery_items WHERE deliveryId = :deliveryId ORDER BY id ASC")
    suspend fun getItems(deliveryId: Long): List<DeliveryItemEntity>

    /** All delivery lines referencing an order line except those of CANCELLED deliveries,
     * regardless of other delivery status. */
    @Query("SELECT * FROM delivery_items WHERE orderItemId = :orderItemId AND deliveryId NOT IN (SELECT id FROM deliveries WHERE status = 'CANCELLED')")
    suspend fun itemsForOrderItemExcludingCancelled(orderItemId: Long): List<DeliveryItemEntity>

    /** Only lines tied to deliveries that are actually DELIVERED. */
    @Query(
        "SELECT di.* FROM delivery_items di " +
            "INNER JOIN deliveries d ON d.id = di.deliveryId " +
            "WHERE di.orderItemId = :orderItemId " +
            "AND d.status = 'DELIVERED'"
    )
    /**
     * The inner join keeps only lines whose delivery row exists, and 'DELIVERED' is compared with
     * the default collation, so unlike observeFiltered this match is case-sensitive.
     */
    suspend fun itemsForOrderItemDeliveredOnly(orderItemId: Long): List<DeliveryItemEntity>
}
