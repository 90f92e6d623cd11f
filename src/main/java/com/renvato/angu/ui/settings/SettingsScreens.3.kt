package com.renvato.angu.ui.settings

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvato.angu.data.prefs.AppSettings
import com.renvato.angu.di.AppContainer
import com.renvato.angu.reminders.ReminderScheduler
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.onboarding.SectionTitle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    container: AppContainer,
    onBusinessProfile: () -> Unit,
    onLogin: () -> Unit,
    onGuide: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Tied to this composition. Leaving the screen cancels any backup, restore, sign-out or delete
    // still running in it.
    val scope = rememberCoroutineScope()
    val store = container.appSettingsStore

    // Loaded only on first composition. Changes made elsewhere while this screen is shown are not
    // picked up.
    val settingsState = remember { mutableStateOf(store.load()) }
    val settings = settingsState.value
    // Read once. Only the sign-out and delete actions below, which receive sessionState, can
    // change it while the screen is open.
    val sessionState = remember { mutableStateOf(container.cloudSync.session()) }
    val session = sessionState.value
    val message = remember { mutableStateOf<String?>(null) }
    val confirmDeleteCloud = remember { mutableStateOf(false) }
    val confirmRestore = remember { mutableStateOf(false) }

    // Every change goes through here, including each keystroke in the text fields. The state is
    // set first so the UI updates at once; then the settings are stored and reminders are
    // rescheduled from the stored copy.
    fun save(updated: AppSettings) {
        settingsState.value = updated
        store.save(updated)
        ReminderScheduler.rescheduleFromSettings(context)
    }

    // The result only sets a status message. Reminder settings are left as they are whether
    // permission is granted or not.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        message.value = if (granted) "Notifications allowed ✅"
        else "Notifications blocked — reminders won't show."
    }

    // imePadding comes before verticalScroll so the text fields can scroll above the on-screen
    // keyboard.
    Scaffold(topBar = { AnguTopAppBar(canNavigateBack = true, onNavigateBack = onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                "Settings / সেটিংস",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Holds the latest status from any action. It stays until another action replaces it.
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            SectionTitle("দোকান / Business")
            OutlinedButton(onClick = onBusinessProfile, modifier = Modifier.fillMaxWidth()) {
                BusinessProfileLabel(container)
            }
            OutlinedTextField(
                value = settings.manualRates,
                onValueChange = { save(settingsState.value.copy(manualRates = it)) },
                label = { Text("Xuto / Manual / Din rates") },
                supportingText = { Text("Optional") },
                modifier = Modifier.fillMaxWidth(),
            )

            SectionTitle("রিমাইন্ডার / Reminders")
            ToggleRow(
                "Delivery, installation & due reminders",
                settings.remindersEnabled,
            ) { save(settingsState.value.copy(remindersEnabled = it)) }
            ToggleRow(
                "Daily summary notification",
                settings.dailySummaryEnabled,
            ) { save(settingsState.value.copy(dailySummaryEnabled = it)) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons reduce modulo 24, so reminderHour stays in 0..23. The minus button
                // adds 23 instead of subtracting 1 because Kotlin's % keeps the sign: (0 - 1) % 24
                // is -1, while (0 + 23) % 24 is 23. Plus wraps 23 to 0.
                Text("Time / সময়: %02d:00".format(settings.reminderHour), modifier = Modifier.weight(1f))
                // Step the hour back or forward, wrapping around midnight.
                OutlinedButton(onClick = {
                    save(settingsState.value.copy(reminderHour = (settingsState.value.reminderHour + 23) % 24))
                }) { Text("-") }
                OutlinedButton(onClick = {
                    save(settingsState.value.copy(reminderHour = (settingsState.value.reminderHour + 1) % 24))
                }) { Text("+") }
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On
                // older versions there is nothing to request, so only a message is shown.
                OutlinedButton(
                    onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notifLauncher.launch("android.permission.POST_NOTIFICATIONS")
                        } else message.value = "Notifications are allowed on this Android version."
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("রিমাইন্ডার অনুমতি / Allow reminders") }
                OutlinedButton(
                    onClick = {
                        ReminderScheduler.runNow(context)
                        message.value = "Test reminder queued — check notifications."
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("টেস্ট / Test now") }
            }

            SectionTitle("ANGU AI")
            Text(
                "ANGU Agent works offline by default. Optionally connect your own ANGU AI server " +
                    "for smarter understanding. Only the typed sentence is sent — business data stays on the " +
                    "phone, and every save still needs your Confirm.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
            ToggleRow(
                "Use ANGU AI server",
                settings.aiServerEnabled,
            ) { save(settingsState.value.copy(aiServerEnabled = it)) }
            OutlinedTextField(
                value = settings.aiServerUrl,
                onValueChange = { save(settingsState.value.copy(aiServerUrl = it.trim())) },
                label = { Text("Server URL (https://…)") },
                placeholder = { Text("https://ai-server.example") },
                supportingText = { Text("Must start with https://") },
                modifier = Modifier.fillMaxWidth(),
                isError = settings.aiServerEnabled && !settings.aiServerUrl.startsWith("https://"),
                singleLine = true,
            )

            SectionTitle("ক্লাউড ব্যাকআপ / Cloud backup")
            // A null session means not logged in. All cloud actions are hidden until login.
            if (session == null) {
                Text(
                    "Not logged in — data is only on this phone.",
                    color = Color(0xFFC62828),
                )
                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text("লগইন / Login") }
            } else {
                Text("Logged in: ${session.email}")
                Text(
                    "Last backup: " + (
                        if (settings.lastBackupAtEpochMs > 0)
                            DateFormat.getDateTimeInstance()
                                .format(Date(settings.lastBackupAtEpochMs))
                        else "never"
                        ),
                    style = MaterialTheme.typography.bodySmall,
                )
                ToggleRow(
                    "Automatic backup (Wi-Fi/mobile data, every ~6 h)",
                    settings.autoBackupEnabled,
                ) { save(settingsState.value.copy(autoBackupEnabled = it)) }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            scope.launch { backUpNow(store, container, message, settingsState) }
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("এখনই ব্যাকআপ / Back up now") }
                    OutlinedButton(
                        onClick = { confirmRestore.value = true },
                        modifier = Modifier.weight(1f),
                    ) { Text("পুনরুদ্ধার / Restore") }
                }
                OutlinedButton(
                    onClick = {
                        scope.launch { signOut(container, sessionState, message) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("লগআউট / Logout") }
                Button(
                    onClick = { confirmDeleteCloud.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                ) { Text("ক্লাউড ডেটা মুছুন / Delete cloud data") }
            }

            SectionTitle("Help")
            OutlinedButton(onClick = onGuide, modifier = Modifier.fillMaxWidth()) { Text("User Guide / ব্যবহার নির্দেশিকা") }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF7F9FC)),
            ) {
                Text(
                    "ANGU Pro 1.0.0 — Made with 💙 in Bangladesh",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The confirm button closes the dialog before launching the restore, so the dialog is gone
    // while the work runs.
    if (confirmRestore.value) {
        AlertDialog(
            onDismissRequest = { confirmRestore.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestore.value = false
                    scope.launch { restoreBackup(container, message) }
                }) { Text("Replace phone data") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRestore.value = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Restore from cloud?") },
            text = { Text("This REPLACES everything on this phone with the cloud copy (products, customers, stock, sales — all records). This cannot be undone.") },
        )
    }
    // Deletion runs only from this confirm button. Tapping outside the dialog or Cancel just
    // clears the flag.
    if (confirmDeleteCloud.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteCloud.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteCloud.value = false
                    scope.launch { deleteCloudData(container, sessionState, message) }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteCloud.value = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete all online data?") },
            text = { Text("All cloud data for this account will be permanently deleted. Your phone data will remain. This must be confirmed on the server too.") },
        )
    }
}

/**
 * Stateless. The caller must persist the new value and pass it back as checked, or the switch will
 * not move.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
