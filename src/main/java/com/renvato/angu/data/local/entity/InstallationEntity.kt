package com.renvato.angu.data.local.entity

/**
 * Unlike FormulaEntity, both timestamps have no defaults, so every construction must supply them.
 */
data class InstallationEntity(
    val id: Long = 0,
    val number: String,
    val orderId: Long,
    val deliveryId: Long? = null,
    val scheduledDate: String,
    val timeWindow: String? = null,
    val assignedStaff: String? = null,
    val status: String,
    val completionNote: String? = null,
    val customerSignOff: Boolean = false,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
