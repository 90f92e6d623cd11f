/*
 * Drives an orders screen. It exposes every order as a live list, plus one detail state for the
 * selected order. loadDetail gathers that order's items, payments, fulfilment status, customer
 * name, quotation number, deliveries and installations into a single OrderDetailState. The toggle
 * and form handlers change that state in place through copy. Payment, production-status and cancel
 * actions first call a service, then reload the detail and set a message. Failures are written
 * into the same state's error field.
 */
package com.renvato.angu.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.QuotationRepository
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.model.OrderStatus
import com.renvato.angu.domain.service.DeliveryService
import com.renvato.angu.domain.service.InstallationService
import com.renvato.angu.domain.service.OrderService
import com.renvato.angu.domain.service.PaymentService

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * All six dependencies are passed in through the factory below, so the class holds no other source
 * of data.
 */
class OrdersViewModel(
    private val orderService: OrderService,
    private val deliveryService: DeliveryService,
    private val installationService: InstallationService,
    private val paymentService: PaymentService,
    private val customerRepository: CustomerRepository,
    private val quotationRepository: QuotationRepository,
) : ViewModel() {

    /**
     * The upstream flow stays collected for five seconds after the last collector leaves, so a
     * brief UI teardown does not restart it. Collectors see an empty list until the first
     * emission.
     */
    val orders: StateFlow<List<OrderEntity>> = orderService.observeOrders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This is the only mutable detail state; every method here replaces it whole or through copy.
     */
    private val _detail = MutableStateFlow(OrderDetailState())
    val detail: StateFlow<OrderDetailState> = _detail.asStateFlow()

    fun loadDetail(id: Long) {
        viewModelScope.launch {
            try {
                val d = orderService.getOrder(id)
                // A missing order replaces the state entirely, so open panels and typed payment
                // input are reset too.
                if (d == null) { _detail.value = OrderDetailState(error = "Not found"); return@launch }
                // Fulfilment status is optional; a failure here leaves it null instead of failing the load.
                val fulfilment = runCatching { deliveryService.getOrderFulfilment(id).fulfilmentStatus }.getOrNull()
                val customer = customerRepository.getById(d.order.customerId)
                // The quotation lookup runs only when the order names a source quotation;
                // otherwise quotationNumber stays null.
                val quotation = d.order.sourceQuotationId?.let { quotationRepository.getById(it) }
                val deliveries = deliveryService.forOrder(id)
                val installations = installationService.forOrder(id)
                val payments = paymentService.listPayments(id)
                // Panel toggles, form fields and the same order's message are copied from the current
                // state, so a reload does not close an open dialog, clear typed input or drop a message.
                _detail.value = OrderDetailState(
                    order = d.order,
                    items = d.items,
                    payments = payments,
                    fulfilment = fulfilment,
                    customerName = customer?.name,
                    quotationNumber = quotation?.number,
                    deliveries = deliveries,
                    installations = installations,
                    showItems = _detail.value.showItems,
                    showAddPayment = _detail.value.showAddPayment,
                    showUpdateStatus = _detail.value.showUpdateStatus,
                    paymentAmountMajor = _detail.value.paymentAmountMajor,
                    paymentMethod = _detail.value.paymentMethod,
                    paymentDate = _detail.value.paymentDate,
                    message = _detail.value.message.takeIf { _detail.value.order?.id == id },
                )
            } catch (t: Throwable) {
                // Any failure after the lookup also drops the order. With order null,
                // submitPayment and updateProductionStatus return early until a later load
                // succeeds.
                _detail.value = OrderDetailState(error = t.message)
            }
        }
    }

    fun toggleItems() { _detail.value = _detail.value.copy(showItems = !_detail.value.showItems) }
    /**
     * Opening or closing the payment panel clears any earlier error and message.
     */
    fun toggleAddPayment(show: Boolean) { _detail.value = _detail.value.copy(showAddPayment = show, error = null, message = null) }
    fun toggleUpdateStatus(show: Boolean) { _detail.value = _detail.value.copy(showUpdateStatus = show, error = null, message = null) }
    fun onPaymentAmountChange(v: String) { _detail.value = _detail.value.copy(paymentAmountMajor = v) }
    fun onPaymentMethodChange(v: String) { _detail.value = _detail.value.copy(paymentMethod = v) }
    fun onPaymentDateChange(v: String) { _detail.value = _detail.value.copy(paymentDate = v) }

    /**
     * The state is captured once in s before launching. The amount, method and date sent are what
     * the form held at the moment of the call.
     */
    fun submitPayment() {
        val s = _detail.value
        val order = s.order ?: return
        viewModelScope.launch {
            try {
                // The typed amount is read against the order's own currency code. If parsing
                // throws, no payment is added and the catch below reports it.
                val minor = MoneyFormat.parseMajorToMinorHalfUp(s.paymentAmountMajor, order.currencyCode)
                // An unparsable payment date falls back to the current time.
                val paidAt = runCatching {
                    // The pattern is read in the device's default time zone, so a date-only entry
                    // becomes midnight local time on that day.
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.paymentDate)?.time ?: System.currentTimeMillis()
                }.getOrDefault(System.currentTimeMillis())
                paymentService.addPayment(
                    orderId = order.id, amountMinor = minor, method = s.paymentMethod,
                    paidAtEpochMs = paidAt,
                )
                // loadDetail launches its own coroutine and returns at once, so this copy usually
                // lands before the reload writes. The reload then carries showAddPayment,
                // paymentAmountMajor and message forward from the state set here.
                loadDetail(order.id)
                // Besides closing the panel, this resets the amount field to its default text.
                _detail.value = _detail.value.copy(showAddPayment = false, paymentAmountMajor = "0.00", message = "Payment recorded")
            } catch (t: Throwable) {
                // On failure, the snapshot s is written back with the error. Anything set while
                // the call ran is replaced by that older state.
                _detail.value = s.copy(error = t.message ?: "Payment failed")
            }
        }
    }

    fun updateProductionStatus(status: String) {
        val order = _detail.value.order ?: return
        viewModelScope.launch {
            try {
                orderService.updateProductionStatus(order.id, status)
                loadDetail(order.id)
                // The message names the requested status. The reload keeps it because the order id
                // is unchanged.
                _detail.value = _detail.value.copy(showUpdateStatus = false, message = "Status → $status")
            } catch (t: Throwable) {
                _detail.value = _detail.value.copy(error = t.message)
            }
        }
    }

    /**
     * The id is given directly rather than read from the state. If it differs from the order
     * currently shown, the reload drops the "Cancelled" message it carries forward.
     */
    fun cancel(id: Long) {
        viewModelScope.launch {
            try {
                orderService.updateStatus(id, OrderStatus.CANCELLED)
                loadDetail(id)
                _detail.value = _detail.value.copy(message = "Cancelled")
            } catch (t: Throwable) { _detail.value = _detail.value.copy(error = t.message) }
        }
    }

    companion object {
        fun factory(
            orderService: OrderService, deliveryService: DeliveryService,
            installationService: InstallationService, paymentService: PaymentService,
            customerRepository: CustomerRepository, quotationRepository: QuotationRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because modelClass is ignored and an OrdersViewModel is always
            // built.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = OrdersViewModel(
                orderService, deliveryService, installationService, paymentService,
                customerRepository, quotationRepository,
            ) as T
        }
    }
}
