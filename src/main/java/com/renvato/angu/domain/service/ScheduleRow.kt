package com.renvato.angu.domain.service

/** Read-side row for a schedule entry. */
data class ScheduleRow(
    val id: Long,
    val number: String,
    val orderId: Long,
    val date: String,
    val time: String?,
    val status: String,
    val customerName: String,
)
