/*
 * Shows StaffScreen on its own, hosted by the ComponentActivity that hosted() registers, with a
 * StaffService over OpsTest's database. Each step acts on screen, polls the service until the
 * database agrees, then waits for the screen to show it.
 */
package com.renvato.angu.ui.staff

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.data.repository.StaffRepository
import com.renvato.angu.domain.service.CustomerService
import com.renvato.angu.domain.service.ReminderService
import com.renvato.angu.domain.service.ReportsService
import com.renvato.angu.domain.service.StaffService
import com.renvato.angu.ui.OpsTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class StaffScreensTest : OpsTest() {
    /**
     * This is not a rule by itself: hosted wraps it, so the activity is registered before it
     * starts.
     */
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    /**
     * As a getter it builds a fresh service over the same db on each use.
     */
    private val staff get() = StaffService(StaffRepository(db))

    private fun until(check: suspend () -> Boolean) = compose.waitUntil(5_000) { runBlocking { check() } }

    @Test
    fun staffIsAddedAndDeactivated() {
        compose.setContent { StaffScreen(staff, onBack = {}) }
        compose.onNodeWithText("Add staff").performClick()
        // Adding with no name shows the error at once and stores nothing.
        compose.onNodeWithText("Staff name required").assertExists()
        compose.onNodeWithText("Name *").performTextInput("Karim")
        compose.onNodeWithText("Role").performTextInput("Fitter")
        compose.onNodeWithText("Add staff").performClick()
        until { staff.listStaff().size == 1 }
        // The list is scrolled until the new row's switch is composed, and that switch then makes
        // the member inactive.
        compose.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        until { !staff.listStaff().single().active }
        // The screen's own re-read shows the switch off before the database closes under it.
        compose.waitUntil(5_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
    }
}
