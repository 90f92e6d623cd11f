/*
 * Three Compose screens for deliveries: a filtered list with a picker for creating a delivery from
 * an order, a create form, and a detail view with status actions and rescheduling. All three read
 * StateFlows from one shared DeliveryViewModel through collectAsStateWithLifecycle and render them
 * as they arrive. User input goes back to the view model as calls such as setStatusFilter,
 * onCreateChange, submitCreate, setStatus and reschedule, and moves between screens go out through
 * the callback parameters. The create and detail screens start their loading in a LaunchedEffect
 * keyed on the id they receive, so a load runs when the screen enters or the id changes, not on
 * every recomposition.
 */
package com.renvato.angu.ui.delivery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.domain.model.DeliveryStatus
import com.renvato.angu.ui.components.DatePickerField
import com.renvato.angu.ui.components.DateTimeSideBySide
import com.renvato.angu.ui.components.PickerOption
import com.renvato.angu.ui.components.SearchFilters
import com.renvato.angu.ui.components.SearchPickerField
import com.renvato.angu.ui.components.TimeRangeFields
import com.renvato.angu.ui.components.combineTimeWindow

/**
 * Lists deliveries and routes choices outward: a tapped delivery goes to onOpen, a picked order
 * goes to onCreateFromOrder, and both installation entry points call onOpenInstallations, which
 * defaults to a no-op.
 */
@Composable
fun DeliveryListScreen(
    viewModel: DeliveryViewModel,
    onOpen: (Long) -> Unit,
    onCreateFromOrder: (Long) -> Unit,
    onOpenInstallations: () -> Unit = {},
    demoShowOrderPicker: Boolean = false
) {
    // The list arrives already filtered by the view model, so this screen does no filtering of its
    // own and only renders what the flow holds.
    val deliveries by viewModel.deliveries.collectAsStateWithLifecycle()
    val orders by viewModel.orders.collectAsStateWithLifecycle()
    // The filter texts are held in saved state, so they outlive a configuration change or a
    // visit to another screen, as the view model's filters do; the order label is held in
    // remember. Each filter edit is also pushed to the view model, which does the actual
    // filtering of deliveries.
    var statusFilter by rememberSaveable { mutableStateOf("") }
    var dateFilter by rememberSaveable { mutableStateOf("") }
    var selectedOrderLabel by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Fulfillment", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        // The card and the button in the row below call the same onOpenInstallations callback, so
        // there are two ways to reach one destination.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onOpenInstallations() }
        ) {
            Column(Modifier.padding(12.dp)) {
                Text("Installations", style = MaterialTheme.typography.titleMedium)
                Text("Tap to open installation jobs / queue", style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Deliveries", style = MaterialTheme.typography.titleMedium)
            Button(onClick = onOpenInstallations) { Text("Open installation jobs") }
        }
        Spacer(Modifier.height(8.dp))
        // Each order option carries the order id as its key and shows both the order status and
        // the fulfilment status as its subtitle.
        val orderOptions = orders.map { PickerOption(it.id, it.number, "status ${it.status} · fulfilment ${it.fulfilmentStatus}") }
        // A non-null pick stores its title as the shown label and navigates at once with the order
        // id. Clearing the picker (null) only clears the label and does not navigate. The search
        // passes null as the third matchesOrder argument.
        SearchPickerField(
            label = "Create from order",
            selectedLabel = selectedOrderLabel,
            options = orderOptions,
            onSelect = {
                selectedOrderLabel = it?.title
                it?.let { o -> onCreateFromOrder(o.id) }
            },
            searchHint = "Search ORD- number",
            filter = { q, o -> SearchFilters.matchesOrder(q, o.title, null, o.id) },
            initiallyShow = demoShowOrderPicker,
            initialQuery = "ORD"
        )
        // The local text is updated first so the field shows the new date, and then the same value
        // is sent to the view model, which refilters the list.
        DatePickerField("Filter date", dateFilter, {
            dateFilter = it
            viewModel.setDateFilter(it)
        })
        OutlinedTextField(
            statusFilter,
            {
                statusFilter = it
                viewModel.setStatusFilter(it)
            },
            label = { Text("Filter status") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        // This message covers both an empty data set and filters that exclude every delivery.
        if (deliveries.isEmpty()) {
            Text("No deliveries match filters.")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying items by delivery id keeps each card's identity stable when a filter
                // change adds or removes rows.
                items(deliveries, key = { it.id }) { d ->
                    Card(Modifier.fillMaxWidth().clickable { onOpen(d.id) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(d.number, style = MaterialTheme.typography.titleMedium)
                            // A null time window prints as an empty string, leaving only the date
                            // followed by a space.
                            Text("${d.scheduledDate} ${d.timeWindow ?: ""}")
                            Text("Status: ${d.status}")
                            Text("Address: ${d.addressText}", maxLines = 2)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The opt-in is required because TopAppBar is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateDeliveryScreen(
    orderId: Long,
    viewModel: DeliveryViewModel,
    onOpenDelivery: (Long) -> Unit,
    demoShowDatePicker: Boolean = false,
    demoShowOrderPicker: Boolean = false
) {
    val state by viewModel.create.collectAsStateWithLifecycle()
    val orders by viewModel.orders.collectAsStateWithLifecycle()
    // prepareCreate runs for the navigation argument on entry. Picking another order in the picker
    // below calls prepareCreate again with that id without changing this key, so the form follows
    // the latest pick until orderId itself changes.
    LaunchedEffect(orderId) { viewModel.prepareCreate(orderId) }

    Scaffold(topBar = { TopAppBar(title = { Text("Create delivery") }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("New Delivery", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // The shown label comes from state.orderNumber, not from local state. A null selection
            // is ignored, so the order cannot be cleared from here.
            SearchPickerField(
                label = "Order",
                selectedLabel = state.orderNumber,
                options = orders.map { PickerOption(it.id, it.number, "status ${it.status}") },
                onSelect = { opt -> if (opt != null) viewModel.prepareCreate(opt.id) },
                searchHint = "Search ORD- number",
                filter = { q, o -> SearchFilters.matchesOrder(q, o.title, null, o.id) },
                initiallyShow = demoShowOrderPicker,
                initialQuery = "ORD"
            )
            Spacer(Modifier.height(8.dp))
            // Only a start time is edited on this form and stored as timeWindowStart. No end time
            // is collected here.
            DateTimeSideBySide(
                date = state.scheduledDate,
                time = state.timeWindowStart,
                onDateChange = { v -> viewModel.onCreateChange { it.copy(scheduledDate = v) } },
                onTimeChange = { v -> viewModel.onCreateChange { it.copy(timeWindowStart = v) } },
            )
            Spacer(Modifier.height(8.dp))
            // Each field edit passes a copy transform to onCreateChange, so only the one field
            // changes and every other field of the create state keeps its value.
            OutlinedTextField(state.assignedStaff, { viewModel.onCreateChange { c -> c.copy(assignedStaff = it) } }, label = { Text("Assigned staff") }, leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(state.addressText, { viewModel.onCreateChange { c -> c.copy(addressText = it) } }, label = { Text("Delivery address *") }, leadingIcon = { Icon(Icons.Default.Place, contentDescription = null) }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(state.contactNote, { viewModel.onCreateChange { c -> c.copy(contactNote = it) } }, label = { Text("Contact / delivery notes") }, leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            Text("Quantities (blank/0 = skip line)", style = MaterialTheme.typography.titleSmall)
            // One quantity field is drawn per order item. The raw text is stored under the item
            // id, and adding the pair to the map replaces any earlier entry for that id. For
            // example, typing 3 into item 7's field leaves {7="3"} in the map. How blank or 0 is
            // treated is left to submitCreate.
            state.orderItems.forEach { item ->
                OutlinedTextField(
                    value = state.qtyByItem[item.id] ?: "",
                    onValueChange = { v -> viewModel.onCreateChange { c -> c.copy(qtyByItem = c.qtyByItem + (item.id to v)) } },
                    label = { Text("Qty for item ${item.id}") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Error and message are separate fields, so both can appear at once if both are set.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(12.dp))
            // The button has no enabled condition, so it can be pressed again while an earlier
            // result is still shown.
            Button(onClick = { viewModel.submitCreate() }, modifier = Modifier.fillMaxWidth()) { Text("Create delivery (SCHEDULED)") }
            // The open button appears only after submitCreate has set createdId. Until then the
            // user stays on this form.
            state.createdId?.let { id ->
                OutlinedButton(onClick = { onOpenDelivery(id) }, modifier = Modifier.fillMaxWidth()) { Text("Open delivery") }
            }
        }
    }
}

/**
 * Shows one delivery with its lines and installations, status buttons chosen from its current
 * status, a reschedule form, and an entry point for scheduling an installation.
 */
@Composable
fun DeliveryDetailScreen(
    deliveryId: Long,
    viewModel: DeliveryViewModel,
    onOpenOrder: (Long) -> Unit,
    onScheduleInstallation: (deliveryId: Long, orderId: Long) -> Unit,
    onOpenInstallation: (Long) -> Unit
) {
    val detail by viewModel.detail.collectAsStateWithLifecycle()
    // The reschedule inputs are held in plain remember, so they reset on a configuration change.
    // They are not cleared after Reschedule is pressed.
    var rescheduleDate by remember { mutableStateOf("") }
    var rescheduleStart by remember { mutableStateOf("") }
    var rescheduleEnd by remember { mutableStateOf("") }
    // The detail flow is loaded for the given id when the screen enters and again only if
    // deliveryId changes.
    LaunchedEffect(deliveryId) { viewModel.loadDetail(deliveryId) }

    val d = detail.delivery
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Column's content lambda is inline, so this return leaves DeliveryDetailScreen and skips
        // everything below until a delivery is present. Until then, an error or the loading text
        // is shown.
        if (d == null) {
            Text(detail.error ?: "Loading…")
            return
        }
        Text(d.number, style = MaterialTheme.typography.titleLarge)
        Text("Status: ${d.status}")
        Text("Date: ${d.scheduledDate} ${d.timeWindow ?: ""}")
        Text("Address: ${d.addressText}")
        // The order button appears only once an order number is known, and it navigates with the
        // delivery's own orderId.
        detail.orderNumber?.let {
            OutlinedButton(onClick = { onOpenOrder(d.orderId) }) { Text("Order: $it") }
        }
        detail.customerName?.let { Text("Customer: $it") }
        d.assignedStaff?.let { Text("Staff: $it") }
        Spacer(Modifier.height(8.dp))
        // Each line shows the order item it draws from and the quantity delivered for it.
        detail.items.forEach { line ->
            Text("Line orderItem ${line.orderItemId}: qty ${line.quantityDelivered}")
        }
        Spacer(Modifier.height(8.dp))
        Text("Installations", style = MaterialTheme.typography.titleSmall)
        if (detail.installations.isEmpty()) {
            Text("None yet.", style = MaterialTheme.typography.bodySmall)
        } else {
            detail.installations.forEach { job ->
                Card(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clickable { onOpenInstallation(job.id) }
                ) {
                    Column(Modifier.padding(8.dp)) {
                        Text(job.number)
                        Text("${job.status} · ${job.scheduledDate}")
                    }
                }
            }
        }
        // The error and message shown here come after the installations, so a status or reschedule
        // result is shown above the action buttons.
        detail.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        detail.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Status is compared as a raw string against the DeliveryStatus names. SCHEDULED shows
            // all three actions, RESCHEDULED shows out for delivery and cancel, OUT_FOR_DELIVERY
            // shows deliver and cancel, and DELIVERED or CANCELLED show none. Any other status
            // string shows only cancel.
            if (d.status == "SCHEDULED" || d.status == "RESCHEDULED") {
                OutlinedButton(
                    onClick = { viewModel.setStatus(d.id, DeliveryStatus.OUT_FOR_DELIVERY) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Mark out for delivery") }
            }
            if (d.status == "OUT_FOR_DELIVERY" || d.status == "SCHEDULED") {
                Button(
                    onClick = { viewModel.setStatus(d.id, DeliveryStatus.DELIVERED) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Mark delivered") }
            }
            if (d.status != "CANCELLED" && d.status != "DELIVERED") {
                OutlinedButton(
                    onClick = { viewModel.setStatus(d.id, DeliveryStatus.CANCELLED) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Cancel delivery") }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Picking a date only updates local state. Nothing is sent until Reschedule is pressed.
        DatePickerField("Reschedule date", rescheduleDate, { rescheduleDate = it })
        TimeRangeFields(
            start = rescheduleStart,
            end = rescheduleEnd,
            onStartChange = { rescheduleStart = it },
            onEndChange = { rescheduleEnd = it },
            startLabel = "Reschedule start",
            endLabel = "Reschedule end",
        )
        // The date and the combined start and end are sent as they stand, and this button is shown
        // for every status. How an empty date or time is handled depends on combineTimeWindow and
        // reschedule.
        OutlinedButton(
            onClick = {
                viewModel.reschedule(d.id, rescheduleDate, combineTimeWindow(rescheduleStart, rescheduleEnd))
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Reschedule") }

        // The installation entry is hidden only for CANCELLED, so it still shows for every other
        // status, DELIVERED included. Both the delivery id and the order id are passed so the next
        // screen can link the job to both.
        if (d.status != "CANCELLED") {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { onScheduleInstallation(d.id, d.orderId) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Schedule installation") }
        }
    }
}
