package com.renvato.angu.data.local.entity

/**
 * Only the name and both timestamps are required. Every contact field may be null.
 */
data class SupplierEntity(
    val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
