package com.renvato.angu.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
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
 * Form values live in caller-owned state holders, and every edit writes straight into them.
 */
private class TasksScreenItem(
    private val staff: State<List<StaffEntity>>,
    private val scope: CoroutineScope,
    private val service: StaffService,
    private val title: MutableState<String>,
    private val date: MutableState<String>,
    private val staffId: MutableState<Long?>,
    private val msg: MutableState<String?>,
    private val showDone: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text("কাজ ও রিমাইন্ডার / Tasks & reminders",
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = title.value, onValueChange = { title.value = it },
            modifier = Modifier.fillMaxWidth(), label = { TitleLabel() })
        DatePickerField("Due date (optional)", date.value, { date.value = it })
        // This checks the unfiltered list, so if every member is inactive the row still appears
        // with only the leading chip.
        if (staff.value.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { TaskStaffChip(staffId) }
                // Only active staff can be picked.
                items(staff.value.filter { it.active }) { TaskStaffItem(it, staffId) }
            }
        }
        // The message is shown only while msg is non-null.
        msg.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Title is the only required field; a whitespace-only title counts as blank and keeps
        // saving disabled.
        val enabled = title.value.isNotBlank()
        // Saving runs in a coroutine on scope, so the click handler returns at once.
        Button(
            onClick = { scope.launch { saveTask(service, title, staffId, date, msg) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { ButtonLabel() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Show done/cancelled", modifier = Modifier.weight(1f))
            Switch(checked = showDone.value, onCheckedChange = { showDone.value = it })
        }
    }
}
