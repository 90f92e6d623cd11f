/*
 * Shows the delivery list with the shared delivery view model, and maps its three callbacks onto
 * routes. A delivery id opens that delivery's detail page, an order id opens the create-delivery
 * page for that order, and the installations action opens the installation list. The animation
 * scope goes unused here as well.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.delivery.DeliveryListScreen
import com.renvato.angu.ui.delivery.DeliveryViewModel

/**
 * Called from a nav graph entry's content as `DeliveryListDestination(vm, nav)(this, entry)`. The
 * entry argument is unused here.
 */
internal class DeliveryListDestination(
    private val deliveryVm: DeliveryViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onDeliveryClick: (Long) -> Unit = { id -> nav.navigate("deliveries/$id") }
        // The id here is an order id, not a delivery id, so 12 builds "orders/12/create-delivery".
        val onCreateDelivery: (Long) -> Unit = { oid ->
            nav.navigate("orders/$oid/create-delivery")
        }
        val onInstallationsClick: () -> Unit = { nav.navigate("installations") }

        DeliveryListScreen(
            viewModel = deliveryVm,
            onOpen = onDeliveryClick,
            onCreateFromOrder = onCreateDelivery,
            onOpenInstallations = onInstallationsClick
        )
    }
}
