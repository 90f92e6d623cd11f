package com.renvato.angu.ui.orders

import com.renvato.angu.domain.model.OrderStatus
import com.renvato.angu.ui.OpsTest
import org.junit.Assert.assertEquals
import org.junit.Test

class OrdersViewModelTest : OpsTest() {
    private fun loaded(id: Long) = OrdersViewModel(orders, deliveries, installations, payments, customers, quotations)
        .apply { loadDetail(id); await({ detail.value.order }) { it != null } }

    @Test
    fun productionStatusIsUpdated() = test {
        val vm = loaded(order("2").id)
        vm.updateProductionStatus("READY")
        await({ vm.detail.value.order?.productionStatus }) { it == "READY" }
    }

    @Test
    fun paymentIsRecordedAndOverpaymentRefused() = test {
        val vm = loaded(order("2").id)
        vm.onPaymentAmountChange("5.00")
        vm.submitPayment()
        val s = await({ vm.detail.value }) { it.payments.size == 1 }
        assertEquals(listOf(500L, 1500L, "CASH"), listOf(s.order!!.paidMinor, s.order!!.dueMinor, s.payments[0].method))
        vm.onPaymentAmountChange("15.01")
        vm.submitPayment()
        assertEquals("Overpayment blocked", await({ vm.detail.value.error.orEmpty() }) { it.isNotEmpty() }.substringBefore(":"))
    }

    @Test
    fun orderIsCancelledButAFulfilledOneIsNot() = test {
        val id = order("1").id
        loaded(id).apply { cancel(id) }.let { vm -> await({ vm.detail.value.order?.status }) { it == "CANCELLED" } }
        val done = order("1").id
        orders.updateStatus(done, OrderStatus.FULFILLED)
        val vm = loaded(done).apply { cancel(done) }
        assertEquals("Illegal order transition FULFILLED -> CANCELLED", await({ vm.detail.value.error }) { it != null })
    }
}
