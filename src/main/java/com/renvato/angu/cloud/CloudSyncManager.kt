/*
 * Keeps one user's backup JSON and PDF documents in a cloud storage bucket, with sign-up, sign-in,
 * sign-out and account deletion around it. Sign-up and sign-in save the session to authStore, and
 * the data calls read it back through freshSession, which renews a token that is close to expiry.
 * Every object key starts with the session's userId, and the backup is always stored at
 * backup-latest.json. The lastBackupAtEpochMs setting is the shared marker: sync compares it with
 * local changes and with the remote export time, and backup, restore and deletion each rewrite it.
 * All work runs on Dispatchers.IO.
 */
package com.renvato.angu.cloud

import com.renvato.angu.data.prefs.AppSettingsStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CloudSyncManager(
    private val client: SupabaseClient,
    private val authStore: AuthStore,
    private val backup: BackupService,
    private val settings: AppSettingsStore,
    private val appVersion: String,
) {
    companion object {
        const val BUCKET = "angu-business"
    }

    val isConfigured: Boolean get() = client.isConfigured()
    fun session(): Session? = authStore.load()

    /** Returns a session, refreshing it first if the token is about to expire. */
    private suspend fun freshSession(): Session? = withContext(Dispatchers.IO) {
        val current = authStore.load() ?: return@withContext null
        val nowSec = System.currentTimeMillis() / 1000
        // A token with 60 seconds or less left is renewed: if it expires at 1000 and now is 950,
        // then 940 > 950 is false, so it is refreshed.
        if (current.expiresAtEpochSec - 60 > nowSec) return@withContext current
        // A failed refresh hands back the old session instead of null, so callers go ahead with
        // it.
        val renewed = runCatching { client.refresh(current) }.getOrNull() ?: return@withContext current
        authStore.save(renewed)
        renewed
    }

    // ---- auth ----

    suspend fun signUp(email: String, password: String): Session = withContext(Dispatchers.IO) {
        val s = client.signUp(email.trim(), password)
        authStore.save(s)
        // Signing up or in turns syncEnabled off.
        settings.update { it.copy(syncEnabled = false) }
        s
    }

    suspend fun signIn(email: String, password: String): Session = withContext(Dispatchers.IO) {
        val s = client.signIn(email.trim(), password)
        authStore.save(s)
        settings.update { it.copy(syncEnabled = false) }
        s
    }

    suspend fun resetPassword(email: String) = withContext(Dispatchers.IO) {
        client.sendPasswordReset(email.trim())
    }

    suspend fun signOut() = withContext(Dispatchers.IO) {
        authStore.load()?.let { client.signOut(it) }
        authStore.clear()
    }

    // ---- cloud data ----

    /** Downloads the remote backup without applying it. */
    suspend fun remoteBackup(): JSONObject? = withContext(Dispatchers.IO) {
        val s = freshSession() ?: return@withContext null
        // A missing object gives null, but a body that is not valid JSON throws.
        val bytes = client.download(s, BUCKET, "${s.userId}/backup-latest.json") ?: return@withContext null
        JSONObject(String(bytes, Charsets.UTF_8))
    }

    suspend fun backupNow(): SyncOutcome = withContext(Dispatchers.IO) {
        if (!client.isConfigured()) return@withContext SyncOutcome.NOT_CONFIGURED
        val s = freshSession() ?: return@withContext SyncOutcome.NOT_SIGNED_IN
        val json = backup.export(appVersion)
        val path = "${s.userId}/backup-latest.json"
        client.upload(s, BUCKET, path, json.toString().toByteArray(), "application/json")
        // The marker stores the backup's own export time, not the upload time, so sync compares it
        // with the remote's exportedAtEpochMs directly.
        settings.update { st -> st.copy(lastBackupAtEpochMs = json.getLong("exportedAtEpochMs")) }
        SyncOutcome.UPLOADED
    }

    suspend fun sync(): SyncOutcome = withContext(Dispatchers.IO) {
        if (!client.isConfigured()) return@withContext SyncOutcome.NOT_CONFIGURED
        val s = freshSession() ?: return@withContext SyncOutcome.NOT_SIGNED_IN
        val lastBackup = settings.load().lastBackupAtEpochMs
        val localChange = backup.lastLocalChangeEpochMs()

        // With lastBackup 5000 and localChange 7000 this uploads. With equal values it falls
        // through and checks the remote.
        if (localChange > lastBackup) {
            return@withContext backupNow()
        }

        // Local hasn't changed — peek at the remote's timestamp to decide.
        val remote = runCatching {
            client.download(s, BUCKET, "${s.userId}/backup-latest.json")
        }.getOrNull()?.let { JSONObject(String(it, Charsets.UTF_8)) }

        // A failed download or missing file gives UP_TO_DATE. optLong yields 0 when the key is
        // absent, so such a remote never counts as newer. REMOTE_NEWER only reports the state and
        // restores nothing.
        if (remote != null && remote.optLong("exportedAtEpochMs") > lastBackup) {
            SyncOutcome.REMOTE_NEWER
        } else {
            SyncOutcome.UP_TO_DATE
        }
    }

    suspend fun restoreLatest(): BackupInfo? = withContext(Dispatchers.IO) {
        val json = remoteBackup() ?: return@withContext null
        backup.restore(json)
        // Setting the marker to the restored export time keeps the next sync from reporting
        // REMOTE_NEWER for this same backup.
        settings.update { st -> st.copy(lastBackupAtEpochMs = json.optLong("exportedAtEpochMs")) }
        backup.info(json)
    }

    // ---- documents ----

    /** Uploads a PDF into the user's docs folder; upload failures are ignored. */
    suspend fun uploadDocument(file: File) = withContext(Dispatchers.IO) {
        val s = freshSession() ?: return@withContext
        runCatching {
            // The key uses only file.name, so files with the same name from different folders map
            // to one key.
            client.upload(s, BUCKET, "${s.userId}/docs/${file.name}", file.readBytes(), "application/pdf")
        }
    }

    // ---- account deletion (data + account) ----

    suspend fun deleteAccountAndCloudData() = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when there is no session.
        val s = freshSession() ?: error("Not signed in")
        // 1) wipe storage objects
        // A failed listing stops here, before the account is deleted with its documents left behind.
        val docs = runCatching { client.list(s, BUCKET, "${s.userId}/docs").map { "${s.userId}/docs/$it" } }
            .getOrThrow()
        client.delete(s, BUCKET, docs + "${s.userId}/backup-latest.json")
        // 2) delete the auth user via the RPC
        client.rpc(s, "delete_my_angu_account")
        // 3) clear local session
        authStore.clear()
        // Resetting the marker to 0 makes any later local change count as newer than the last
        // backup.
        settings.update { st -> st.copy(lastBackupAtEpochMs = 0L) }
    }
}
