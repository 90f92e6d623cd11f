package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per named sequence; nextValue is the next number to hand out.
 */
@Entity(tableName = "document_sequences")
data class DocumentSequenceEntity(
    @PrimaryKey val name: String,
    val nextValue: Long,
)
