package com.renvato.angu.ui.orders

import com.renvato.angu.domain.model.OrderStatus
import com.renvato.angu.ui.OpsTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The one rule the screens don't reach (they hide Cancel on a fulfilled order): the view model refuses it. */
class OrdersViewModelTest : OpsTest() {
    @Test
    fun fulfilledOrderIsNotCancelled() = test {
        val done = order("1").id
        orders.updateStatus(done, OrderStatus.FULFILLED)
        val vm = OrdersViewModel(orders, deliveries, installations, payments, customers, quotations)
        vm.loadDetail(done)
        await<Any?>({ vm.detail.value.order }) { it != null }
        vm.cancel(done)
        assertEquals("Illegal order transition FULFILLED -> CANCELLED", await({ vm.detail.value.error }) { it != null })
    }
}
