/*
 * Drives Account & backup from the More hub: settings switches and the cloud account flows. Tests
 * read the stored settings back through container.appSettingsStore and the account state through
 * container.cloudSync. accountWithBackup prepares an account through cloudSync, so only the
 * sign-in happens on screen. Fields are matched by their full bilingual labels.
 */
package com.renvato.angu.ui.settings

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkManager
import com.renvato.angu.ui.AppTest
import com.renvato.angu.ui.quotations.MainThreadCheck
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Settings and the cloud account from the More hub, against the stand-in cloud server (stubs/start.sh). */
class SettingsTest : AppTest() {
    @get:Rule val mainThread = MainThreadCheck()
    /**
     * A random address per test instance means sign-up never meets one already used.
     */
    private val email = "owner-${UUID.randomUUID()}@shop.test"
    /**
     * Each read loads the store again, so the checks see what the screen saved.
     */
    private val settings get() = container.appSettingsStore.load()
    private val emailField = "ইমেইল / Email"
    private val passwordField = "পাসওয়ার্ড (কমপক্ষে ৮ অক্ষর) / Password (8+ chars)"

    /** The settings switches top down: reminders, daily summary, AI server, automatic backup (signed in). */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    private fun openLogin() {
        openMore("Account & backup")
        click("লগইন / Login")
    }

    private fun logIn(button: String) {
        openLogin()
        type(emailField, email)
        // secret12 has eight characters, the length the login form accepts.
        type(passwordField, "secret12")
        click(button)
    }

    /** An account whose cloud backup holds what this phone has now; signed out again. */
    private fun accountWithBackup() = test {
        // The account is left signed out with one backup, so the later sign-in on screen finds
        // cloud data and offers to keep this phone's.
        container.cloudSync.signUp(email, "secret12")
        container.cloudSync.backupNow()
        container.cloudSync.signOut()
    }

    @Test
    fun remindersOnOffTimeAndTestNow() {
        openMore("Account & backup")
        switch(0)
        click("+")
        // Pressing + moves the reminder to 10:00, stored as reminderHour 10.
        waitFor("10:00")
        click("টেস্ট / Test now")
        waitFor("Test reminder queued")
        assertFalse(settings.remindersEnabled)
        assertEquals(10, settings.reminderHour)
        // Test now enqueues unique work named angu_reminder_now, found exactly once.
        assertEquals(1, WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("angu_reminder_now").get().size)
    }

    @Test
    fun aiServerSwitchAndUrl() {
        openMore("Account & backup")
        switch(2)
        type("Server URL (https://…)", "https://localhost:8444")
        // Typing alone stores the URL, with no save step before these reads.
        assertTrue(settings.aiServerEnabled)
        assertEquals("https://localhost:8444", settings.aiServerUrl)
    }

    @Test
    fun createAnAccountThenDeleteItsCloudData() {
        logIn("নতুন অ্যাকাউন্ট / Create account")
        waitFor("Logged in: $email")
        click("ক্লাউড ডেটা মুছুন / Delete cloud data")
        click("Delete")
        waitFor("Cloud data deleted.")
        // Deleting cloud data also ends the session.
        assertNull(container.cloudSync.session())
    }

    @Test
    fun restoreReplacesThisPhonesDataWithTheCloudBackup() {
        test {
            container.customerRepository.addCustomer("Rahim")
            container.cloudSync.signUp(email, "secret12")
            container.cloudSync.backupNow()
            // Karim is added after the backup, so only Rahim remains if restore replaces the
            // phone's data rather than merging.
            container.customerRepository.addCustomer("Karim")
        }
        openMore("Account & backup")
        click("পুনরুদ্ধার / Restore")
        click("Replace phone data")
        waitFor("Restored from cloud")
        assertEquals(listOf("Rahim"), runBlocking { container.customerRepository.observeAll().first().map { it.name } })
    }

    @Test
    fun signInKeepThisPhoneBackUpAutoBackupAndSignOut() {
        accountWithBackup()
        logIn("লগইন করুন / Log in")
        click("Keep this phone's data", substring = true)
        waitFor("Logged in: $email")
        // The fourth switch, automatic backup, reads false after this one click.
        switch(3)
        assertFalse(settings.autoBackupEnabled)
        click("এখনই ব্যাকআপ / Back up now")
        waitFor("Backed up")
        click("লগআউট / Logout")
        waitFor("Not logged in")
        assertNull(container.cloudSync.session())
    }

    @Test
    fun resetPasswordAndSkipLogin() {
        openLogin()
        type(emailField, email)
        click("Forgot password", substring = true)
        waitFor("Reset link sent")
        // Choosing this phone only and then continuing must set skippedLogin.
        click("(this phone only)", substring = true)
        click("চালাই / Continue without login", substring = true)
        waitFor("Not logged in")
        assertTrue(settings.skippedLogin)
    }

    @Test
    fun anEmptyEmailOrAShortPasswordIsRefused() {
        openLogin()
        type(passwordField, "secret12")
        // With a password but no email, Log in stays disabled. With an email, a five-character
        // password keeps Create account disabled.
        compose.onNodeWithText("লগইন করুন / Log in").assertIsNotEnabled()
        type(emailField, email)
        type(passwordField, "short")
        compose.onNodeWithText("নতুন অ্যাকাউন্ট / Create account").assertIsNotEnabled()
    }
}
