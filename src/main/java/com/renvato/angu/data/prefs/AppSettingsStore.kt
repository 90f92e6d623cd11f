/*
 * Persists AppSettings in a private SharedPreferences file, with one fixed key per field. load
 * builds a settings object from the stored values, save writes every field in one editor batch,
 * and update chains them as read, transform, write. The reminder hour is clamped to 0..23 on both
 * paths, and the two strings are trimmed only when saved.
 */
package com.renvato.angu.data.prefs

import android.content.Context

class AppSettingsStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(
        "angu_app_settings",
        Context.MODE_PRIVATE
    )

    /**
     * Missing keys fall back to the same defaults as AppSettings, so a fresh install yields
     * AppSettings(). A stored hour of 30 loads as 23, and a null string loads as empty.
     */
    fun load(): AppSettings {
        return AppSettings(
            onboardingDone = prefs.getBoolean("onboarding_done", false),
            guideSeen = prefs.getBoolean("guide_seen", false),
            remindersEnabled = prefs.getBoolean("reminders_enabled", true),
            dailySummaryEnabled = prefs.getBoolean("daily_summary_enabled", true),
            reminderHour = prefs.getInt("reminder_hour", 9).coerceIn(0, 23),
            aiServerEnabled = prefs.getBoolean("ai_server_enabled", false),
            aiServerUrl = prefs.getString("ai_server_url", "") ?: "",
            manualRates = prefs.getString("manual_rates", "") ?: "",
            skippedLogin = prefs.getBoolean("skipped_login", false),
            autoBackupEnabled = prefs.getBoolean("auto_backup_enabled", true),
            lastBackupAtEpochMs = prefs.getLong("last_backup_at", 0L),
            syncEnabled = prefs.getBoolean("sync_enabled", false),
        )
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a load
     * right after this sees the new settings.
     */
    fun save(settings: AppSettings) {
        prefs.edit()
            .putBoolean("onboarding_done", settings.onboardingDone)
            .putBoolean("guide_seen", settings.guideSeen)
            .putBoolean("reminders_enabled", settings.remindersEnabled)
            .putBoolean("daily_summary_enabled", settings.dailySummaryEnabled)
            .putInt("reminder_hour", settings.reminderHour.coerceIn(0, 23))
            .putBoolean("ai_server_enabled", settings.aiServerEnabled)
            .putString("ai_server_url", settings.aiServerUrl.trim())
            .putString("manual_rates", settings.manualRates.trim())
            .putBoolean("skipped_login", settings.skippedLogin)
            .putBoolean("auto_backup_enabled", settings.autoBackupEnabled)
            .putLong("last_backup_at", settings.lastBackupAtEpochMs)
            .putBoolean("sync_enabled", settings.syncEnabled)
            .apply()
    }

    /**
     * The transform receives the currently stored values, and its result still passes through
     * save, so update { it.copy(reminderHour = 25) } stores 23.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        save(transform(load()))
    }
}
