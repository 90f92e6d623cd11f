/*
 * Backs the installation screens: installation and order lists, customer names, a scheduling form
 * and a detail view. The list flows share their upstream only while collected, and an init
 * collector keeps a customer id to name map current. The schedule form is seeded by
 * prepareSchedule, edited through the selection and change methods, and sent by submitSchedule,
 * which records either the created job or an error. loadDetail builds the detail state from the
 * installation, its order, customer and delivery, and start and complete change status and then
 * reload it. Nearly all work runs in viewModelScope coroutines, so results arrive in the state
 * flows later, not as return values.
 */
package com.renvato.angu.ui.installation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.domain.model.InstallationStatus
import com.renvato.angu.domain.service.DeliveryService
import com.renvato.angu.domain.service.InstallationService
import com.renvato.angu.domain.service.OrderService
import com.renvato.angu.ui.components.combineTimeWindow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class InstallationViewModel(
    private val installationService: InstallationService,
    private val orderService: OrderService,
    private val deliveryService: DeliveryService,
    private val customerRepository: CustomerRepository,
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps collecting for five seconds after the last subscriber leaves, so
     * a short unsubscribe-resubscribe does not restart the upstream; until the first emission the
     * value is an empty list.
     */
    val installations =
        installationService.observeInstallations().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList(),
        )

    val orders =
        orderService.observeOrders().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList(),
        )

    /**
     * Filled only by the init collector; customerNameFor returns null before the first emission or
     * for an id not in the list.
     */
    private val customerNames = MutableStateFlow<Map<Long, String>>(emptyMap())

    fun customerNameFor(customerId: Long): String? = customerNames.value[customerId]

    private val _detail = MutableStateFlow(InstallationDetailUi())
    val detail: StateFlow<InstallationDetailUi> = _detail.asStateFlow()

    private val _schedule = MutableStateFlow(ScheduleInstallState())
    val schedule: StateFlow<ScheduleInstallState> = _schedule.asStateFlow()

    init {
        viewModelScope.launch {
            // associate keeps the last entry when two customers share an id.
            customerRepository.observeAll().collect { list ->
                customerNames.value = list.associate { it.id to it.name }
            }
        }
    }

    fun onScheduleChange(transform: (ScheduleInstallState) -> ScheduleInstallState) {
        // The transform gets the current state, and error and message are cleared after every edit
        // so old feedback does not outlive a change.
        _schedule.value = transform(_schedule.value).copy(error = null, message = null)
    }

    fun toggleChecklistItem(label: String, selected: Boolean) {
        val cur = _schedule.value.checklistSelected.toMutableSet()
        if (selected) cur.add(label) else cur.remove(label)
        // The CSV is rebuilt in the fixed order Unpack, Fit, Clean, Test and holds only those
        // labels, so selecting Test then Unpack gives "Unpack,Test"; any other label stays in
        // checklistSelected but not in the CSV.
        val csv = listOf("Unpack", "Fit", "Clean", "Test").filter { cur.contains(it) }.joinToString(",")
        _schedule.value = _schedule.value.copy(checklistCsv = csv, checklistSelected = cur)
    }

    fun prepareSchedule(orderId: Long?, deliveryId: Long?) {
        viewModelScope.launch {
            var s = _schedule.value
            // The form is kept only when both ids match and a date or start time has been entered;
            // null equals null here, so calling with two nulls after typing a date keeps the form.
            val keepForm =
                s.selectedOrderId == orderId &&
                    s.selectedDeliveryId == deliveryId &&
                    (s.timeWindowStart.isNotBlank() || s.scheduledDate.isNotBlank())
            s = if (keepForm) {
                // createdId is cleared so a kept form does not still point at the previously created
                // job.
                s.copy(error = null, message = null, createdId = null)
            } else {
                ScheduleInstallState()
            }
            // When the order lookup returns null, the order fields stay as they were in s.
            if (orderId != null) {
                val order = orderService.getOrder(orderId)?.order
                if (order != null) {
                    val customer = customerRepository.getById(order.customerId)
                    val deliveries = deliveryService.forOrder(orderId)
                    s = s.copy(
                        selectedOrderId = order.id,
                        selectedOrderLabel = "${order.number} · ${customer?.name ?: "customer"}",
                        deliveriesForOrder = deliveries,
                    )
                }
            }
            if (deliveryId != null) {
                val delivery = deliveryService.getDelivery(deliveryId)?.delivery
                if (delivery != null) {
                    // Order fields come from the delivery's own order only when no order was
                    // chosen; when orderId was also given, that order's label and deliveries are
                    // kept.
                    if (s.selectedOrderId == null) {
                        val order = orderService.getOrder(delivery.orderId)?.order
                        val customer = order?.let { customerRepository.getById(it.customerId) }
                        val deliveries = deliveryService.forOrder(delivery.orderId)
                        s = s.copy(
                            selectedOrderId = delivery.orderId,
                            selectedOrderLabel = "${order?.number ?: "ORD?"} · ${customer?.name ?: ""}",
                            deliveriesForOrder = deliveries,
                        )
                    }
                    s = s.copy(
                        selectedDeliveryId = delivery.id,
                        selectedDeliveryLabel = delivery.number,
                    )
                }
            }
            // The state is written once, built from the value read at the start, so collectors see
            // a single combined change.
            _schedule.value = s
        }
    }

    /** Explicit order selection; clears any chosen delivery. */
    fun selectOrder(orderId: Long?, label: String?) {
        // The delivery list is fetched before the state is written, so the selection and its
        // delivery list change together.
        viewModelScope.launch {
            if (orderId == null) {
                _schedule.value = _schedule.value.copy(
                    selectedOrderId = null,
                    selectedOrderLabel = null,
                    selectedDeliveryId = null,
                    selectedDeliveryLabel = null,
                    deliveriesForOrder = emptyList(),
                    error = null,
                    message = null,
                )
                return@launch
            }
            val deliveries = deliveryService.forOrder(orderId)
            _schedule.value = _schedule.value.copy(
                selectedOrderId = orderId,
                selectedOrderLabel = label,
                selectedDeliveryId = null,
                selectedDeliveryLabel = null,
                deliveriesForOrder = deliveries,
                error = null,
                message = null,
            )
        }
    }

    /**
     * Updates synchronously and leaves the order selection and deliveriesForOrder as they are.
     */
    fun selectDelivery(deliveryId: Long?, label: String?) {
        _schedule.value = _schedule.value.copy(
            selectedDeliveryId = deliveryId,
            selectedDeliveryLabel = label,
            error = null,
            message = null,
        )
    }

    fun submitSchedule() {
        // The snapshot is taken before launching; both the success and failure writes copy from
        // it, so edits made while the request runs are replaced.
        val s = _schedule.value
        viewModelScope.launch {
            try {
                // error() throws IllegalStateException, which the catch below turns into
                // error.
                val orderId = s.selectedOrderId ?: error("Select an order")
                // Ticked items win; the CSV is parsed only when none are ticked, e.g. " Fit,
                // ,Test" gives [Fit, Test].
                val checklist =
                    if (s.checklistSelected.isNotEmpty()) {
                        listOf("Unpack", "Fit", "Clean", "Test").filter { s.checklistSelected.contains(it) }
                    } else {
                        s.checklistCsv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    }
                val job =
                    installationService.scheduleInstallation(
                        orderId = orderId,
                        scheduledDate = s.scheduledDate.trim(),
                        checklistLabels = checklist,
                        deliveryId = s.selectedDeliveryId,
                        timeWindow = combineTimeWindow(s.timeWindowStart, s.timeWindowEnd),
                        assignedStaff = s.assignedStaff.takeIf { it.isNotBlank() },
                    )
                // createdId is set alongside the message so the screen can react to the new job.
                _schedule.value = s.copy(message = "Created ${job.number}", createdId = job.id)
            } catch (t: Throwable) {
                // error stays null when the throwable carries no message.
                _schedule.value = s.copy(error = t.message)
            }
        }
    }

    fun loadDetail(id: Long) {
        viewModelScope.launch {
            try {
                // A missing installation leaves a detail holding only the "Not found" error.
                val d = installationService.getInstallation(id) ?: run {
                    _detail.value = InstallationDetailUi(error = "Not found")
                    return@launch
                }
                val order = orderService.getOrder(d.installation.orderId)
                val customer = order?.order?.let { customerRepository.getById(it.customerId) }
                val deliveryNo =
                    d.installation.deliveryId?.let { deliveryService.getDelivery(it)?.delivery?.number }
                _detail.value =
                    InstallationDetailUi(
                        installation = d.installation,
                        checklist = d.checklist,
                        orderNumber = order?.order?.number,
                        deliveryNumber = deliveryNo,
                        customerName = customer?.name,
                        message = _detail.value.message.takeIf { _detail.value.installation?.id == id },
                    )
            } catch (t: Throwable) {
                // On failure the whole detail is replaced, so the installation shown before is
                // cleared.
                _detail.value = InstallationDetailUi(error = t.message)
            }
        }
    }

    /**
     * Runs in its own coroutine through setStatus; the result shows up in detail, not as a return
     * value.
     */
    fun start(id: Long) = setStatus(id, InstallationStatus.IN_PROGRESS)

    fun complete(id: Long, note: String, signOff: Boolean) {
        viewModelScope.launch {
            try {
                val detail = installationService.getInstallation(id) ?: error("Not found")
                // Status is compared as the string "SCHEDULED"; such a job is moved to IN_PROGRESS
                // before completion, and every checklist item id is passed as done.
                if (detail.installation.status == "SCHEDULED") {
                    installationService.updateStatus(id, InstallationStatus.IN_PROGRESS)
                }
                installationService.completeInstallation(
                    installationId = id,
                    completionNote = note,
                    customerSignOff = signOff,
                    checklistDoneIds = detail.checklist.map { it.id }.toSet(),
                )
                // loadDetail launches its own coroutine and returns without waiting, so the
                // message is set on the current detail and kept by the reload because the id
                // matches.
                loadDetail(id)
                _detail.value = _detail.value.copy(message = "Completed")
            } catch (t: Throwable) {
                // Unlike loadDetail, a failure here keeps the shown installation and only adds the
                // error.
                _detail.value = _detail.value.copy(error = t.message)
            }
        }
    }

    private fun setStatus(id: Long, status: InstallationStatus) {
        viewModelScope.launch {
            try {
                installationService.updateStatus(id, status)
                // Reloads so the detail shows the new status.
                loadDetail(id)
            } catch (t: Throwable) {
                _detail.value = _detail.value.copy(error = t.message)
            }
        }
    }

    companion object {
        /**
         * create ignores modelClass and always builds an InstallationViewModel, hence the
         * unchecked cast.
         */
        fun factory(
            installationService: InstallationService,
            orderService: OrderService,
            deliveryService: DeliveryService,
            customerRepository: CustomerRepository,
        ) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return InstallationViewModel(installationService, orderService, deliveryService, customerRepository) as T
            }
        }
    }
}
