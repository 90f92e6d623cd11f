package com.renvato.angu.data.local.entity

/**
 * Items start not done; equal sortOrder values leave their relative order undecided.
 */
data class InstallationChecklistItemEntity(
    val id: Long = 0,
    val installationId: Long,
    val label: String,
    val isDone: Boolean = false,
    val sortOrder: Int = 0,
)
