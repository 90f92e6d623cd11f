package com.renvato.angu.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvato.angu.cloud.CloudSyncWorker
import com.renvato.angu.cloud.SyncOutcome
import com.renvato.angu.di.AppContainer
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Cloud login ───────────────────────────────────────────────────────────────

@Composable
fun LoginScreen(container: AppContainer, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one sync manager for login, backup and restore.
    val sync = remember { OptionalDeps.syncManager(container) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var restoreOffer by remember { mutableStateOf("") }
    var localEmpty by remember { mutableStateOf(false) }
    // Whether the "restore anyway" confirmation dialog is showing.
    var warnSkip by remember { mutableStateOf(false) }

    fun afterLogin() {
        // Scheduled on every successful login, before the cloud check and whatever it finds.
        CloudSyncWorker.schedule(ctx)
        scope.launch {
            // Any exception from remoteBackup counts as "no backup", so a failed lookup also takes
            // the upload branch below.
            val remote = runCatching { sync.remoteBackup() }.getOrNull()
            if (remote == null) {
                // Nothing in the cloud yet — push this database up.
                runCatching { sync.backupNow() }
                // Runs whether or not the upload succeeded, because backupNow's failure is
                // swallowed.
                onDone()
            } else {
                // A backup exists: check the local data, then offer a restore.
                localEmpty = withContext(Dispatchers.IO) {
                    // Local data counts as empty only when both counts are zero; the scan count is
                    // queried only if the rate count is zero. Both queries run on the IO
                    // dispatcher.
                    container.rateRepository.countVisible() == 0 &&
                        container.scanRepository.countCurrentBatch() == 0
                }
                val info = container.backupService.info(remote)
                // A non-empty restoreOffer is what reveals the restore section below.
                restoreOffer =
                    "Cloud backup found: ${
                        DateFormat.getDateTimeInstance()
                            .format(Date(info.exportedAtEpochMs))
                    } · ${info.rowCount} rows"
            }
        }
    }
    Scaffold(topBar = { SimpleTopBar("Cloud account", onDone) }, containerColor = Bg) { p ->
        Column(Modifier.padding(p).padding(16.dp)) {
            field("Email", email) { email = it }
            Spacer(Modifier.height(8.dp))
            field("Password", password) { password = it }
            if (msg.isNotEmpty()) Text(msg, color = Danger, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    if (email.isBlank() || password.length < 8) {
                        // The length check counts the password untrimmed, and the email is trimmed
                        // only when it is sent.
                        msg = "Enter email and a 8+ character password"; return@Button
                    }
                    busy = true
                    msg = ""
                    scope.launch {
                        // afterLogin starts its own coroutine, so busy is cleared below before the
                        // cloud check and restore offer finish.
                        runCatching { sync.login(email.trim(), password) }
                            .onSuccess { afterLogin() }
                            .onFailure { msg = it.message ?: "Sign-in failed" }
                        busy = false
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
                enabled = !busy,
            ) { Text(if (busy) "…" else "Sign in") }

            if (restoreOffer.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(restoreOffer, color = InkDim)
                Spacer(Modifier.height(8.dp))
                // When localEmpty is true, the restore must pass through the confirmation dialog.
                // Otherwise the plain Download button restores directly.
                if (localEmpty) {
                    // Warn before a download that may overwrite scans not yet backed up.
                    Text(
                        "⚠ Restoring will replace the codes this device has not yet " +
                            "backed up. Align-Checker has no way to confirm they are " +
                            "already saved in the cloud, so restoring now can permanently " +
                            "lose scanned codes.",
                        color = Danger, fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = { warnSkip = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Danger),
                    ) { Text("Download anyway") }
                } else {
                    Spacer(Modifier.height(6.dp))
                    Button(
                        onClick = {
                            busy = true; msg = ""
                            scope.launch {
                                runCatching { sync.restoreNow() }
                                    .onSuccess { out ->
                                        msg =
                                            when (out) {
                                                // As an expression with no else branch, this when
                                                // must cover every SyncOutcome case, so a new case
                                                // will not compile until it is mapped here.
                                                SyncOutcome.AlreadyUpToDate -> "Already synced"
                                                SyncOutcome.UploadedEmpty -> "Nothing to restore yet"
                                                is SyncOutcome.Uploaded -> "Downloaded & restored"
                                            }
                                        // The offer is cleared only on success, so after a failure
                                        // the Download button stays available for a retry.
                                        restoreOffer = ""; onDone()
                                    }
                                    .onFailure { msg = it.message ?: "Could not download backup" }
                                busy = false
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Accent2),
                        enabled = !busy,
                    ) { Text("Download") }
                }
            }
        }
    }

    // Drawn outside the Scaffold so it overlays the screen. Dismissing or cancelling only hides it
    // and leaves the data unchanged.
    if (warnSkip) {
        AlertDialog(
            onDismissRequest = { warnSkip = false },
            confirmButton = {
                TextButton(onClick = {
                    warnSkip = false; busy = true; msg = ""
                    scope.launch {
                        // On failure the dialog stays closed and the error shows in msg, while
                        // restoreOffer is kept so the user can try again.
                        runCatching { sync.restoreNow() }
                            .onSuccess { onDone() }
                            .onFailure { msg = it.message ?: "Could not download backup" }
                        busy = false
                    }
                }) { Text("Restore anyway", color = Danger) }
            },
            dismissButton = {
                TextButton(onClick = { warnSkip = false }) { Text("Cancel") }
            },
            title = { Text("Replace this device's data?") },
            text = {
                Text(
                    "This overwrites this device's samples and codes with the cloud " +
                        "backup. Codes scanned on this device but not yet backed up are " +
                        "NOT checked first and will be lost. Only continue if you are " +
                        "certain they are already saved in the cloud.",
                    color = InkDim, fontSize = 13.sp,
                )
            },
        )
    }
}
