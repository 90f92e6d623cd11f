/*
 * Turns an order's stored entities and the business profile into an InvoiceDocument, plus a short
 * share text built from that document. build copies the money totals straight from the order
 * without recomputing them. It maps each item to an InvoiceLine and each payment to a receipt
 * line, and derives a status label from the paid and due amounts. All dates are formatted in the
 * given zone. shareText reads only a finished document, so it runs after build.
 */
package com.renvato.angu.domain.invoice

import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.OrderItemEntity
import com.renvato.angu.data.local.entity.PaymentEntity
import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.domain.model.MoneyFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Builds an [InvoiceDocument] from plain entities (and the business profile). */
object InvoiceBuilder {

    /** Per-payment receipt id, e.g. `RCPT-00012`. */
    fun receiptNumberFor(paymentId: Long): String = "RCPT-" + paymentId.toString().padStart(5, '0')

    /** The invoice number for an order, e.g. `INV-00001` (derived from the order’s number). */
    fun invoiceNumberFor(orderNumber: String): String =
        "INV-" + if (orderNumber.startsWith("ORD-")) orderNumber.removePrefix("ORD-") else orderNumber

    /**
     * Date-only pattern, so the time of day is dropped from every printed date.
     */
    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    private fun formatDate(zone: ZoneId, epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(zone).format(DATE)

    fun build(
        order: OrderEntity,
        items: List<OrderItemEntity>,
        payments: List<PaymentEntity>,
        customer: CustomerEntity?,
        profile: BusinessProfile,
        nowEpochMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): InvoiceDocument {
        // The order of checks matters: a zero-total order is never PAID. Such an order becomes
        // PARTIALLY PAID if anything was paid, else UNPAID. Example: total 1000, paid 400, due 600
        // gives PARTIALLY PAID.
        val paymentLabel = when {
            order.dueMinor <= 0L && order.totalMinor > 0L -> "PAID"
            order.paidMinor > 0L -> "PARTIALLY PAID"
            else -> "UNPAID"
        }
        // dateText is the build time from nowEpochMs, not a date stored on the order. A null
        // customer gives the name "—" and a null phone and address.
        return InvoiceDocument(
            invoiceNumber = invoiceNumberFor(order.number),
            orderNumber = order.number,
            dateText = formatDate(zoneId, nowEpochMs),
            currencyCode = order.currencyCode,
            profile = profile,
            customerName = customer?.name ?: "—",
            customerPhone = customer?.phone,
            customerAddress = customer?.address,
            lines = items.map { InvoiceLine(it.description, it.quantity, it.rateMinor, it.lineTotalMinor) },
            subtotalMinor = order.subtotalMinor,
            discountMinor = order.discountMinor,
            taxMinor = order.taxMinor,
            totalMinor = order.totalMinor,
            paidMinor = order.paidMinor,
            dueMinor = order.dueMinor,
            receipts = payments.map {
                // The receipt number comes from the payment id, so id 12 gives RCPT-00012. Ids
                // longer than five digits are kept whole.
                ReceiptLine(receiptNumberFor(it.id), formatDate(zoneId, it.paidAtEpochMs), it.method, it.amountMinor)
            },
            paymentLabel = paymentLabel,
        )
    }

    /** A compact plain-text summary used as the share body. */
    fun shareText(doc: InvoiceDocument): String = buildString {
        val cur = doc.currencyCode
        // A blank business name falls back to a fixed default name.
        val shopName = doc.profile.businessName.ifBlank { "ANGU Business" }
        append("$shopName — Invoice ${doc.invoiceNumber}").append('\n')
        append("Customer: ${doc.customerName}").append('\n')
        append("Total: ${MoneyFormat.format(doc.totalMinor, cur)}").append('\n')
        append("Paid: ${MoneyFormat.format(doc.paidMinor, cur)}").append('\n')
        append("Due: ${MoneyFormat.format(doc.dueMinor, cur)}").append('\n')
        // The phone line is left out when the profile phone is blank.
        val phone = doc.profile.fullPhone.takeIf { it.isNotBlank() }
        if (phone != null) append("Phone: $phone").append('\n')
        // The closing line has no trailing newline.
        append("Thank you!")
    }
}
