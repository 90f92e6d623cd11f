package com.renvato.angu.ui.customers

import android.content.Context
import android.content.Intent
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.MoneyFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A customer's statement (orders, payments, outstanding due) as text, shared like an invoice. */
object CustomerStatement {

    suspend fun text(container: AppContainer, customerId: Long): String {
        val customer = container.customerRepository.getById(customerId) ?: error("Customer $customerId not found")
        val profile = container.businessProfileStore.load()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return buildString {
            if (profile.businessName.isNotBlank()) appendLine(profile.businessName)
            if (profile.fullPhone.isNotBlank()) appendLine(profile.fullPhone)
            appendLine("Statement for ${customer.name} · ${day.format(Date())}")
            container.orderService.forCustomer(customerId).forEach { o ->
                val cur = o.currencyCode
                appendLine()
                appendLine("${o.number} · ${day.format(Date(o.createdAtEpochMs))} · ${o.status}")
                appendLine("Total ${MoneyFormat.format(o.totalMinor, cur)} · Paid ${MoneyFormat.format(o.paidMinor, cur)} · Due ${MoneyFormat.format(o.dueMinor, cur)}")
                container.paymentService.listPayments(o.id).forEach { p ->
                    appendLine("  Payment ${day.format(Date(p.paidAtEpochMs))} · ${p.method} · ${MoneyFormat.format(p.amountMinor, cur)}")
                }
            }
            appendLine()
            append("Outstanding: ${MoneyFormat.format(container.paymentService.customerOutstandingMinor(customerId))}")
        }
    }

    fun share(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(intent, "Share statement").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
