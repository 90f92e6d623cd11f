/*
 * Room table of tasks, each with a required title and optional links to a staff member, order and
 * customer. It also holds a due date and time, a text status and creation and update timestamps in
 * epoch milliseconds.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a linked staff member, order or customer keeps the task and sets that link column to
 * null, so all three link fields are nullable. Indexes cover those links plus status and dueDate.
 */
@Entity(
    tableName = "staff_tasks",
    foreignKeys = [
        ForeignKey(entity = StaffEntity::class, parentColumns = ["id"], childColumns = ["staffId"], onDelete = ForeignKey.SET_NULL),
        ForeignKey(entity = OrderEntity::class, parentColumns = ["id"], childColumns = ["orderId"], onDelete = ForeignKey.SET_NULL),
        ForeignKey(entity = CustomerEntity::class, parentColumns = ["id"], childColumns = ["customerId"], onDelete = ForeignKey.SET_NULL),
    ],
    indices = [Index("staffId"), Index("orderId"), Index("customerId"), Index("status"), Index("dueDate")],
)
/**
 * An id of 0 lets Room generate the key on insert, and status starts as OPEN.
 */
data class StaffTaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val staffId: Long? = null,
    val orderId: Long? = null,
    val customerId: Long? = null,
    val dueDate: String? = null,
    val dueTime: String? = null,
    val status: String = "OPEN",
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
