package com.renvato.angu.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.renvato.angu.AnguApplication
import com.renvato.angu.MainActivity
import com.renvato.angu.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MainActivity on the app's own container, past the first run (onboarding done, guide seen): it opens on home. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val container: AppContainer get() = (RuntimeEnvironment.getApplication() as AnguApplication).container
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = container.appSettingsStore.update { it.copy(onboardingDone = true, guideSeen = true) }
    }).around(compose)

    fun test(block: suspend () -> Unit) = runBlocking { block() }

    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun type(label: String, value: String, index: Int = 0) =
        compose.onAllNodesWithText(label)[index].apply { runCatching { performScrollTo() } }.performTextReplacement(value)

    /** Clicks the node showing [text], scrolling it into view where it sits in a scrolling column. */
    fun click(text: String, substring: Boolean = false, index: Int = 0) {
        waitFor(text)
        compose.onAllNodesWithText(text, substring)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** A 2 × AED 10.00 order for Rahim, made through the app's services. */
    suspend fun order() = container.quickDocumentService.createOrder(container.customerRepository.addCustomer("Rahim"),
        listOf(com.renvato.angu.domain.service.QuotationLineDraft(description = "Blind", quantity = "2", rateMinor = 1000)), "AED")

    /** Clicks a row of a lazy list showing [text], without scrolling (scrolling a lazy row to itself can hang). */
    fun tap(text: String, substring: Boolean = false) {
        waitFor(text)
        compose.onAllNodesWithText(text, substring)[0].performClick()
    }

    /** Opens an entry of the More hub, e.g. "Products". */
    fun openMore(entry: String) {
        click("More")
        click("/ $entry", substring = true)
    }
}
