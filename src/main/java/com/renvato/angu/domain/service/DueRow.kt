package com.renvato.angu.domain.service

/** One order with an outstanding amount due. */
data class DueRow(
    val orderId: Long,
    val orderNumber: String,
    val customerId: Long,
    val customerName: String,
    val dueMinor: Long,
    val currencyCode: String,
    val createdAtEpochMs: Long,
)
