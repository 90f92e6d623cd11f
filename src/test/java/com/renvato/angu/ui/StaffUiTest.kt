/*
 * Drives tasks and dues through the More hub. The task test types into the Tasks list and polls
 * container.staffService until each change is stored. The dues test opens an order from the Dues
 * list.
 */
package com.renvato.angu.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Tasks and dues through the More hub (staff: StaffScreensTest). */
class StaffUiTest : AppTest() {
    /** These screens are lazy lists: fields and buttons are used where they are, without scrolling. */
    private fun put(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    /**
     * listTasks is suspending, so each poll of the 10 s wait runs check in runBlocking.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(10_000) { runBlocking { check() } }

    @Test
    fun taskIsCreatedAndChangesStatus() = test {
        openMore("Tasks")
        put("Task title *", "Measure at Deira")
        put("Due date (optional)", "2026-03-01")
        tap("Add task")
        until { container.staffService.listTasks().size == 1 }
        // Start only appears once the task exists, so the lazy list is scrolled to it before the
        // tap.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Start"))
        tap("Start")
        until { container.staffService.listTasks().single().status == "IN_PROGRESS" }
        assertEquals("2026-03-01", container.staffService.listTasks().single().dueDate)
    }

    @Test
    fun duesListOpensTheOrder() = test {
        val order = order()
        openMore("Dues")
        // order() leaves AED 20.00 due, which the list shows and the order's detail must repeat.
        waitFor("AED 20.00")
        tap(order.number)
        waitFor("Customer: Rahim")
        compose.onNodeWithText("Due AED 20.00").assertExists()
    }
}
