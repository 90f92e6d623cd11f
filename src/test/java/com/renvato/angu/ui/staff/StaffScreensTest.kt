package com.renvato.angu.ui.staff

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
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
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    private val staff get() = StaffService(StaffRepository(db))

    private fun until(check: suspend () -> Boolean) = compose.waitUntil(5_000) { runBlocking { check() } }

    @Test
    fun staffIsAddedAndDeactivated() {
        compose.setContent { StaffScreen(staff, onBack = {}) }
        compose.onNodeWithText("Add staff").performClick()
        compose.onNodeWithText("Staff name required").assertExists()
        compose.onNodeWithText("Name *").performTextInput("Karim")
        compose.onNodeWithText("Role").performTextInput("Fitter")
        compose.onNodeWithText("Add staff").performClick()
        until { staff.listStaff().size == 1 }
        compose.onNode(hasScrollAction()).performScrollToNode(isToggleable())
        compose.onNode(isToggleable()).performClick()
        until { !staff.listStaff().single().active }
    }

    @Test
    fun taskIsCreatedAndMoved() {
        compose.setContent { TasksScreen(staff, onBack = {}) }
        compose.onNodeWithText("Task title *").performTextInput("Measure at Deira")
        compose.onNodeWithText("Due date (optional)").performTextInput("2026-03-01")
        compose.onNodeWithText("Add task").performClick()
        until { staff.listTasks().size == 1 }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Start"))
        compose.onNodeWithText("Start").performClick()
        until { staff.listTasks().single().status == "IN_PROGRESS" }
        compose.onNodeWithText("Cancel").performClick()
        until { staff.listTasks().single().status == "CANCELLED" }
        assertEquals("2026-03-01", runBlocking { staff.listTasks().single().dueDate })
    }

    @Test
    fun duesListOpensTheOrder() {
        val order = runBlocking { order("2", advanceMinor = 500) }
        val reminders = ReminderService(deliveries, installations, orders, CustomerService(customers), staff, ReportsService(OrderRepository(db), db.paymentDao()))
        var opened: Long? = null
        compose.setContent { DuesScreen(reminders, onOpenOrder = { opened = it }, onBack = {}) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Rahim").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("AED 15.00", substring = true).assertExists()
        compose.onNodeWithText(order.number).performClick()
        assertEquals(order.id, opened)
    }
}
