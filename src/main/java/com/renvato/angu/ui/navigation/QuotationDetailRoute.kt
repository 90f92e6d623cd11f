/*
 * Shows a quotation's detail screen for the id in the back-stack entry and wires each action to a
 * route: the linked order, the PDF view or the convert screen. Quick conversion instead runs on
 * the given coroutine scope, calling the container's document service and then either opening the
 * returned order or showing a long toast.
 */
package com.renvato.angu.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.quotations.QuotationDetailScreen
import com.renvato.angu.ui.quotations.QuotationsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class QuotationDetailRoute(
    private val quotationsVm: QuotationsViewModel,
    private val nav: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Fails with an exception when the entry has no arguments.
        val identifier = entry.arguments!!.getLong("id")
        QuotationDetailScreen(
            identifier = identifier,
            vm = quotationsVm,
            onOpenOrder = { id -> nav.navigate("orders/$id") },
            onOpenPdf = { quotationId -> nav.navigate("quotations/$quotationId/pdf") },
            onConvertToOrder = { quotationId -> nav.navigate("quotations/$quotationId/convert") },
            onConvertQuickToOrder = { quotationId ->
                // Convert the quote right away, then open the new order or show the error
                coroutineScope.launch {
                    // runCatching turns any throw from the conversion into a failure, so the
                    // launched coroutine does not crash; a throwable without a message shows the
                    // text Error.
                    runCatching {
                        container.quickDocumentService.convertQuote(quotationId)
                    }.onSuccess { order ->
                        nav.navigate("orders/${order.id}")
                    }.onFailure { throwable ->
                        Toast.makeText(
                            context,
                            throwable.message ?: "Error",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        )
    }
}
