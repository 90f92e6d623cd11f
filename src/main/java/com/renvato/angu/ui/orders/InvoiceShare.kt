/*
 * Builds an invoice PDF for a loaded order and hands it to the share sheet. createPdf works on the
 * IO dispatcher, combining order state, customer and stored business profile into a document,
 * writes it under the cache folder and returns the file with share text for share.
 */
package com.renvato.angu.ui.orders

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.invoice.InvoiceBuilder
import com.renvato.angu.domain.pdf.InvoicePdfGenerator

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object InvoiceShare {

    suspend fun createPdf(
        context: Context,
        container: AppContainer,
        state: OrderDetailState,
    ): Pair<File, String> = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when no order is loaded yet.
        val order = state.order ?: error("Order not loaded")
        val customer = container.customerRepository.getById(order.customerId)
        val doc = InvoiceBuilder.build(
            order,
            state.items,
            state.payments,
            customer,
            container.businessProfileStore.load(),
        )
        val dir = File(context.cacheDir, "invoices").apply { mkdirs() }
        val file = InvoicePdfGenerator.generate(doc, File(dir, "${doc.invoiceNumber}.pdf"))
        file to InvoiceBuilder.shareText(doc)
    }

    fun share(context: Context, file: File, text: String) {
        // The authority must match a FileProvider registered under the package name plus
        // .fileprovider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK allows starting from a context that is not an activity.
        context.startActivity(
            Intent.createChooser(intent, "Share invoice").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
