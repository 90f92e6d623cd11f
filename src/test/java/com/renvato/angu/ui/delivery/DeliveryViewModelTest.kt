package com.renvato.angu.ui.delivery

import androidx.lifecycle.viewModelScope
import com.renvato.angu.domain.model.DeliveryStatus
import com.renvato.angu.ui.OpsTest
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test

class DeliveryViewModelTest : OpsTest() {
    private val vm by lazy { DeliveryViewModel(deliveries, orders, installations, customers) }

    /** Schedules the order's lines (pre-filled with the ordered quantities) through the create form. */
    private suspend fun schedule(orderId: Long, date: String = "2026-01-05"): Long {
        vm.prepareCreate(orderId)
        await({ vm.create.value }) { it.orderId == orderId && it.orderItems.isNotEmpty() }
        vm.onCreateChange { it.copy(scheduledDate = date, addressText = "Deira", timeWindowStart = "10:00", timeWindowEnd = "12:00") }
        vm.submitCreate()
        return await({ vm.create.value }) { it.createdId != null || it.error != null }.createdId!!
    }

    private suspend fun status(id: Long, to: DeliveryStatus): String {
        vm.setStatus(id, to)
        return await({ vm.detail.value.delivery?.status }) { it == to.name }!!
    }

    @Test
    fun deliveryIsScheduledFromTheOrder() = test {
        val id = schedule(order("3").id)
        assertEquals("Created DLV-00001", vm.create.value.message)
        assertEquals(listOf("2026-01-05", "10:00-12:00", "SCHEDULED"), deliveries.getDelivery(id)!!.delivery.let { listOf(it.scheduledDate, it.timeWindow, it.status) })
    }

    @Test
    fun deliveryOfMoreThanWasOrderedIsRefused() = test {
        val orderId = order("3").id
        vm.prepareCreate(orderId)
        val item = await({ vm.create.value.orderItems }) { it.isNotEmpty() }.single()
        vm.onCreateChange { it.copy(scheduledDate = "2026-01-05", addressText = "Deira", qtyByItem = mapOf(item.id to "4")) }
        vm.submitCreate()
        await({ vm.create.value.error }) { it != null }
        assertEquals(emptyList<Any>(), deliveries.forOrder(orderId))
    }

    @Test
    fun deliveriesAreFilteredByDateAndStatus() = test {
        val first = schedule(order("1").id)
        val second = schedule(order("1").id, date = "2026-01-06")
        vm.viewModelScope.launch { vm.deliveries.collect {} }
        await({ vm.deliveries.value.map { it.id } }) { it.toSet() == setOf(first, second) }
        vm.setDateFilter("2026-01-06")
        await({ vm.deliveries.value.map { it.id } }) { it == listOf(second) }
        vm.setStatusFilter("DELIVERED")
        await<List<Any>>({ vm.deliveries.value }) { it.isEmpty() }
    }

    @Test
    fun deliveryGoesOutAndIsDelivered() = test {
        val id = schedule(order("1").id)
        vm.loadDetail(id)
        status(id, DeliveryStatus.OUT_FOR_DELIVERY)
        status(id, DeliveryStatus.DELIVERED)
        assertEquals("FULLY_DELIVERED", orders.listOrders().single().fulfilmentStatus)
    }

    @Test
    fun deliveryIsCancelledAndThenCannotGoOut() = test {
        val id = schedule(order("1").id)
        vm.loadDetail(id)
        status(id, DeliveryStatus.CANCELLED)
        vm.setStatus(id, DeliveryStatus.OUT_FOR_DELIVERY)
        await<String?>({ vm.detail.value.error }) { it != null }
    }

    @Test
    fun deliveryIsRescheduled() = test {
        val id = schedule(order("1").id)
        vm.reschedule(id, "2026-01-09", "14:00-16:00")
        val d = await({ vm.detail.value.delivery }) { it?.status == "RESCHEDULED" }!!
        assertEquals(listOf("2026-01-09", "14:00-16:00"), listOf(d.scheduledDate, d.timeWindow))
    }
}
