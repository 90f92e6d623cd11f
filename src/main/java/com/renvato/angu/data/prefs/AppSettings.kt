package com.renvato.angu.data.prefs

/**
 * Defaults match the fallbacks AppSettingsStore.load uses for missing keys; reminderHour stays
 * within 0..23.
 */
data class AppSettings(
    val onboardingDone: Boolean = false,
    val guideSeen: Boolean = false,
    val remindersEnabled: Boolean = true,
    val dailySummaryEnabled: Boolean = true,
    val reminderHour: Int = 9,
    val aiServerEnabled: Boolean = false,
    val aiServerUrl: String = "",
    val manualRates: String = "",
    /** Whether the user skipped login. */
    val skippedLogin: Boolean = false,
    /** Whether automatic backups are enabled. */
    val autoBackupEnabled: Boolean = true,
    /** When the last backup was written. */
    val lastBackupAtEpochMs: Long = 0L,
    /** Cleared on sign-in and sign-up. */
    val syncEnabled: Boolean = false,
)
