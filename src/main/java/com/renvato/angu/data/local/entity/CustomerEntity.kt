package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A customer. Only the name is required; blank contact fields are stored as null.
 */
@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
