/*
 * Renders a form for adding a staff task, where the caller owns every value and each edit comes
 * back through a callback. The title field, due date, staff chips and show-done switch each pass
 * their current value in and report changes through the matching on* lambda. Pressing the button
 * launches saveTask in the caller's scope, which asks the service to create the task. The result
 * reaches the form only through onTitle and onMsg.
 */
package com.renvato.angu.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvato.angu.data.local.entity.StaffEntity
import com.renvato.angu.domain.service.StaffService
import com.renvato.angu.ui.components.DatePickerField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Form values live in the caller's state, and every edit goes back through the on* callbacks.
 */
@Composable
fun TasksForm(
    staff: List<StaffEntity>,
    scope: CoroutineScope,
    service: StaffService,
    title: String,
    onTitle: (String) -> Unit,
    date: String,
    onDate: (String) -> Unit,
    staffId: Long?,
    onStaffId: (Long?) -> Unit,
    showDone: Boolean,
    onShowDone: (Boolean) -> Unit,
    msg: String?,
    onMsg: (String?) -> Unit,
) {
    Column {
        Text("কাজ ও রিমাইন্ডার / Tasks & reminders",
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = title, onValueChange = onTitle,
            modifier = Modifier.fillMaxWidth(), label = { TitleLabel() })
        DatePickerField("Due date (optional)", date, onDate)
        // With an empty staff list the whole chip row, including Anyone, is hidden, so staffId
        // cannot be changed from this form.
        if (staff.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { TaskStaffChip(staffId, onStaffId) }
                // Only active members get chips, so a staffId that points to an inactive member
                // leaves every chip unselected.
                items(staff.filter { it.active }) { TaskStaffItem(it, staffId, onStaffId) }
            }
        }
        msg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // A blank title disables the button, and a title of only spaces counts as blank.
        val enabled = title.isNotBlank()
        // The coroutine captures title, staffId and date as they are at the moment of the click,
        // so later edits do not change the request already sent.
        Button(
            onClick = { scope.launch { saveTask(service, title, staffId, date, onTitle, onMsg) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { ButtonLabel() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show done/cancelled", modifier = Modifier.weight(1f))
            Switch(checked = showDone, onCheckedChange = onShowDone)
        }
    }
}

@Composable
private fun TitleLabel() { Text("Task title *") }

@Composable
private fun ButtonLabel() { Text("Add task") }

// The leading chip picks no staff member.
@Composable
private fun TaskStaffChip(staffId: Long?, onStaffId: (Long?) -> Unit) {
    // This chip is selected exactly when staffId is null.
    FilterChip(selected = staffId == null, onClick = { onStaffId(null) }, label = { Text("Anyone") })
}

@Composable
private fun TaskStaffItem(s: StaffEntity, staffId: Long?, onStaffId: (Long?) -> Unit) {
    // A chip is selected only when staffId equals that member's id.
    FilterChip(selected = staffId == s.id, onClick = { onStaffId(s.id) }, label = { Text(s.name) })
}

// Creates the task; a saved task clears the title, a failure shows its message.
private suspend fun saveTask(
    service: StaffService,
    title: String,
    staffId: Long?,
    date: String,
    onTitle: (String) -> Unit,
    onMsg: (String?) -> Unit,
) {
    // After a save only the title is cleared, so the date and staff choice carry over to the next
    // task. On failure the exception's message, which may be null, replaces the status text.
    runCatching { service.createTask(title, staffId, dueDate = date) }
        .onSuccess { onTitle(""); onMsg("Task saved: ${it.title}") }
        .onFailure { onMsg(it.message) }
}
