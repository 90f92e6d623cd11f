/*
 * Turns a reminder digest and the user's settings into notification entries and posts them on one
 * channel. Each entry is a fixed id, a title and a body. messages only builds strings: the
 * reminders toggle gates the schedule and dues entries, and the summary toggle gates the summary
 * entry. post checks permission, creates the channel and gives every entry one shared
 * PendingIntent that opens the main activity. Because the ids are fixed, posting again replaces
 * the earlier notification of the same kind instead of stacking a new one.
 */
package com.renvato.angu.reminders

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.renvato.angu.MainActivity
import com.renvato.angu.R
import com.renvato.angu.data.prefs.AppSettings
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.ReminderDigest

/**
 * Translates a [ReminderDigest] into local notifications. Titles carry a Bengali part next to the English one.
 */
object ReminderNotifier {

    const val CHANNEL_ID = "angu_reminders"
    /**
     * One id per kind of entry, so each kind is shown at most once.
     */
    private const val ID_SUMMARY = 7001
    private const val ID_DELIVERY = 7002
    private const val ID_DUE = 7003

    /**
     * Creates the reminders channel (idempotent).
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ANGU reminders",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Deliveries, installations, dues and daily summary"
        }
        // The !! throws a NullPointerException if the service lookup returns null.
        nm!!.createNotificationChannel(channel)
    }

    /**
     * True if the user may see heads-up notifications (Android 13+ requires POST_NOTIFICATIONS).
     */
    fun canPost(context: Context): Boolean {
        // Below API 33 the permission is granted at install, so there is no runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Builds trimmed notification lines.
     */
    fun messages(
        d: ReminderDigest,
        settings: AppSettings,
    ): List<Triple<Int, String, String>> {
        // Entries are added in the order schedule, dues, summary. The list is empty when both
        // toggles are off.
        val out = mutableListOf<Triple<Int, String, String>>()

        if (settings.remindersEnabled) {
            // The sum only decides whether a schedule entry exists. For example, no items today
            // and two deliveries tomorrow gives the body "Tomorrow delivery: 2."
            val sched =
                d.deliveriesToday.size + d.installationsToday.size +
                    d.deliveriesTomorrow.size + d.installationsTomorrow.size
            if (sched > 0) {
                val body = buildString {
                    // Today's items are listed by number and customer name, separated by
                    // joinToString's default ", ". Tomorrow's items are only counted.
                    if (d.deliveriesToday.isNotEmpty()) {
                        append(
                            "Today delivery: " +
                                d.deliveriesToday.joinToString { "${it.number} ${it.customerName}" } + ". ",
                        )
                    }
                    if (d.installationsToday.isNotEmpty()) {
                        append(
                            "Today install: " +
                                d.installationsToday.joinToString { "${it.number} ${it.customerName}" } + ". ",
                        )
                    }
                    if (d.deliveriesTomorrow.isNotEmpty()) {
                        append("Tomorrow delivery: ${d.deliveriesTomorrow.size}. ")
                    }
                    if (d.installationsTomorrow.isNotEmpty()) {
                        // This part has no trailing space, and the trim below drops the space left
                        // when an earlier part ends the body.
                        append("Tomorrow install: ${d.installationsTomorrow.size}.")
                    }
                }.trim()
                out += Triple(
                    ID_DELIVERY,
                    "ডেলিভারি / Deliveries & installs",
                    body,
                )
            }
            if (d.dues.isNotEmpty()) {
                // The body names at most the three largest dues, sorted by raw minor units across
                // currencies. For example, 500, 1200, 300 and 900 give 1200, 900 and 500. The
                // title carries the full count and totals.
                val top = d.dues.sortedByDescending { it.dueMinor }.take(3).joinToString {
                    "${it.customerName} ${MoneyFormat.format(it.dueMinor, it.currencyCode)}"
                }
                out += Triple(
                    ID_DUE,
                    "বাকি / Dues: ${d.dues.size} (${d.dueTotalsText()})",
                    top,
                )
            }
        }

        if (settings.dailySummaryEnabled) {
            // Yesterday's sales per currency are joined with " + ", and no sales shows "0".
            val yesterdaySales = d.yesterday.salesByCurrency.entries.joinToString(" + ") {
                MoneyFormat.format(it.value, it.key)
            }.ifBlank { "0" }
            // The task count is appended only when there are tasks due.
            val tasks = if (d.tasksDue.isEmpty()) "" else " · Tasks: ${d.tasksDue.size}"
            out += Triple(
                ID_SUMMARY,
                "আজকের সারাংশ / Daily summary",
                "${d.summaryLine()} · Yesterday sales/গতকালের বিক্রি: $yesterdaySales$tasks",
            )
        }
        return out
    }

    /**
     * Posts the given notification lines.
     */
    fun post(context: Context, messages: List<Triple<Int, String, String>>) {
        // Without permission the messages are dropped, not kept for later.
        if (!canPost(context)) return
        ensureChannel(context)
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP reuses an
        // existing MainActivity by removing the activities above it.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Every entry uses request code 0 and the same intent, so all of them share one
        // PendingIntent. UPDATE_CURRENT refreshes its extras.
        val pi = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val nm = NotificationManagerCompat.from(context)
        for ((id, title, text) in messages) {
            // BigTextStyle lets long bodies expand past one line, and auto-cancel dismisses the
            // notification on tap.
            val n = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // Permission can be revoked between the check and notify. A SecurityException skips
            // only that entry, and the loop goes on.
            try {
                // Permission is checked in canPost
                @Suppress("MissingPermission")
                nm.notify(id, n)
            } catch (_: SecurityException) {
                // Notification is skipped
            }
        }
    }
}
