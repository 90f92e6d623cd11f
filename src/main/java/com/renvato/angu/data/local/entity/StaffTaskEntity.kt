package com.renvato.angu.data.local.entity

/**
 * Status starts as "OPEN", and the staff, order and customer links are all optional.
 */
data class StaffTaskEntity(
    val id: Long = 0,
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
