package com.renvato.angu.ui.installation

import com.renvato.angu.ui.OpsTest
import org.junit.Assert.assertEquals
import org.junit.Test

class InstallationViewModelTest : OpsTest() {
    private val vm by lazy { InstallationViewModel(installations, orders, deliveries, customers) }

    private suspend fun scheduled(): Long = installations.scheduleInstallation(order("1").id, "2026-02-01", listOf("Fit", "Test")).id

    @Test
    fun installationIsScheduledFromADelivery() = test {
        val orderId = order("2").id
        val delivery = deliveries.scheduleDelivery(orderId, "2026-02-01", "Deira", deliveries.remainingLines(orderId))
        vm.prepareSchedule(null, delivery.id)
        val form = await({ vm.schedule.value }) { it.selectedDeliveryId == delivery.id }
        assertEquals(listOf(orderId, "ORD-00001 · Rahim"), listOf(form.selectedOrderId, form.selectedOrderLabel))
        vm.onScheduleChange { it.copy(scheduledDate = "2026-02-02") }
        vm.toggleChecklistItem("Clean", false)
        vm.submitSchedule()
        val id = await({ vm.schedule.value.createdId }) { it != null }!!
        val job = installations.getInstallation(id)!!
        assertEquals(listOf(delivery.id, "2026-02-02"), listOf(job.installation.deliveryId, job.installation.scheduledDate))
        assertEquals(listOf("Unpack", "Fit", "Test"), job.checklist.map { it.label })
    }

    @Test
    fun schedulingWithoutAnOrderIsRefused() = test {
        vm.submitSchedule()
        assertEquals("Select an order", await({ vm.schedule.value.error }) { it != null })
    }

    @Test
    fun installationIsStarted() = test {
        val id = scheduled()
        vm.loadDetail(id)
        await({ vm.detail.value.installation }) { it != null }
        vm.start(id)
        await<String?>({ vm.detail.value.installation?.status }) { it == "IN_PROGRESS" }
    }

    @Test
    fun installationIsCompletedWithItsChecklist() = test {
        val id = scheduled()
        vm.complete(id, "Fitted", true)
        val s = await({ vm.detail.value }) { it.installation?.status == "COMPLETED" }
        assertEquals(listOf("Fitted", true), listOf(s.installation!!.completionNote, s.installation!!.customerSignOff))
        assertEquals(listOf(true, true), s.checklist.map { it.isDone })
    }
}
