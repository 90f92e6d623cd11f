package com.renvato.angu.domain.invoice

import com.renvato.angu.data.prefs.BusinessProfile

/**
 * A fully-formatted, ready-to-render invoice: order + items + customer + business profile,
 * plus the payment status and the list of receipts (one per recorded payment).
 *
 * All money is integer minor units.
 */
data class InvoiceDocument(
    val invoiceNumber: String,
    val orderNumber: String,
    val dateText: String,
    val currencyCode: String,
    val profile: BusinessProfile,
    val customerName: String,
    val customerPhone: String?,
    val customerAddress: String?,
    val lines: List<InvoiceLine>,
    val subtotalMinor: Long,
    val discountMinor: Long,
    val taxMinor: Long,
    val totalMinor: Long,
    val paidMinor: Long,
    val dueMinor: Long,
    val receipts: List<ReceiptLine>,
    /** Full human label, e.g. `PARTIALLY PAID`, `PAID`, `UNPAID`. */
    val paymentLabel: String,
)
