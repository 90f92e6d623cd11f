/*
 * Drives the delivery screens: a filterable delivery list, a create form seeded from an order, and
 * a detail view with status and reschedule actions. Filter changes feed the list query, while the
 * create and detail states each live in their own MutableStateFlow that the UI reads as a
 * read-only StateFlow. prepareCreate must run before submitCreate, because submitting without an
 * orderId does nothing. After a status or reschedule call succeeds, the detail is reloaded. The
 * companion factory builds the view model from its four dependencies.
 */
package com.renvato.angu.ui.delivery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.DeliveryLineInput
import com.renvato.angu.domain.model.DeliveryStatus
import com.renvato.angu.domain.service.DeliveryService
import com.renvato.angu.domain.service.InstallationService
import com.renvato.angu.domain.service.OrderService
import com.renvato.angu.ui.components.combineTimeWindow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeliveryViewModel(
    private val deliveryService: DeliveryService,
    private val orderService: OrderService,
    private val installationService: InstallationService,
    private val customerRepository: CustomerRepository,
) : ViewModel() {

    private val filters = MutableStateFlow(DeliveryFilters())

    /**
     * flatMapLatest cancels the previous query whenever the filters change. WhileSubscribed(5000)
     * keeps the query running for 5 seconds after the last collector leaves, so a quick
     * resubscribe does not restart it.
     */
    val deliveries: StateFlow<List<DeliveryEntity>> = filters
        .flatMapLatest { f -> deliveryService.observeDeliveries(f.date, f.status) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val orders: StateFlow<List<OrderEntity>> = orderService.observeOrders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun setDateFilter(date: String?) {
        // Blank input is turned into null, so "" and "  " both clear the date filter, exactly as
        // null does.
        filters.value = filters.value.copy(date = date.takeUnless { it.isNullOrBlank() })
    }

    fun setStatusFilter(status: String?) {
        filters.value = filters.value.copy(status = status.takeUnless { it.isNullOrBlank() })
    }

    // ---- create --------------------------------------------------------------
    private val _create = MutableStateFlow(CreateDeliveryState())
    val create: StateFlow<CreateDeliveryState> = _create.asStateFlow()

    /** Loads the given order, its items and its customer so the UI can pre-fill. */
    fun prepareCreate(orderId: Long) {
        viewModelScope.launch {
            // On any failure, the whole create state is replaced by one holding only the error.
            // That drops orderId, so submitCreate returns early until prepareCreate succeeds.
            runCatching {
                val detail = orderService.getOrder(orderId) ?: error("Order not found")
                val customer = customerRepository.getById(detail.order.customerId)
                val s = _create.value
                // A fresh form is built only when the order changes or no items were loaded yet.
                // Reopening the same order with items keeps the user's quantities, date and
                // address, refreshes the order fields and clears the error.
                if (s.orderId != orderId || s.orderItems.isEmpty()) {
                    _create.value = CreateDeliveryState(
                        orderId = orderId,
                        orderNumber = detail.order.number,
                        customerName = customer?.name,
                        scheduledDate = "",
                        addressText = customer?.address ?: "",
                        orderItems = detail.items,
                        qtyByItem = detail.items.associate { it.id to it.quantity },
                    )
                } else {
                    _create.value = s.copy(
                        orderNumber = detail.order.number,
                        customerName = customer?.name,
                        orderItems = detail.items,
                        error = null,
                    )
                }
            }.onFailure { t -> _create.value = CreateDeliveryState(error = t.message) }
        }
    }

    fun onCreateChange(transform: (CreateDeliveryState) -> CreateDeliveryState) {
        // Every edit clears both error and message, so stale feedback disappears as soon as the
        // user types.
        _create.value = transform(_create.value).copy(error = null, message = null)
    }

    fun submitCreate() {
        // The state is captured before launching. Both the success and failure results are written
        // as copies of this snapshot.
        val s = _create.value
        val orderId = s.orderId ?: return
        viewModelScope.launch {
            runCatching {
                val lines = s.orderItems.mapNotNull { item ->
                    val qty = s.qtyByItem[item.id]?.trim().orEmpty()
                    // Quantities are trimmed, then empty or exactly "0" entries are skipped. For
                    // example, " 0 " is dropped, while "0.5" or "00" is sent as a line.
                    if (qty.isEmpty() || qty == "0") null else DeliveryLineInput(item.id, qty)
                }
                val window = combineTimeWindow(s.timeWindowStart, s.timeWindowEnd)
                val d = deliveryService.scheduleDelivery(
                    orderId = orderId,
                    scheduledDate = s.scheduledDate.trim(),
                    addressText = s.addressText.trim(),
                    lines = lines,
                    timeWindow = window,
                    contactNote = s.contactNote.takeIf { it.isNotBlank() },
                    assignedStaff = s.assignedStaff.takeIf { it.isNotBlank() },
                )
                // The new id is stored in createdId and the message reads "Created " followed by
                // the delivery number.
                _create.value = s.copy(error = null, createdId = d.id, message = "Created ${d.number}")
            }.onFailure { t -> _create.value = s.copy(error = t.message) }
        }
    }

    // ---- detail --------------------------------------------------------------
    private val _detail = MutableStateFlow(DeliveryDetailUi())
    val detail: StateFlow<DeliveryDetailUi> = _detail.asStateFlow()

    fun loadDetail(id: Long) {
        viewModelScope.launch {
            runCatching {
                val detail = deliveryService.getDelivery(id)
                if (detail == null) {
                    _detail.value = DeliveryDetailUi(error = "Not found")
                    // runCatching is inline, so this return leaves the whole coroutine and skips
                    // the lookups below.
                    return@launch
                }
                val order = orderService.getOrder(detail.delivery.orderId)
                // The customer is looked up only when the order exists; otherwise both names stay
                // null.
                val customer = order?.let { customerRepository.getById(it.order.customerId) }
                val installations = installationService.forDelivery(id)
                // The old message is kept only when the current detail already shows this same id,
                // so a status message survives a reload but not a switch to another delivery.
                _detail.value = DeliveryDetailUi(
                    delivery = detail.delivery,
                    items = detail.items,
                    orderNumber = order?.order?.number,
                    customerName = customer?.name,
                    installations = installations,
                    message = _detail.value.message.takeIf { _detail.value.delivery?.id == id },
                )
            }.onFailure { t -> _detail.value = DeliveryDetailUi(error = t.message) }
        }
    }

    fun setStatus(id: Long, status: DeliveryStatus) {
        viewModelScope.launch {
            runCatching { deliveryService.updateStatus(id, status) }
                .onSuccess {
                    // loadDetail only launches a new coroutine, so the message below is set on the
                    // current state first. The reload then keeps it if that state already shows
                    // this delivery.
                    loadDetail(id)
                    _detail.value = _detail.value.copy(message = "Status ${status.name}")
                }
                .onFailure { t -> _detail.value = _detail.value.copy(error = t.message) }
        }
    }

    /**
     * The window may be null and is passed to the service unchanged. The confirmation message
     * quotes the date as given.
     */
    fun reschedule(id: Long, date: String, window: String?) {
        viewModelScope.launch {
            runCatching { deliveryService.reschedule(id, date, window) }
                .onSuccess {
                    loadDetail(id)
                    _detail.value = _detail.value.copy(message = "Rescheduled to $date")
                }
                .onFailure { t -> _detail.value = _detail.value.copy(error = t.message) }
        }
    }

    companion object {
        fun factory(
            deliveryService: DeliveryService,
            orderService: OrderService,
            installationService: InstallationService,
            customerRepository: CustomerRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because this factory returns a DeliveryViewModel whatever
            // modelClass is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                DeliveryViewModel(deliveryService, orderService, installationService, customerRepository) as T
        }
    }
}
