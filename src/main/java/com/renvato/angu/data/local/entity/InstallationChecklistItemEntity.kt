/*
 * Room row for one checklist entry of an installation, holding a label, a done flag and a
 * sortOrder value.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the parent installation cascades to delete its checklist items; installationId is
 * indexed for filtering by installation.
 */
@Entity(
    tableName = "installation_checklist_items",
    foreignKeys = [
        ForeignKey(entity = InstallationEntity::class, parentColumns = ["id"], childColumns = ["installationId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("installationId")],
)
data class InstallationChecklistItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val installationId: Long,
    val label: String,
    val isDone: Boolean = false,
    val sortOrder: Int = 0,
)
