/*
 * Room table of suppliers holding a required name, optional contact details and notes, and
 * epoch-millisecond timestamps.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default id of 0 makes Room generate the key on insert.
 */
@Entity(tableName = "suppliers")
data class SupplierEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
