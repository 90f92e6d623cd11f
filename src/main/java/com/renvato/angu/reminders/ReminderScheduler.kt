/*
 * Keeps one periodic WorkManager job under a unique name, with its first run aligned to the user's
 * chosen hour, plus a separate unique one-shot job for immediate runs. apply has to be called
 * again whenever the settings change. It cancels the periodic job when both toggles are off, and
 * otherwise enqueues it with the UPDATE policy so the existing request is updated in place.
 */
package com.renvato.angu.reminders

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renvato.angu.data.prefs.AppSettings
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

/**
 * Schedules [ReminderWorker] using WorkManager daily period at [AppSettings.reminderHour].
 */
object ReminderScheduler {

    private const val PERIODIC = "angu_daily_reminder"
    private const val NOW = "angu_reminder_now"

    /**
     * Delay until the next occurrence of [hour]:00 local.
     */
    fun initialDelay(now: LocalDateTime, hour: Int): Duration {
        val day = now.toLocalDate()
        // Out-of-range hours are clamped, so 25 becomes 23 and -1 becomes 0.
        val h = hour.coerceIn(0, 23)
        var next = day.atTime(h, 0)
        // An exact match counts as passed. For example, at 09:30 with hour 8 the next run is
        // tomorrow at 08:00, a delay of 22h30m.
        if (!next.isAfter(now)) next = next.plusDays(1)
        return Duration.between(now, next)
    }

    /**
     * Applies reminder preferences: cancels work when both toggles are off.
     */
    fun apply(context: Context, settings: AppSettings) {
        val wm = WorkManager.getInstance(context)
        val anyOn = settings.remindersEnabled || settings.dailySummaryEnabled
        if (!anyOn) {
            // Only the periodic job is cancelled, and a pending one-shot run stays queued.
            wm.cancelUniqueWork(PERIODIC)
            return
        }
        val now = LocalDateTime.now()
        val delay = initialDelay(now, settings.reminderHour)
        // Only the first run is aligned, and later runs repeat every 24 hours as WorkManager runs
        // them. toMinutes drops leftover seconds.
        val req = PeriodicWorkRequestBuilder<ReminderWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(delay.toMinutes(), TimeUnit.MINUTES)
            .addTag(PERIODIC)
            .build()
        wm.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            req,
        )
    }

    /**
     * Enqueues a one-shot digest.
     */
    fun runNow(context: Context) {
        // REPLACE swaps out a one-shot run that has not finished yet, so repeated calls leave one
        // pending job.
        val req = OneTimeWorkRequestBuilder<ReminderWorker>().build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.REPLACE,
            req,
        )
    }
}
