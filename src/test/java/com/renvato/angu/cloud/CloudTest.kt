/*
 * Exercises sign-up, sign-in, backup, restore, sync, document upload and account deletion through
 * the app's container against a local cloud server. A random email per test instance keeps each
 * sign-up a new account. Every test that needs a session signs up first. Some tests read or
 * overwrite the session through AuthStore directly. One test runs the sync job through WorkManager
 * under AnguApplication and idles the main looper until the unique work finishes.
 */
package com.renvato.angu.cloud

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvato.angu.AnguApplication
import com.renvato.angu.BuildConfig
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.prefs.BusinessProfileStore
import com.renvato.angu.di.AppContainer
import com.renvato.angu.services.forgetWorkManager
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Config

/** The cloud jobs through the app's container against the stand-in cloud server (stubs/start.sh start). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * When the running application is AnguApplication, as in the WorkManager test, the test uses
     * the container that application holds; otherwise it builds a new container over the plain
     * Application.
     */
    private val container by lazy { (app as? AnguApplication)?.container ?: AppContainer(app) }
    private val cloud get() = container.cloudSync
    /**
     * JUnit makes a new instance per test, so each test gets its own random address.
     */
    private val email = "owner-${UUID.randomUUID()}@shop.test"

    private fun test(block: suspend () -> Unit) = runBlocking { block() }

    private suspend fun names(c: AppContainer) = c.customerRepository.observeAll().first().map { it.name }

    @Test
    fun signUpSignOutSignInAndReset() = test {
        assertEquals(email, cloud.signUp(email, "secret1").email)
        cloud.signOut()
        assertNull(cloud.session())
        // signIn suspends, so runBlocking wraps it inside assertThrows; a wrong password must
        // surface as a CloudException carrying HTTP 400 and leave no session.
        val wrong = assertThrows(CloudException::class.java) { runBlocking { cloud.signIn(email, "wrong1") } }
        assertEquals(400, wrong.httpCode)
        assertNull(cloud.session())
        cloud.signIn(email, "secret1")
        assertNotNull(cloud.session())
        cloud.resetPassword(email)
    }

    @Test
    fun backupThenRestoreIntoAFreshDatabase() = test {
        cloud.signUp(email, "secret1")
        container.customerRepository.addCustomer("Rahim", phone = "0171")
        assertEquals(SyncOutcome.UPLOADED, cloud.backupNow())
        assertTrue(cloud.remoteBackup()!!.getJSONObject("tables").getJSONArray("customers").length() == 1)

        // Deleting the database file and building a new container gives an empty database, so the
        // customer that appears after restoreLatest can only have come from the remote backup.
        app.deleteDatabase(AnguDatabase.DB_NAME)
        val fresh = AppContainer(app)
        assertEquals(emptyList<String>(), names(fresh))
        assertNotNull(fresh.cloudSync.restoreLatest())
        assertEquals(listOf("Rahim"), names(fresh))
    }

    @Test
    fun aBlobColumnIsRestoredAsBytes() {
        val db = AnguDatabase.build(app)
        val sdb = db.openHelper.writableDatabase
        sdb.execSQL("CREATE TABLE pictures (id INTEGER PRIMARY KEY, data BLOB)")
        sdb.execSQL("INSERT INTO pictures VALUES (1, ?)", arrayOf<Any>(byteArrayOf(1, 2, 3)))
        val backup = BackupService(db, BusinessProfileStore(app))
        backup.restore(backup.export("test"))
        sdb.query("SELECT data FROM pictures").use { c -> c.moveToFirst(); assertArrayEquals(byteArrayOf(1, 2, 3), c.getBlob(0)) }
    }

    @Test
    fun syncUploadsOnlyWhatChanged() = test {
        assertEquals(SyncOutcome.NOT_SIGNED_IN, cloud.sync())
        cloud.signUp(email, "secret1")
        container.customerRepository.addCustomer("Rahim")
        assertEquals(SyncOutcome.UPLOADED, cloud.sync())
        assertEquals(SyncOutcome.UP_TO_DATE, cloud.sync())
        // Waits a few milliseconds, so the second customer is added at a later clock time than the
        // previous sync.
        Thread.sleep(5)
        container.customerRepository.addCustomer("Karim")
        assertEquals(SyncOutcome.UPLOADED, cloud.sync())
    }

    @Test
    fun anExpiredTokenIsRefreshedBeforeUse() = test {
        val s = cloud.signUp(email, "secret1")
        // An expiry of epoch second 0 marks the saved session as expired. The backup still
        // uploads, and the changed refresh token shows that a refresh ran first.
        AuthStore(app).save(s.copy(expiresAtEpochSec = 0))
        assertEquals(SyncOutcome.UPLOADED, cloud.backupNow())
        assertTrue(cloud.session()!!.refreshToken != s.refreshToken)
    }

    @Test
    fun documentUploadThenDeleteAccountAndCloudData() = test {
        val s = cloud.signUp(email, "secret1")
        cloud.backupNow()
        val pdf = File(app.cacheDir, "INV-00001.pdf").apply { writeText("%PDF-1.4") }
        cloud.uploadDocument(pdf)
        val client = SupabaseClient(BuildConfig.CLOUD_URL, BuildConfig.CLOUD_KEY)
        // A separate client lists the docs folder under the user's id in the bucket, to confirm
        // the PDF landed there.
        assertEquals(listOf("INV-00001.pdf"), client.list(s, CloudSyncManager.BUCKET, "${s.userId}/docs"))

        cloud.deleteAccountAndCloudData()
        assertNull(cloud.session())
        // After deletion the old password fails with 400, and a new sign-up on the same address
        // finds no backup.
        assertEquals(400, assertThrows(CloudException::class.java) { runBlocking { cloud.signIn(email, "secret1") } }.httpCode)
        cloud.signUp(email, "secret1")
        assertNull(cloud.remoteBackup())
    }

    @Test
    fun serverDownFailsLoudlyAndKeepsNoSession() = test {
        val down = CloudSyncManager(
            SupabaseClient("https://localhost:1", BuildConfig.CLOUD_KEY), AuthStore(app),
            container.backupService, container.appSettingsStore, "test",
        )
        // Against an unreachable port, sign-in must throw IOException and store no session.
        assertThrows(IOException::class.java) { runBlocking { down.signIn(email, "secret1") } }
        assertNull(down.session())
    }

    @Test
    @Config(application = AnguApplication::class)
    fun syncWorkerRunByWorkManagerBacksUp() = test {
        forgetWorkManager()
        val net = app.getSystemService(ConnectivityManager::class.java)!!  // a validated network for the work's constraint
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, caps)
        cloud.signUp(email, "secret1")
        container.customerRepository.addCustomer("Rahim")
        CloudSyncWorker.runOnce(app)
        val wm = WorkManager.getInstance(app)
        fun state() = wm.getWorkInfosForUniqueWork("angu_cloud_sync_now").get().single().state
        // Each round idles the main looper and sleeps 50 ms while the unique work is unfinished;
        // 100 rounds allow about 5 seconds.
        repeat(100) { if (!state().isFinished) { shadowOf(app.mainLooper).idle(); Thread.sleep(50) } }
        assertEquals(WorkInfo.State.SUCCEEDED, state())
        forgetWorkManager()
        assertNotNull(cloud.remoteBackup())
    }
}
