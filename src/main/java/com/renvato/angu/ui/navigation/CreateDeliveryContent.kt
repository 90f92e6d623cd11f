/*
 * Turns a create-delivery back stack entry into the create-delivery screen for one order. Once a
 * delivery is made, the screen is told to move on to that delivery's page.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.delivery.CreateDeliveryScreen
import com.renvato.angu.ui.delivery.DeliveryViewModel

internal class CreateDeliveryContent(
    private val deliveryVm: DeliveryViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") anim: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reads the Long orderId argument from the route. The !! throws if the entry carries no
        // arguments bundle, and a missing key would read as 0.
        val orderId = entry.arguments!!.getLong("orderId")
        // Unlike the add-customer flow, opening the created delivery does not pop this form, so
        // Back returns to it.
        CreateDeliveryScreen(
            orderId = orderId,
            viewModel = deliveryVm,
            onOpenDelivery = { id -> nav.navigate("deliveries/$id") },
        )
    }
}
