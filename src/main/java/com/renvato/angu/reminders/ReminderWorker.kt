/*
 * Loads settings, builds the digest for today's local date and hands it to the notifier, asking
 * WorkManager to retry when building or posting throws.
 */
package com.renvato.angu.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvato.angu.AnguApplication
import java.time.LocalDate
import java.time.ZoneId

/**
 * Background worker that posts delivery / install / due / daily-summary notifications
 * based on the user's [com.renvato.angu.data.prefs.AppSettings].
 */
class ReminderWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Any other application class reports success, so WorkManager does not retry.
        val app = applicationContext as? AnguApplication ?: return Result.success()
        val c = app.container
        val settings = c.appSettingsStore.load()
        val any = settings.remindersEnabled || settings.dailySummaryEnabled
        // Checked again here because runNow enqueues whatever the toggles are.
        if (!any) return Result.success()

        // Any throwable while building the digest leads to a retry with WorkManager's backoff.
        val digest = try {
            c.reminderService.digest(LocalDate.now(ZoneId.systemDefault()))
        } catch (_: Throwable) {
            return Result.retry()
        }
        return try {
            // A retry here posts the entries again, and the fixed ids replace the earlier
            // notifications instead of duplicating them.
            ReminderNotifier.post(applicationContext, ReminderNotifier.messages(digest, settings))
            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}
