/*
 * Shows the delivery detail screen for the delivery id carried by the back stack entry, and turns
 * each of the screen's callbacks into a navigate call on the shared controller. The delivery's
 * order, a new installation for it, and an existing installation each open their own route. The
 * animation scope is not used.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.delivery.DeliveryDetailScreen
import com.renvato.angu.ui.delivery.DeliveryViewModel

internal class DeliveryDetailDestination(
    private val deliveryVm: DeliveryViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The `!!` throws if the entry has no arguments bundle, and `getLong` returns 0 when the
        // "id" key is missing.
        val id = entry.arguments!!.getLong("id")
        val onOrderClick: (Long) -> Unit = { oid -> nav.navigate("orders/$oid") }
        // The callback gives the delivery id first and the order id second, so (7, 3) builds
        // "installations/schedule?orderId=3&deliveryId=7".
        val onScheduleClick: (Long, Long) -> Unit = { did, oid ->
            nav.navigate("installations/schedule?orderId=$oid&deliveryId=$did")
        }
        val onInstallationClick: (Long) -> Unit = { iid -> nav.navigate("installations/$iid") }

        DeliveryDetailScreen(
            deliveryId = id,
            viewModel = deliveryVm,
            onOpenOrder = onOrderClick,
            onScheduleInstallation = onScheduleClick,
            onOpenInstallation = onInstallationClick
        )
    }
}
