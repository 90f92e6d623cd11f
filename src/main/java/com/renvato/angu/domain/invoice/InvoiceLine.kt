package com.renvato.angu.domain.invoice

/** One order line on an invoice/receipt. Money in minor units. */
data class InvoiceLine(
    val description: String,
    val quantity: String,
    val rateMinor: Long,
    val lineTotalMinor: Long,
)
