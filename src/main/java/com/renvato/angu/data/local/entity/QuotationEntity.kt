/*
 * Room row for a quotation header; money amounts are Long minor units, and quotation_items rows
 * cascade-delete with it.
 */
package com.renvato.angu.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index keeps each quotation number on at most one row.
 */
@Entity(
    tableName = "quotations",
    indices = [Index(value = ["number"], unique = true)],
)
data class QuotationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: String,
    val customerId: Long,
    val status: String,
    val currencyCode: String = "AED",
    val subtotalMinor: Long = 0,
    val discountMinor: Long = 0,
    val taxMinor: Long = 0,
    val totalMinor: Long = 0,
    val notes: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
