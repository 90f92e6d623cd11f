/*
 * Compose screens for managing staff, their tasks and outstanding dues. StaffScreen and
 * TasksScreen collect StaffService flows into state and keep each form field in remembered state,
 * which they pass down to the form composables as value and callback pairs. Writes run in a
 * screen-scoped coroutine, and the lists refresh only when the observed flows emit again.
 * DuesScreen loads its list once through ReminderService, then shows the header, a hint and the
 * rows depending on whether that list is null, empty or filled.
 */
package com.renvato.angu.ui.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvato.angu.data.local.entity.StaffEntity
import com.renvato.angu.data.local.entity.StaffTaskEntity
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.DueRow
import com.renvato.angu.domain.service.ReminderService
import com.renvato.angu.domain.service.StaffService
import com.renvato.angu.domain.service.TaskStatus
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.anguTopBarBlue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A light-tinted card with a bold title and a small body, shown in place of an empty list.
 */
@Composable
private fun EmptyHint(title: String, body: String) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFF2F7FF))) { Column(Modifier.padding(16.dp)) { Text(title, color = anguTopBarBlue, fontWeight = FontWeight.Bold); Text(body, style = MaterialTheme.typography.bodySmall) } }
}

@Composable
fun StaffScreen(service: StaffService, onBack: () -> Unit) {
    // Starts as an empty list until the flow first emits, so the empty hint can flash before real
    // data arrives.
    val staff by service.observeStaff().collectAsState(initial = emptyList())
    // The field state lives here, not in StaffForm, so the form only reads and reports values.
    // Because it uses remember rather than rememberSaveable, typed text is lost on a configuration
    // change. A null msg means no message line is drawn.
    val scope = rememberCoroutineScope(); var name by remember { mutableStateOf("") }; var phone by remember { mutableStateOf("") }; var role by remember { mutableStateOf("") }; var msg by remember { mutableStateOf<String?>(null) }
    Scaffold(topBar = { AnguTopAppBar(onBack = onBack, showBack = true) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { 
                StaffForm(scope, service, name, { name = it }, phone, { phone = it }, role, { role = it }, msg, { msg = it })
            }
            // The hint is drawn below the form, not instead of it.
            if (staff.isEmpty()) item { EmptyHint("Staff kosong", "Tambah staff untuk assignment task.") }
            // Keying by id keeps each row's identity when the list re-emits. LazyColumn throws if
            // two staff share an id.
            items(staff, key = { it.id }) { p -> StaffRow(p, scope, service) }
        }
    }
}

@Composable
fun TasksScreen(service: StaffService, onBack: () -> Unit) {
    val tasks by service.observeTasks().collectAsState(initial = emptyList()); val staff by service.observeStaff().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope(); var title by remember { mutableStateOf("") }; var date by remember { mutableStateOf("") }; var staffId by remember { mutableStateOf<Long?>(null) }; var showDone by remember { mutableStateOf(false) }; var msg by remember { mutableStateOf<String?>(null) }
    // Maps staff id to name for TaskRow. With duplicate ids, associate keeps the last name.
    val names = staff.associate { it.id to it.name }
    Scaffold(topBar = { AnguTopAppBar(onBack = onBack, showBack = true) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { 
                TasksForm(staff, scope, service, title, { title = it }, date, { date = it }, staffId, { staffId = it }, showDone, { showDone = it }, msg, { msg = it })
            }
            // Unless showDone is set, only OPEN and IN_PROGRESS tasks are kept. For example, tasks
            // with status OPEN, DONE and CANCELLED show just the OPEN one. With showDone set,
            // every status is shown, including CANCELLED.
            val visible = tasks.filter { showDone || it.status == "OPEN" || it.status == "IN_PROGRESS" }
            // The check uses the filtered list, so a list of only finished tasks still shows the
            // hint while showDone is off.
            if (visible.isEmpty()) item { EmptyHint("Task kosong", "Buat task, lalu ceklis Done saat selesai.") }
            // Every row writes to the same msg that the form displays, so a refused status change
            // appears at the top of the screen.
            items(visible, key = { it.id }) { t -> TaskRow(t, names, scope, service, msg, { msg = it }) }
        }
    }
}

/**
 * The list of unpaid dues, filled from
 * [ReminderService.outstandingDues] (null while loading, empty if that fails);
 * each row opens through [onOpenOrder].
 */
@Composable
fun DuesScreen(
    reminderService: ReminderService,
    onOpenOrder: (Long) -> Unit,
    onBack: () -> Unit
) {
    // With no key, produceState loads once each time the screen enters composition. A thrown error
    // becomes an empty list, so the screen shows the no-dues hint rather than staying on loading.
    val dues by produceState<List<DueRow>?>(initialValue = null) { value = runCatching { reminderService.outstandingDues() }.getOrElse { emptyList() } }
    Scaffold(topBar = { AnguTopAppBar(onBack = onBack, showBack = true) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { DuesHeader(dues) }
            // dues is a delegated property, so Kotlin cannot smart-cast it after the null check,
            // and the next branch needs !!.
            if (dues == null) item { DuesLoadingHint() }
            else if (dues!!.isEmpty()) item { DuesEmptyHint() }
            // While loading, this yields no rows. Keys must be unique orderIds, or LazyColumn
            // throws.
            items(dues ?: emptyList(), key = { it.orderId }) { due -> DueItem(due, onOpenOrder) }
        }
    }
}

@Composable
fun StaffForm(
    scope: CoroutineScope,
    service: StaffService,
    name: String,
    onName: (String) -> Unit,
    phone: String,
    onPhone: (String) -> Unit,
    role: String,
    onRole: (String) -> Unit,
    msg: String?,
    onMsg: (String?) -> Unit,
) {
    Column {
        Text("Staff", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // A controlled field: it shows the parent's value and reports each edit through onName.
        OutlinedTextField(name, onName, label = { Text("Name *") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(phone, onPhone, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(role, onRole, label = { Text("Role") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // Success and failure text share this line and the primary color.
        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // A saved member clears the form; a failure (such as a blank name) shows its message.
        Button(onClick = {
            scope.launch {
                // The lambda sends the field values from the latest recomposition, which is what
                // the user has typed.
                runCatching { service.addStaff(name, phone, role) }
                    .onSuccess { onName(""); onPhone(""); onRole(""); onMsg("Staff added") }
                    .onFailure { onMsg(it.message) }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Add staff") }
    }
}

@Composable
fun StaffRow(p: StaffEntity, scope: CoroutineScope, service: StaffService) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(p.name, fontWeight = FontWeight.Bold)
                // Null role or phone is dropped before joining. For example, role "Kasir" with no
                // phone shows just "Kasir", and with both null the line is empty.
                Text(listOfNotNull(p.role, p.phone).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            // The switch mirrors p.active, so it moves only after the write comes back through the
            // observed staff flow.
            Switch(checked = p.active, onCheckedChange = { scope.launch { service.setStaffActive(p.id, it) } })
        }
    }
}

@Composable
fun TaskRow(
    t: StaffTaskEntity,
    names: Map<Long, String>,
    scope: CoroutineScope,
    service: StaffService,
    msg: String?,
    onMsg: (String?) -> Unit,
) {
    // A refused status change shows the service's message.
    fun move(to: TaskStatus) = scope.launch { runCatching { service.updateTaskStatus(t.id, to) }.onFailure { onMsg(it.message) } }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Checking sets DONE; unchecking always sets OPEN. A task that was IN_PROGRESS before
            // DONE therefore goes back to OPEN, not IN_PROGRESS.
            Checkbox(checked = t.status == "DONE", onCheckedChange = { move(if (it) TaskStatus.DONE else TaskStatus.OPEN) })
            Column(Modifier.weight(1f)) {
                Text(t.title, fontWeight = FontWeight.Bold)
                Text(
                    listOfNotNull(t.status, t.dueDate, t.dueTime, t.staffId?.let { names[it] }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Start appears only on OPEN tasks.
            if (t.status == "OPEN") TextButton(onClick = { move(TaskStatus.IN_PROGRESS) }) { Text("Start") }
            // DONE and CANCELLED rows show no buttons and change only through the checkbox.
            if (t.status == "OPEN" || t.status == "IN_PROGRESS") TextButton(onClick = { move(TaskStatus.CANCELLED) }) { Text("Cancel") }
        }
    }
}

@Composable
fun DuesHeader(dues: List<DueRow>?) {
    Column {
        Text("Outstanding dues", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The count appears only once loading ends. It reads 0 both when nothing is owed and when
        // loading failed.
        dues?.let { Text("${it.size} orders", style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun DuesLoadingHint() { Text("Loading…") }

/**
 * Also shown when the dues call failed, because DuesScreen turns a failure into an empty list.
 */
@Composable
fun DuesEmptyHint() { EmptyHint("No dues", "Every order is paid.") }

@Composable
fun DueItem(due: DueRow, onOpenOrder: (Long) -> Unit) {
    // The whole card is the tap target and passes the row's orderId to the caller.
    Card(modifier = Modifier.fillMaxWidth().clickable { onOpenOrder(due.orderId) }) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(due.orderNumber, fontWeight = FontWeight.Bold)
                // MoneyFormat formats the due amount with the row's currency code, drawn in the
                // theme's error color.
                Text(MoneyFormat.format(due.dueMinor, due.currencyCode), color = MaterialTheme.colorScheme.error)
            }
            Text(due.customerName)
        }
    }
}
