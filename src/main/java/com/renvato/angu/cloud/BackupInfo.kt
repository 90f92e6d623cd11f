/*
 * Holds metadata describing a single exported backup.
 */
package com.renvato.angu.cloud

data class BackupInfo(
    val exportedAtEpochMs: Long,
    val schemaVersion: Int,
    val rowCount: Int,
    val appVersion: String,
)
