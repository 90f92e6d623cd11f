/*
 * Runs installation jobs in MainActivity: scheduling from an order's detail, then starting and
 * completing a job opened from the More hub's list. The tests check the status text on screen and
 * the job the installation service stores.
 */
package com.renvato.angu.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Installation jobs through MainActivity: scheduled from the order's detail, then the Installations list and detail. */
class InstallationUiTest : AppTest() {
    /** An installation made through the service, opened from the More hub's Installations list. */
    private suspend fun openInstallation(): Long {
        // The job has a two-item checklist, and its row in the lazy list is tapped without
        // scrolling.
        val id = container.installationService.scheduleInstallation(order().id, "2026-02-01", listOf("Fit", "Test")).id
        openMore("Installations")
        tap("Date: 2026-02-01", substring = true)
        waitFor("Status: SCHEDULED")
        return id
    }

    @Test
    fun installationIsScheduledFromAnOrder() = test {
        val order = order()
        compose.onNode(hasText("Orders") and isSelectable()).performClick()
        tap(order.number)
        click("Schedule Installation")
        waitFor("Checklist")
        type("Date", "2026-02-02")
        click("Save Installation")
        // The link appears after saving and opens the new job; the test then checks the stored
        // date.
        click("Open Installation")
        waitFor("Status: SCHEDULED")
        val job = container.installationService.forOrder(order.id).single()
        assertEquals("2026-02-02", job.scheduledDate)
    }

    @Test
    fun installationIsStarted() = test {
        openInstallation()
        click("Start")
        waitFor("Status: IN_PROGRESS")
    }

    @Test
    fun installationIsCompletedWithItsChecklist() = test {
        val id = openInstallation()
        type("Completion note", "Fitted")
        // Completing with only a note marks every checklist item done and records the customer's
        // sign-off, as the stored job shows.
        click("Complete")
        waitFor("Status: COMPLETED")
        waitFor("[x] Test")
        val job = container.installationService.getInstallation(id)!!
        assertEquals(listOf("Fitted", true, true, true), listOf(job.installation.completionNote, job.installation.customerSignOff) + job.checklist.map { it.isDone })
    }
}
