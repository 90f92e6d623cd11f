/*
 * Three Compose screens for installation jobs read state flows from one InstallationViewModel and
 * send user actions back through its methods. The list screen shows collected installations and
 * passes a tapped job's id to onOpen. The schedule screen calls prepareSchedule for its orderId
 * and deliveryId, edits the schedule state through selectOrder, selectDelivery, onScheduleChange
 * and toggleChecklistItem, then saves with submitSchedule. The detail screen calls loadDetail for
 * its id and offers start and complete. The screens only render state and forward events, and they
 * recompose whenever the view model's flows emit.
 */
package com.renvato.angu.ui.installation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.DateTimeSideBySide
import com.renvato.angu.ui.components.PickerOption
import com.renvato.angu.ui.components.SearchFilters
import com.renvato.angu.ui.components.SearchPickerField

@Composable
fun InstallationListScreen(
    viewModel: InstallationViewModel,
    onOpen: (Long) -> Unit,
    onSchedule: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and the
    // list recomposes on each new emission.
    val installations by viewModel.installations.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Installations", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Button(onClick = onSchedule) { Text("Schedule Installation") }
        Spacer(Modifier.height(8.dp))
        // An empty list shows placeholder text instead of the LazyColumn, while the schedule
        // button stays visible either way.
        if (installations.isEmpty()) Text("No installations yet.")
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying items by id ties each card's composition to its job across reorders;
            // duplicate ids would make LazyColumn throw.
            items(installations, key = { it.id }) { job ->
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth().clickable { onOpen(job.id) },
                    colors = CardDefaults.elevatedCardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(job.number, fontWeight = FontWeight.SemiBold)
                        Text("Status: ${job.status}")
                        // A null timeWindow prints as an empty string, so the line then ends with
                        // the date followed by two spaces.
                        Text("Date: ${job.scheduledDate}  ${job.timeWindow ?: ""}")
                    }
                }
            }
        }
    }
}

@Composable
fun ScheduleInstallationScreen(
    viewModel: InstallationViewModel,
    orderId: Long? = null,
    deliveryId: Long? = null,
    onOpen: (Long) -> Unit,
    demoShowDeliveryPicker: Boolean = false,
    demoShowDatePicker: Boolean = false,
    demoShowTimePicker: Boolean = false
) {
    val uiState by viewModel.schedule.collectAsStateWithLifecycle()
    val orders by viewModel.orders.collectAsStateWithLifecycle()

    // The effect is keyed on orderId and deliveryId, so prepareSchedule runs on first composition
    // and again only when either argument changes. It does not run on the recompositions caused by
    // the user's edits.
    LaunchedEffect(orderId, deliveryId) {
        viewModel.prepareSchedule(orderId, deliveryId)
    }

    Scaffold(
        topBar = { AnguTopAppBar(title = "Schedule Installation") }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Text("Schedule Installation", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))

            // On select, the stored label is the title plus " · subtitle" when the subtitle isn't
            // blank. For example, number ORD-1, customer A and status OPEN give "ORD-1 · A ·
            // OPEN". listOfNotNull drops a null customer name or status before joining. A null
            // option passes a null id and a null label.
            SearchPickerField(
                label = "Order",
                selectedLabel = uiState.selectedOrderLabel,
                options = orders.map { order ->
                    PickerOption(order.id, order.number, listOfNotNull(viewModel.customerNameFor(order.customerId), order.status).joinToString(" · "))
                },
                onSelect = { option -> viewModel.selectOrder(option?.id, option?.let { "${it.title}${if (it.subtitle.isNotBlank()) " · ${it.subtitle}" else ""}" }) },
                searchHint = "Search ORD- or customer name",
                filter = { query, option -> SearchFilters.matchesOrder(query, option.title, option.subtitle, option.id) }
            )

            // Options come from deliveriesForOrder in the schedule state, so the list follows
            // whatever the view model loads for the chosen order. The filter sees only the title
            // and id, with a null subtitle. allowClear lets the user remove the selection, which
            // reaches selectDelivery as null.
            SearchPickerField(
                label = "Delivery (optional)",
                selectedLabel = uiState.selectedDeliveryLabel,
                options = uiState.deliveriesForOrder.map { delivery ->
                    PickerOption(delivery.id, delivery.number, "${delivery.status} · ${delivery.scheduledDate}")
                },
                onSelect = { option -> viewModel.selectDelivery(option?.id, option?.title) },
                searchHint = "Search DLV- number",
                allowClear = true,
                filter = { query, option -> SearchFilters.matchesDelivery(query, option.title, null, option.id) },
                // Demo mode opens the picker with a prefilled query
                initiallyShow = demoShowDeliveryPicker,
                initialQuery = "DLV"
            )

            Spacer(Modifier.height(8.dp))
            // Each change goes through onScheduleChange with a copy that replaces one field, so
            // the other schedule inputs are kept.
            DateTimeSideBySide(
                date = uiState.scheduledDate,
                time = uiState.timeWindowStart,
                onDateChange = { value -> viewModel.onScheduleChange { it.copy(scheduledDate = value) } },
                onTimeChange = { value -> viewModel.onScheduleChange { it.copy(timeWindowStart = value) } }
            )

            Spacer(Modifier.height(8.dp))
            Text("Checklist", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // A box is checked when its exact label is in checklistSelected, so the state must
            // store these same strings for ticks to show.
            val defaultChecklist = listOf("Unpack", "Fit", "Clean", "Test")
            defaultChecklist.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The new checked value is passed along with the label, so the view model
                    // decides whether to add the item or remove it.
                    Checkbox(
                        checked = item in uiState.checklistSelected,
                        onCheckedChange = { viewModel.toggleChecklistItem(item, it) }
                    )
                    Text(item)
                }
            }

            // Every keystroke is written back through onScheduleChange, so the field always shows
            // what the schedule state holds.
            OutlinedTextField(
                value = uiState.assignedStaff,
                onValueChange = { value -> viewModel.onScheduleChange { it.copy(assignedStaff = value) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Assigned staff (session user)") },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }
            )

            // Error and message are independent, so both lines appear if both are set.
            uiState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            uiState.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(12.dp))
            // submitSchedule takes no arguments; it reads the inputs from the schedule state collected
            // above.
            Button(onClick = viewModel::submitSchedule, modifier = Modifier.fillMaxWidth()) {
                Text("Save Installation")
            }
            // Open Installation appears only once submitSchedule has set createdId.
            uiState.createdId?.let { id ->
                OutlinedButton(onClick = { onOpen(id) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Open Installation")
                }
            }
        }
    }
}

@Composable
fun InstallationDetailScreen(
    installationId: Long,
    viewModel: InstallationViewModel,
    onOpenOrder: (Long) -> Unit,
    onOpenDelivery: (Long) -> Unit
) {
    val state by viewModel.detail.collectAsStateWithLifecycle()
    // The note lives only in this composition and is not in the view model. remember has no key,
    // so the text survives recomposition and an installationId change, but it is lost when the
    // screen leaves composition.
    var completionNote by remember { mutableStateOf("") }
    // loadDetail runs once per installationId value and again whenever the id changes.
    LaunchedEffect(installationId) { viewModel.loadDetail(installationId) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        val inst = state.installation
        // Until an installation is present, the screen shows the error if there is one, otherwise
        // "Loading…". return@Column then skips the rest of the column content.
        if (inst == null) {
            Text(state.error ?: "Loading…")
            return@Column
        }
        Text(inst.number, style = MaterialTheme.typography.titleLarge)
        Text("Status: ${inst.status}")
        Text("Date: ${inst.scheduledDate} ${inst.timeWindow ?: ""}")
        state.customerName?.let { Text("Customer: $it") }
        // The label uses state.orderNumber, but navigation uses inst.orderId, so the button
        // appears only when a number has been resolved.
        state.orderNumber?.let { o ->
            OutlinedButton(onClick = { onOpenOrder(inst.orderId) }) { Text("Order: $o") }
        }
        // A delivery is shown only when its number is known, and it is clickable only when
        // inst.deliveryId is non-null; otherwise it is plain text.
        state.deliveryNumber?.let { d ->
            inst.deliveryId?.let { did ->
                OutlinedButton(onClick = { onOpenDelivery(did) }) { Text("Delivery: $d") }
            } ?: Text("Delivery: $d")
        }
        Text("Sign-off: ${inst.customerSignOff}")
        inst.completionNote?.let { Text("Note: $it") }
        Spacer(Modifier.height(8.dp))
        Text("Checklist", style = MaterialTheme.typography.titleSmall)
        // Done items are prefixed "[x]" and open ones "[ ]", in the order of state.checklist.
        state.checklist.forEach { item ->
            Text("${if (item.isDone) "[x]" else "[ ]"} ${item.label}")
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Spacer(Modifier.height(8.dp))
        // Start is offered only for the exact status string SCHEDULED.
        if (inst.status == "SCHEDULED") {
            OutlinedButton(onClick = { viewModel.start(inst.id) }) { Text("Start") }
        }
        // The note field and Complete are hidden only for COMPLETED and CANCELLED, so every other
        // status, SCHEDULED included, can be completed directly.
        if (inst.status != "COMPLETED" && inst.status != "CANCELLED") {
            OutlinedTextField(
                value = completionNote,
                onValueChange = { completionNote = it },
                label = { Text("Completion note") },
                modifier = Modifier.fillMaxWidth()
            )
            // The typed note is sent as is, possibly empty, along with a fixed true third
            // argument.
            Button(onClick = { viewModel.complete(inst.id, completionNote, true) }) {
                Text("Complete")
            }
        }
    }
}
