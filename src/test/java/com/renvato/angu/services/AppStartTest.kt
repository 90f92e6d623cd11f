/*
 * Runs application startup under Robolectric and checks which unique WorkManager jobs it enqueues,
 * then runs the reminder worker once. Before each test, onCreate has already run once with default
 * settings. A test that changes settings calls onCreate again so startup picks them up. State that
 * outlives a test, the base currency and the sync job, is restored by the test that changes it.
 */
package com.renvato.angu.services

import android.Manifest
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvato.angu.AnguApplication
import com.renvato.angu.cloud.AuthStore
import com.renvato.angu.cloud.Session
import com.renvato.angu.data.prefs.AppSettings
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.reminders.ReminderNotifier
import com.renvato.angu.reminders.ReminderScheduler
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AnguApplication as the manifest starts it: its container, WorkManager from its configuration, the reminder work. */
@Config(application = AnguApplication::class)
class AppStartTest : ServiceTest() {
    /**
     * Looked up on every access, so it always refers to the WorkManager instance current after the
     * restart.
     */
    private val wm get() = WorkManager.getInstance(app)

    /** The app started again on a fresh WorkManager (see forgetWorkManager), and forgotten after for later tests. */
    @Before
    fun restart() {
        forgetWorkManager()
        app.onCreate()
        c = (app as AnguApplication).container
    }

    @After
    fun forget() = forgetWorkManager()
    /**
     * Returns the state of every job under one unique name, blocking on the returned future.
     */
    private fun states(name: String) = wm.getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun appStartArmsTheReminderButNotSyncWhenSignedOut() {
        // A fresh start while signed out enqueues the daily reminder and must not enqueue the sync
        // job.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("angu_daily_reminder"))
        assertEquals(false, WorkInfo.State.ENQUEUED in states("angu_cloud_sync"))
    }

    @Test
    fun startAppliesTheBusinessCurrencyAndArmsSyncWhenSignedIn() {
        // The currency and a session are saved first, and onCreate then runs again to read them.
        c.businessProfileStore.save(c.businessProfileStore.load().copy(currencyCode = "USD"))
        AuthStore(app).save(Session("a", "r", Long.MAX_VALUE, "u1", "o@shop.test"))
        app.onCreate()
        assertEquals("USD", MoneyFormat.baseCurrency)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states("angu_cloud_sync"))
        // Puts AED back and cancels sync, waiting for the cancel to finish, so later tests see
        // neither USD nor a queued sync job.
        MoneyFormat.baseCurrency = "AED"
        wm.cancelUniqueWork("angu_cloud_sync").result.get()
    }

    @Test
    fun reminderWorkerPostsTheDigest() = test {
        // The notification permission is granted before the worker runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        order("2")
        ReminderScheduler.runNow(app)
        // Polls up to 100 times, idling the main looper and sleeping 50 ms each time, until the
        // one-off job reports SUCCEEDED. The assertions that follow judge the outcome.
        repeat(100) { if (states("angu_reminder_now") != listOf(WorkInfo.State.SUCCEEDED)) { shadowOf(app.mainLooper).idle(); Thread.sleep(50) } }
        shadowOf(app.mainLooper).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The single order leaves 2,000 minor units due, shown as AED 20.00 next to the daily
        // summary.
        assertEquals(setOf("বাকি / Dues: 1 (AED 20.00)", "আজকের সারাংশ / Daily summary"), posted.map { it.extras.getString("android.title") }.toSet())
        val digest = c.reminderService.digest(LocalDate.now())
        // Even with reminders disabled, messages yields one entry, with id 7001.
        assertEquals(listOf(7001), ReminderNotifier.messages(digest, AppSettings(remindersEnabled = false)).map { it.first })
    }
}
