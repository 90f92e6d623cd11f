/*
 * Runs the assistant screens end to end in MainActivity against the AI server whose port comes
 * from ANGU_AI_PORT, defaulting to 8444. Settings are changed before the activity starts. Requests
 * are typed into a field found by its placeholder and sent with a button found by its content
 * description. The test then waits for the reply text and checks the customer store directly.
 */
package com.renvato.angu.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.renvato.angu.AnguApplication
import com.renvato.angu.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The assistant on screen, from MainActivity, with Settings pointing at the stand-in AI server (stubs/start.sh start). */
@RunWith(RobolectricTestRunner::class)
class AgentUiTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val container get() = (RuntimeEnvironment.getApplication() as AnguApplication).container

    @Before
    fun launch() {
        val port = System.getenv("ANGU_AI_PORT") ?: "8444"
        // Onboarding and the guide are marked done and the server is switched on before launch, so
        // the activity opens straight onto the app with the assistant pointed at localhost.
        container.appSettingsStore.update {
            it.copy(onboardingDone = true, guideSeen = true, aiServerEnabled = true, aiServerUrl = "https://localhost:$port")
        }
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits up to 10 s until at least [count] nodes contain [text] as a substring.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count }

    private fun say(text: String, field: String = "Type a request…", send: String = "Send") {
        rule.onNodeWithText(field).performTextInput(text)
        rule.onNodeWithContentDescription(send).performClick()
    }

    /**
     * The names in the first list the customer store emits.
     */
    private fun customers() = runBlocking { container.customerRepository.observeAll().first().map { it.name } }

    @Test
    fun agentBarSendsAndTheAnswerShows() {
        runBlocking { container.productService.create("Glass", rateMinor = 1_000) }
        // Uses the agent bar, whose field and send button have their own labels.
        say("STOCK", field = "Ask ANGU Agent…", send = "Send to agent")
        waitFor("Glass: —")
    }

    @Test
    fun writeRunsOnlyOnConfirmAndItsLinkOpensTheCustomer() {
        rule.onNodeWithContentDescription("Open agent").performClick()
        say("ADD_CUSTOMER customer=Karim")
        // A write request first shows Confirm and Cancel; cancelling must leave the customer store
        // empty.
        waitFor("✖ Cancel")
        rule.onNodeWithText("✖ Cancel").performScrollTo().performClick()
        waitFor("Cancelled")
        assertEquals(emptyList<String>(), customers())
        say("ADD_CUSTOMER customer=Karim")
        // The cancelled request's Confirm is still counted, so the test waits for a second one and
        // presses the second one found.
        waitFor("✅ Confirm", count = 2)
        rule.onAllNodesWithText("✅ Confirm")[1].performScrollTo().performClick()
        waitFor("Open customer")
        assertEquals(listOf("Karim"), customers())
        rule.onNodeWithText("Open customer").performScrollTo().performClick()
        // Waits for the link to disappear once navigation has moved on, and only then looks for
        // the customer's name.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Open customer").fetchSemanticsNodes().isEmpty() }
        waitFor("Karim")
    }
}
