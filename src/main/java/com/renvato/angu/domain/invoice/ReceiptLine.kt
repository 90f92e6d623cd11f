package com.renvato.angu.domain.invoice

/** One recorded payment on an invoice, e.g. `RCPT-00012`. Money in minor units. */
data class ReceiptLine(
    val receiptNumber: String,
    val dateText: String,
    val method: String,
    val amountMinor: Long,
)
