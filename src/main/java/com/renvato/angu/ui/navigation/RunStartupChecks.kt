/*
 * At startup, flags the guide for display while settings mark it unseen, and requests the
 * notification permission at most once.
 */
package com.renvato.angu.ui.navigation

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.renvato.angu.di.AppContainer
import com.renvato.angu.reminders.ReminderNotifier

/** Startup checks: shows the guide until it was seen, and asks once for the notification permission. */
internal fun runStartupChecks(
    container: AppContainer,
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showGuide: MutableState<Boolean>,
) {
    if (!container.appSettingsStore.load().guideSeen) showGuide.value = true
    val once = context.getSharedPreferences("angu_once", Context.MODE_PRIVATE)
    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
    // request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !once.getBoolean("asked_notif", false) &&
        !ReminderNotifier.canPost(context)
    ) {
        // The flag is saved before launching, so a denied or dismissed dialog is never shown
        // again.
        once.edit().putBoolean("asked_notif", true).apply()
        notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
