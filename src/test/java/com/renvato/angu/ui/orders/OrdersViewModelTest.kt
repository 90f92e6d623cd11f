package com.renvato.angu.ui.orders

import android.content.Intent
import android.net.Uri
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.OrderStatus
import com.renvato.angu.domain.service.QuotationLineDraft
import com.renvato.angu.services.ShadowPdfDocument
import com.renvato.angu.ui.OpsTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class OrdersViewModelTest : OpsTest() {
    private suspend fun loaded(id: Long) = OrdersViewModel(orders, deliveries, installations, payments, customers, quotations)
        .apply { loadDetail(id); await<Any?>({ detail.value.order }) { it != null } }

    @Test
    fun productionStatusIsUpdated() = test {
        val vm = loaded(order("2").id)
        vm.updateProductionStatus("READY")
        await<String?>({ vm.detail.value.order?.productionStatus }) { it == "READY" }
    }

    @Test
    fun paymentIsRecordedAndOverpaymentRefused() = test {
        val vm = loaded(order("2").id)
        vm.onPaymentAmountChange("5.00")
        vm.submitPayment()
        val s = await({ vm.detail.value }) { it.payments.size == 1 }
        assertEquals(listOf(500L, 1500L, "CASH", "Payment recorded"), listOf(s.order!!.paidMinor, s.order!!.dueMinor, s.payments[0].method, s.message))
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

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun invoicePdfIsSharedThroughTheFileProvider() = test {
        val c = AppContainer(app)
        val customerId = c.customerRepository.addCustomer("Rahim")
        val order = c.quickDocumentService.createOrder(customerId, listOf(QuotationLineDraft(description = "Blind", quantity = "2", rateMinor = 1000)), "AED")
        val vm = OrdersViewModel(c.orderService, c.deliveryService, c.installationService, c.paymentService, c.customerRepository, c.quotationRepository)
        vm.loadDetail(order.id)
        val (file, text) = InvoiceShare.createPdf(app, c, await({ vm.detail.value }) { it.order != null })
        InvoiceShare.share(app, file, text)
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.renvato.angu.fileprovider/invoices/${file.name}", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals(true, file.length() > 0 && text.contains("Rahim"))
    }
}
