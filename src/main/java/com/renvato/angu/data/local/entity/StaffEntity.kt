/*
 * Room row for one staff member, with an active flag and epoch-millisecond timestamps.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Separate indexes on name and active; neither is unique, so names may repeat.
 */
@Entity(tableName = "staff", indices = [Index("name"), Index("active")])
data class StaffEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val role: String? = null,
    val active: Boolean = true,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
