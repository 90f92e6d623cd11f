package com.renvato.angu.ui.settings

import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renvato.angu.cloud.CloudException
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.components.AnguTopAppBar
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch

private fun friendly(t: Throwable): String = when {
    // The CONFIRM_EMAIL message is checked before the httpCode branches, so it wins even if that
    // exception also carries 400.
    t is CloudException && t.message == "CONFIRM_EMAIL" ->
        "ইমেইলে পাঠানো লিংকে ক্লিক করে যাচাই করুন, তারপর Log in চাপুন।\nCheck your email and tap the confirmation link, then Log in."
    t is CloudException && t.httpCode == 400 ->
        "ইমেইল/পাসওয়ার্ড ভুল বা যাচাই হয়নি / ${t.message}"
    t is CloudException && t.httpCode == 429 -> "Too many attempts — please wait a few minutes."
    // Lookup failures and timeouts are both reported as no connection.
    t is UnknownHostException || t is SocketTimeoutException -> "ইন্টারনেট নেই / No internet connection"
    else -> t.message ?: "Error"
}

/** Login / sign-up screen. Calls [onDone] once the user is signed in and any restore decision is made, or login is skipped. */
@Composable
fun LoginScreen(
    container: AppContainer,
    firstRun: Boolean,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null
) {
    // Coroutines launched here are tied to this composition and are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Set after login when the cloud has data: ask restore-or-keep.
    var restoreOffer by remember { mutableStateOf<String?>(null) }
    // This only matters once a login has set it from the repository counts. The initial true is
    // never shown, because restoreOffer is still null then.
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
            // This is only a notice. The buttons stay enabled, and any failure surfaces through
            // friendly().
            if (!cloud.isConfigured()) {
                Text("Cloud is not configured in this build.", color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(12.dp))
            // Trimming on each change means spaces can't be typed anywhere in the field, not only
            // at the ends.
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
            msg?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 6.dp)) }

            val canSubmit = email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) && password.length >= 8
            Button(
                onClick = {
                    busy = true; msg = null
                    scope.launch {
                        // The fields are read once so text edited during the suspended sign-in
                        // can't change what is sent.
                        val em = email
                        val pw = password
                        try {
                            cloud.signIn(em, pw)
                            // Check if cloud has a later-or-equal backup than local.
                            val wsId = container.workspaceRepository.get().workspace.id
                            val remote = cloud.readRemoteLastExportedAt(wsId)
                            val local = container.workspaceRepository.get().workspace.lastExportedAt
                            // "Empty" means no active customers and no transactions. This also
                            // picks the warning text in the restore dialog.
                            val emptyLocal = container.customerRepository.countActive() == 0 &&
                                container.transactionRepository.countAll() == 0
                            localEmpty = emptyLocal
                            // A restore is offered only when the cloud holds a backup and either
                            // this phone has no data or the remote stamp is at least the local
                            // one. Equal stamps still offer it. Otherwise the local snapshot is
                            // pushed instead.
                            if (remote != null && (emptyLocal || remote >= local)) {
                                msg = "ক্লাউডে ব্যাকআপ পাওয়া গেছে / Cloud backup found"
                                restoreOffer = "Cloud backup: $remote"
                                // Clears busy without calling onDone, because the restore dialog
                                // now owns the next step.
                                busy = false
                            } else {
                                // Nothing (newer) in cloud: push local snapshot up, then finish.
                                pushLocalSnapshot(cloud)
                                // onDone runs only after pushLocalSnapshot returns. If the push
                                // throws, the catch shows a message and the user stays here.
                                busy = false; onDone()
                            }
                        } catch (t: Throwable) {
                            msg = friendly(t); busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = canSubmit && !busy
            ) { Text("লগইন করুন / Log in") }
            OutlinedButton(
                onClick = {
                    busy = true; msg = null
                    scope.launch {
                        val em = email
                        val pw = password
                        try {
                            cloud.signUp(em, pw)
                            // If the push below fails, friendly() overwrites this message, so the
                            // user never sees "Account created" in that case.
                            msg = "অ্যাকাউন্ট তৈরি হয়েছে / Account created"
                            // First signup: local snapshot becomes the cloud baseline.
                            pushLocalSnapshot(cloud)
                            busy = false; onDone()
                        } catch (t: Throwable) { msg = friendly(t); busy = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit && !busy
            ) { Text("নতুন অ্যাকাউন্ট / Create account") }

            // This only needs an "@", not canSubmit, so a reset can be requested without a
            // password. It never sets busy.
            TextButton(
                onClick = {
                    scope.launch {
                        try { cloud.sendPasswordReset(email); msg = "রিসেট লিংক পাঠানো হয়েছে / Reset link sent to your email" }
                        catch (t: Throwable) { msg = friendly(t) }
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
                        try {
                            // A null summary skips the restore, but the dialog still closes and
                            // onDone still runs.
                            val merged = cloud.fetchRestoreSummary(container.workspaceRepository.get().workspace.id)
                            if (merged != null) {
                                cloud.restoreAll(merged)
                                // The workspace is refreshed after restoreAll so the rescheduling
                                // below sees the restored workspace.
                                container.workspaceRepository.refresh()
                                cloud.rescheduleForWorkspace()
                                msg = "ডেটা রিস্টোর হয়েছে / Restored from cloud"
                            }
                            // onDone runs only on this path. On failure the dialog closes with a
                            // message, and the user can log in again.
                            restoreOffer = null; onDone()
                        } catch (t: Throwable) { msg = friendly(t); restoreOffer = null }
                    }
                }) { Text("রিস্টোর করুন / Restore") }
            },
            dismissButton = {
                TextButton(onClick = {
                    // Keep local: treat it as the snapshot going forward.
                    restoreOffer = null
                    scope.launch { pushLocalSnapshot(cloud) }
                    onDone()
                }) { Text("এই ফোনের ডেটা রাখুন / Keep this phone's data") }
            }
        )
    }
}
