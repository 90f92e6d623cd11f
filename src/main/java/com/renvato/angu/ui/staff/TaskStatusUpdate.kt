package com.renvato.angu.ui.staff

import androidx.compose.runtime.MutableState

import com.renvato.angu.data.local.entity.StaffTaskEntity
import com.renvato.angu.domain.service.StaffService
import com.renvato.angu.domain.service.TaskStatus

// Updates the task's status; on failure the error message is shown through msg.
suspend fun updateTaskStatusAndReport(
    service: StaffService,
    task: StaffTaskEntity,
    status: TaskStatus,
    msg: MutableState<String?>,
) {
    // Failures are caught here, not rethrown; an exception with a null message sets msg to null.
    runCatching { service.updateTaskStatus(task.id, status) }.onFailure { msg.value = it.message }
}
