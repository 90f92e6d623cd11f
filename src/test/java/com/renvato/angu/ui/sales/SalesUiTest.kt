package com.renvato.angu.ui.sales

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.renvato.angu.AnguApplication
import com.renvato.angu.MainActivity
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.quotations.MainThreadCheck
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts MainActivity past onboarding and the guide, on the app's own container. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class SalesUiTest {
    @get:Rule val rule = createEmptyComposeRule()
    val app: AnguApplication get() = RuntimeEnvironment.getApplication() as AnguApplication
    val c: AppContainer get() = app.container

    fun <T> seed(block: suspend AppContainer.() -> T): T = runBlocking { c.block() }

    // Under the test's unconfined effect dispatcher a screen's coroutine (rememberCoroutineScope) resumes on
    // the database thread (on a device, on the main thread), so lifecycle's main-thread check is told yes.
    @get:Rule val mainThread = MainThreadCheck()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    fun launch() {
        c.appSettingsStore.update { it.copy(onboardingDone = true, guideSeen = true, skippedLogin = true) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits for a node with [text] (Room works off the main thread), then returns it. */
    fun see(text: String) =
        rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 5_000).let { rule.onNodeWithText(text, substring = true) }

    /** Scrolls [text] into view where it sits in a scrolling column (clicks land by position), then clicks it. */
    fun tap(text: String) = see(text).apply { runCatching { performScrollTo() } }.performClick()

    /** A bottom-bar tab, found by its icon's description. */
    fun tab(label: String) = rule.onNodeWithContentDescription(label, useUnmergedTree = true).performClick()

    fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
}
