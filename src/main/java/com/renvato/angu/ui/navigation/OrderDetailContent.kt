/*
 * Renders the order detail screen for the id in the back stack entry. Each of the screen's actions
 * becomes a route to navigate to, except the invoice action. That action builds a PDF inside the
 * given coroutine scope, shares it, and uploads it to cloud storage when a sync session exists.
 * The Context and AppContainer are held only for this invoice work.
 */
package com.renvato.angu.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.orders.InvoiceShare
import com.renvato.angu.ui.orders.OrderDetailScreen
import com.renvato.angu.ui.orders.OrdersViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OrderDetailContent(
    private val ordersVm: OrdersViewModel,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val context: Context,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") anim: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The route argument here is named id, not orderId as on the create-delivery route;
        // getLong returns 0 if it is absent.
        val orderId = entry.arguments!!.getLong("id")
        OrderDetailScreen(
            orderId = orderId,
            viewModel = ordersVm,
            onCreateDelivery = { id -> nav.navigate("orders/$id/create-delivery") },
            onOpenDelivery = { deliveryId -> nav.navigate("deliveries/$deliveryId") },
            // The direct installation flow: no delivery is linked (deliveryId=-1).
            onScheduleInstallation = { oid ->
                nav.navigate("installations/schedule?orderId=$oid&deliveryId=-1")
            },
            onOpenInstallation = { installId -> nav.navigate("installations/$installId") },
            onInvoice = { detail ->
                scope.launch {
                    // runCatching turns any exception thrown while building the PDF into the
                    // onFailure branch, so a failed invoice shows a toast instead of crashing the
                    // coroutine. On success, the result is split into the file and the text handed
                    // to the share call.
                    runCatching { InvoiceShare.createPdf(context, container, detail) }
                        .onSuccess { (file, text) ->
                            InvoiceShare.share(context, file, text)
                            // When signed in, the PDF is also uploaded quietly to the cloud documents.
                            if (container.cloudSync.session() != null) {
                                // Started as a child coroutine after the share call, so the upload
                                // does not hold up sharing. Its own runCatching swallows upload
                                // errors, so a failed upload stays silent and does not reach the
                                // outer coroutine.
                                launch { runCatching { container.cloudSync.uploadDocument(file) } }
                            }
                        }
                        .onFailure { e ->
                            // The PDF could not be made
                            Toast.makeText(context, e.message ?: "PDF error", Toast.LENGTH_LONG).show()
                        }
                }
            },
        )
    }
}
