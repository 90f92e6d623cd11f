/*
 * Runs the cloud sync in the background through WorkManager, either as a periodic job or as a
 * one-shot run, and only when a network is connected. doWork returns success without syncing when
 * the context is not AnguApplication or auto-backup is turned off. When sync() throws, it returns
 * retry so WorkManager tries again later. The periodic and one-shot requests use different unique
 * names, so neither cancels the other.
 */
package com.renvato.angu.cloud

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.renvato.angu.AnguApplication
import java.util.concurrent.TimeUnit

/**
 * CloudSyncWorker — schedules periodic background backups via WorkManager.
 * Execution requires a connected network.
 */
class CloudSyncWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Returning success here ends this attempt quietly instead of asking WorkManager to retry.
        val app = applicationContext as? AnguApplication ?: return Result.success()
        // Honour the user's auto-backup preference.
        if (!app.container.appSettingsStore.load().autoBackupEnabled) return Result.success()
        return try {
            app.container.cloudSync.sync()
            Result.success()
        } catch (t: Throwable) {
            // Catches every Throwable, including CloudException, so any failed sync is retried
            // rather than crashing the worker.
            Result.retry()
        }
    }

    companion object {
        private const val NAME = "angu_cloud_sync"

        private val net = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Idempotent — an existing periodic request is kept. */
        fun schedule(context: Context) {
            // Repeats every six hours while the network constraint is met.
            val req = PeriodicWorkRequestBuilder<CloudSyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(net)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }

        /** One-shot run; replaces any pending one-shot request. */
        fun runOnce(context: Context) {
            // A separate name means REPLACE only cancels an earlier pending one-shot and never
            // touches the periodic request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${NAME}_now",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<CloudSyncWorker>().setConstraints(net).build(),
            )
        }
    }
}
