/*
 * Builds the login and settings screens in Compose, plus the helpers they share for cloud backup.
 * LoginScreen signs in or signs up through the cloud sync manager. After sign-in it compares the
 * cloud backup's export time with this phone's last backup time, then either opens a restore
 * dialog or uploads the local data before calling onDone. SettingsScreen keeps AppSettings and the
 * session in remembered state; every setting change goes through its local save, and cloud actions
 * run in coroutines through private suspend helpers that write one shared message. friendly()
 * turns exceptions into the bilingual text both screens show. afterLogin is a separate post-login
 * flow that receives its state holders as MutableState.
 */
package com.renvato.angu.ui.settings

import android.content.Context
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renvato.angu.cloud.CloudException
import com.renvato.angu.cloud.CloudSyncManager
import com.renvato.angu.cloud.CloudSyncWorker
import com.renvato.angu.cloud.Session
import com.renvato.angu.cloud.SyncOutcome
import com.renvato.angu.data.prefs.AppSettings
import com.renvato.angu.data.prefs.AppSettingsStore
import com.renvato.angu.di.AppContainer
import com.renvato.angu.reminders.ReminderScheduler
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.onboarding.SectionTitle
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The order of the branches matters: the CONFIRM_EMAIL check comes before the code checks, so a
 * CloudException with that message gets the confirmation text whatever its httpCode. Anything
 * unmatched shows its own message, or "Error" when the message is null. For example, a
 * CloudException with httpCode 429 gives the wait text.
 */
fun Throwable.friendly(): String = when {
    this is CloudException && message == "CONFIRM_EMAIL" ->
        "ইমেইলে পাঠানো লিংকে ক্লিক করে যাচাই করুন, তারপর Log in চাপুন।\nCheck your email and tap the confirmation link, then Log in."
    // The server's raw message is appended after the slash, so the user also sees the cloud's own
    // wording for a 400.
    this is CloudException && httpCode == 400 ->
        "ইমেইল/পাসওয়ার্ড ভুল বা যাচাই হয়নি / $message"
    this is CloudException && httpCode == 429 -> "Too many attempts — please wait a few minutes."
    // Network failures are recognised by exception type only. Any other I/O exception falls
    // through to the message branch.
    this is UnknownHostException || this is SocketTimeoutException -> "ইন্টারনেট নেই / No internet connection"
    else -> message ?: "Error"
}

/** Login / sign-up screen. Calls [onDone] once the user is signed in and any restore decision is made, or login is skipped. */
@Composable
fun LoginScreen(
    container: AppContainer,
    firstRun: Boolean,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null
) {
    // This scope belongs to the composition, so coroutines launched from the buttons are cancelled
    // if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // Email and password live only in this screen's remembered state and are never written to
    // settings here.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // While busy is true, both submit buttons and Forgot password are disabled, so only one
    // sign-in or sign-up request runs at a time.
    var busy by remember { mutableStateOf(false) }
    // One status line shared by every action. Success and error text both land here, and the
    // latest one replaces the earlier.
    var msg by remember { mutableStateOf<String?>(null) }
    // Set after login when the cloud has data: ask restore-or-keep.
    var restoreOffer by remember { mutableStateOf<String?>(null) }
    // Starts at true and becomes meaningful only after a sign-in sets it. It chooses the wording
    // of the restore dialog.
    var localEmpty by remember { mutableStateOf(true) }
    // When "Skip login" is tapped the user must confirm first.
    var warnSkip by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val cloud = container.cloudSync

    Scaffold(topBar = {
        AnguTopAppBar(
            showBack = onBack != null,
            onBack = onBack
        )
    }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("লগইন ও ক্লাউড ব্যাকআপ / Login & cloud backup", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                "একই ইমেইলে লগইন করলে নতুন ফোনেও সব ডেটা ফিরে পাবেন।\nLog in with the same email on a new phone to restore everything.",
                color = Color.Gray, style = MaterialTheme.typography.bodySmall
            )
            // Only a warning. The fields and buttons stay enabled, so a call made anyway reports
            // its failure through friendly().
            if (!cloud.isConfigured) {
                Text("Cloud is not configured in this build.", color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(12.dp))
            // Leading and trailing spaces are stripped on every keystroke, so a trailing space
            // vanishes as soon as it is typed.
            OutlinedTextField(
                value = email, onValueChange = { email = it.trim() },
                label = { Text("ইমেইল / Email") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                label = { Text("পাসওয়ার্ড (কমপক্ষে ৮ অক্ষর) / Password (8+ chars)") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            // Errors and successes are both drawn in the primary colour. Nothing is shown while
            // msg is null.
            msg?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 6.dp)) }

            val canSubmit = email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) && password.length >= 8
            Button(
                onClick = {
                    busy = true; msg = null
                    scope.launch {
                        // The field values are read once when the coroutine starts, and that same
                        // pair is sent to signIn.
                        val em = email
                        val pw = password
                        try {
                            // If signIn throws, nothing below it runs: no worker is scheduled and
                            // no backup is checked. The catch shows the message and clears busy.
                            cloud.signIn(em, pw)
                            CloudSyncWorker.schedule(ctx)
                            // Check if cloud has a later-or-equal backup than this phone's last one.
                            val remote = cloud.remoteBackup()?.let { container.backupService.info(it).exportedAtEpochMs }
                            // The time this phone last backed up, taken from the stored settings.
                            val local = container.appSettingsStore.load().lastBackupAtEpochMs
                            // "Empty" means no local records. This also picks the warning text in
                            // the restore dialog.
                            val emptyLocal = container.backupService.isLocalEmpty()
                            localEmpty = emptyLocal
                            // A restore is offered when the cloud has a backup and either the
                            // phone is empty or the cloud copy is at least as new. For example,
                            // remote 1000 with local 900 offers a restore, as does remote 900 with
                            // local 900. Remote 800 with local 900 on a non-empty phone uploads
                            // instead.
                            if (remote != null && (emptyLocal || remote >= local)) {
                                msg = "ক্লাউডে ব্যাকআপ পাওয়া গেছে / Cloud backup found"
                                // A non-null restoreOffer opens the restore dialog below. busy is
                                // cleared so the screen underneath is usable again once the dialog
                                // closes.
                                restoreOffer = "Cloud backup: ${DateFormat.getDateTimeInstance().format(Date(remote))}"
                                busy = false
                            } else {
                                // Nothing (newer) in cloud: push local snapshot up, then finish.
                                cloud.backupNow()
                                // onDone runs only after backupNow returns. If the push
                                // throws, the catch shows a message and the user stays here.
                                busy = false; onDone()
                            }
                        } catch (t: Throwable) {
                            // This catches failures from any step above, including the upload in
                            // the else branch. The user stays on this screen with the buttons
                            // re-enabled.
                            msg = t.friendly(); busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = canSubmit && !busy
            ) { Text("লগইন করুন / Log in") }
            // Sign-up skips the cloud-backup comparison entirely. The local data is uploaded right
            // after the account is created.
            OutlinedButton(
                onClick = {
                    busy = true; msg = null
                    scope.launch {
                        val em = email
                        val pw = password
                        try {
                            // If signUp throws, the catch shows the message and clears busy, and
                            // no worker is scheduled.
                            cloud.signUp(em, pw)
                            CloudSyncWorker.schedule(ctx)
                            // This message is set before the upload. If the upload then fails, the
                            // catch replaces it with the error text.
                            msg = "অ্যাকাউন্ট তৈরি হয়েছে / Account created"
                            // First signup: local snapshot becomes the cloud baseline.
                            cloud.backupNow()
                            busy = false; onDone()
                        } catch (t: Throwable) { msg = t.friendly(); busy = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit && !busy
            ) { Text("নতুন অ্যাকাউন্ট / Create account") }

            // The enabled check only looks for an @, which is looser than canSubmit. It does not
            // set busy, so it can be tapped again while its own request is still running.
            TextButton(
                onClick = {
                    scope.launch {
                        // The address sent is whatever is in the field at that moment; it is not
                        // checked against the email regex.
                        try { cloud.resetPassword(email); msg = "রিসেট লিংক পাঠানো হয়েছে / Reset link sent to your email" }
                        catch (t: Throwable) { msg = t.friendly() }
                    }
                },
                enabled = email.contains("@") && !busy
            ) { Text("পাসওয়ার্ড ভুলে গেছি / Forgot password") }

            Spacer(Modifier.height(16.dp))
            // Local-only path: continue without login.
            TextButton(onClick = { warnSkip = true }) {
                Text("লগইন ছাড়া চালিয়ে যান (শুধু এই ফোন) / Continue without login (this phone only)")
            }
        }
    }

    // ---- Confirm dialog for skip-login ----
    if (warnSkip) {
        // skippedLogin is stored before onDone, so the choice persists past this screen.
        AlertDialog(
            onDismissRequest = { warnSkip = false },
            title = { Text("নিশ্চিত করুন / Just making sure") },
            text = {
                Text(
                    "লগইন ছাড়া চালালে আপনার কার্ডের তথ্য শুধু এই ফোনে থাকবে। ক্লাউড ব্যাকআপ করা যাবে না, এবং অন্য ফোনে হারানো তথ্য ফেরত আনা যাবে না।\n\n" +
                        "Without login, your cards save on this phone only. No cloud backup, and data is lost if this phone is reset."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    container.appSettingsStore.update { it.copy(skippedLogin = true) }
                    warnSkip = false
                    onDone()
                }) { Text("হ্যাঁ, লগইন ছাড়া চালাই / Continue without login") }
            },
            dismissButton = {
                TextButton(onClick = { warnSkip = false }) { Text("ফিরে যান / Go back") }
            }
        )
    }

    // ---- Restore confirmation dialog ----
    restoreOffer?.let { info ->
        AlertDialog(
            onDismissRequest = { /* force a decision */ },
            title = { Text("ক্লাউড ব্যাকআপ / Cloud backup") },
            text = {
                Text(
                    info + "\n\n" +
                        if (localEmpty) "এই ফোন খালি — রিস্টোর করলে সব ডেটা ফিরে আসবে।"
                        else "⚠️ রিস্টোর করলে এই ফোনের বর্তমান ডেটা ক্লাউডের কপি দিয়ে বদলে যাবে। / This replaces data on this phone."
                )
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // If restoreLatest throws, the dialog closes but onDone is not called. The
                        // user stays on the login screen with the error in msg.
                        try {
                            // A null result means nothing was restored, but the dialog still closes
                            // and onDone still runs.
                            if (cloud.restoreLatest() != null) {
                                msg = "ডেটা রিস্টোর হয়েছে / Restored from cloud"
                            }
                            // restoreOffer is cleared before onDone, so the dialog is gone even if
                            // the caller keeps this screen shown.
                            restoreOffer = null; onDone()
                        } catch (t: Throwable) { msg = t.friendly(); restoreOffer = null }
                    }
                }) { Text("রিস্টোর করুন / Restore") }
            },
            dismissButton = {
                TextButton(onClick = {
                    // Keep local: treat it as the snapshot going forward. onDone runs only after the
                    // push returns, so leaving the screen can't cancel it; a failed push shows a message.
                    restoreOffer = null
                    scope.launch {
                        // restoreOffer was cleared before this launch, so the dialog closes at
                        // once. On failure onDone is skipped and the Log in button is available
                        // again.
                        try { cloud.backupNow(); onDone() } catch (t: Throwable) { msg = t.friendly() }
                    }
                }) { Text("এই ফোনের ডেটা রাখুন / Keep this phone's data") }
            }
        )
    }
}

/**
 * Settings and the session are read once when the screen enters composition. They change only
 * through save() and the cloud helpers below, which assign new values to their state holders.
 */
@Composable
fun SettingsScreen(
    container: AppContainer,
    onBusinessProfile: () -> Unit,
    onLogin: () -> Unit,
    onGuide: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = container.appSettingsStore

    val settingsState = remember { mutableStateOf(store.load()) }
    // The callbacks below copy settingsState.value rather than this snapshot. Each edit therefore
    // builds on the latest saved settings, not on the value captured when the lambda was created.
    val settings = settingsState.value
    // Re-read after logout and after cloud deletion. That re-read decides which branch of the
    // cloud section is shown.
    val sessionState = remember { mutableStateOf(container.cloudSync.session()) }
    val session = sessionState.value
    val message = remember { mutableStateOf<String?>(null) }
    val confirmDeleteCloud = remember { mutableStateOf(false) }
    // These two flags only control the confirmation dialogs at the bottom of the screen. The
    // actions themselves run from the dialogs' confirm buttons.
    val confirmRestore = remember { mutableStateOf(false) }

    // Every change goes through here, including each keystroke in the text fields. The state is
    // set first so the UI updates at once; then the settings are stored and reminders are
    // rescheduled from them.
    fun save(updated: AppSettings) {
        settingsState.value = updated
        store.save(updated)
        // Runs for every change, including edits that have nothing to do with reminders, such as
        // the server URL or manual rates.
        ReminderScheduler.apply(context, updated)
    }

    // The permission result only updates the status message. Nothing about it is stored in
    // settings.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        message.value = if (granted) "Notifications allowed ✅"
        else "Notifications blocked — reminders won't show."
    }

    Scaffold(topBar = { AnguTopAppBar(showBack = true, onBack = onBack) }) { padding ->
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
            // This message is shared by the permission request, the test reminder, backup,
            // restore, logout and delete. The last one to finish wins.
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            SectionTitle("দোকান / Business")
            OutlinedButton(onClick = onBusinessProfile, modifier = Modifier.fillMaxWidth()) {
                // The business name is read from its store each time this label recomposes. It is
                // not held in this screen's state.
                BusinessProfileLabel(container)
            }
            // The text is saved exactly as typed, without trimming, unlike the server URL below.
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
                // Only whole hours can be chosen; hour 7 shows as "07:00".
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
            // With no session, only a login button is shown. Backup, restore, logout and delete
            // appear only while signed in.
            if (session == null) {
                Text(
                    "Not logged in — data is only on this phone.",
                    color = Color(0xFFC62828),
                )
                Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { Text("লগইন / Login") }
            } else {
                Text("Logged in: ${session.email}")
                // A stored time of 0 or less shows "never". Otherwise the time is formatted in the
                // device's default date-time style.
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

    if (confirmRestore.value) {
        // The flag is cleared before the restore coroutine starts, so the dialog closes at once.
        // The result appears later in the shared message.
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
                    // Cancel and dismissing the dialog both just lower the flag.
                    Text("Cancel")
                }
            },
            title = { Text("Restore from cloud?") },
            text = { Text("This REPLACES everything on this phone with the cloud copy (products, customers, stock, sales — all records). This cannot be undone.") },
        )
    }
    if (confirmDeleteCloud.value) {
        // The account and cloud data are deleted only from the confirm button. The session is
        // re-read afterwards.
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
                    // Cancel and dismissing the dialog both just lower the flag.
                    Text("Cancel")
                }
            },
            title = { Text("Delete all online data?") },
            text = { Text("All cloud data for this account will be permanently deleted. Your phone data will remain. This must be confirmed on the server too.") },
        )
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes the remaining width through weight, so the switch stays at the end. Only the
    // switch reacts to taps, not the whole row.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A blank business name shows the plain label. Otherwise the name is appended after a colon.
 */
@Composable
private fun BusinessProfileLabel(container: AppContainer) {
    val name = container.businessProfileStore.load().businessName
    Text("ব্যবসার প্রোফাইল / Business profile" + if (name.isBlank()) "" else ": $name")
}

/**
 * Outcomes without their own text fall back to the enum constant's name.
 */
private fun SyncOutcome.label(): String = when (this) {
    SyncOutcome.UPLOADED -> "ব্যাকআপ হয়েছে / Backed up ✅"
    SyncOutcome.NOT_SIGNED_IN -> "Not logged in."
    SyncOutcome.NOT_CONFIGURED -> "Cloud is not configured in this build."
    else -> name
}

private suspend fun backUpNow(
    store: AppSettingsStore,
    container: AppContainer,
    message: MutableState<String?>,
    settingsState: MutableState<AppSettings>,
) {
    // Either the outcome label or the friendly error text ends up in the message. An exception
    // thrown by backupNow does not escape this function.
    message.value = runCatching { container.cloudSync.backupNow().label() }.getOrElse { it.friendly() }
    // Reloaded so the last-backup time shows the new upload.
    settingsState.value = store.load()
}

private suspend fun signOut(container: AppContainer, sessionState: MutableState<Session?>, message: MutableState<String?>) {
    // The session is re-read whether or not signOut succeeded, so the screen shows whatever
    // session actually remains.
    message.value = runCatching { container.cloudSync.signOut(); "লগআউট হয়েছে / Logged out" }.getOrElse { it.friendly() }
    sessionState.value = container.cloudSync.session()
}

private suspend fun restoreBackup(container: AppContainer, message: MutableState<String?>) {
    message.value = runCatching {
        // A null result means nothing was restored and reports that no backup was found. Settings
        // state is not reloaded here.
        if (container.cloudSync.restoreLatest() != null) "ডেটা রিস্টোর হয়েছে / Restored from cloud" else "No cloud backup found."
    }.getOrElse { it.friendly() }
}

private suspend fun deleteCloudData(container: AppContainer, sessionState: MutableState<Session?>, message: MutableState<String?>) {
    // The session re-read afterwards decides whether the cloud section keeps its signed-in
    // controls or shows the login button.
    message.value = runCatching { container.cloudSync.deleteAccountAndCloudData(); "Cloud data deleted." }.getOrElse { it.friendly() }
    sessionState.value = container.cloudSync.session()
}

/**
 * After sign-in or sign-up: arms background sync, then pushes this phone's data when the cloud
 * holds no backup, or offers a restore through [restoreOffer] when it does.
 */
fun afterLogin(
    context: Context,
    scope: CoroutineScope,
    container: AppContainer,
    onDone: () -> Unit,
    sync: CloudSyncManager,
    localEmpty: MutableState<Boolean>,
    restoreOffer: MutableState<String?>,
) {
    // Background sync is scheduled synchronously, before the coroutine starts and whatever the
    // lookup below returns.
    CloudSyncWorker.schedule(context)
    scope.launch {
        // Any exception from remoteBackup counts as "no backup", so a failed lookup also uploads.
        val remote = runCatching { sync.remoteBackup() }.getOrNull()
        if (remote == null) {
            // An upload failure is swallowed by runCatching, and onDone runs whether or not the
            // upload succeeded.
            runCatching { sync.backupNow() }
            onDone()
        } else {
            // The emptiness check runs on the IO dispatcher. Its result picks the warning wording
            // in whichever dialog reads localEmpty.
            localEmpty.value = withContext(Dispatchers.IO) { container.backupService.isLocalEmpty() }
            val info = container.backupService.info(remote)
            // onDone is not called in this branch. Whatever shows restoreOffer must call it once
            // the user decides. The text also includes the backup's row count.
            restoreOffer.value = "Cloud backup found: ${
                DateFormat.getDateTimeInstance().format(Date(info.exportedAtEpochMs))
            } · ${info.rowCount} rows"
        }
    }
}
