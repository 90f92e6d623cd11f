package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.delivery.DeliveryListScreen
import com.renvato.angu.ui.delivery.DeliveryViewModel

/**
 * Implements the composable destination lambda type, so an instance can be passed directly as a
 * nav graph entry's content. The entry argument is unused here.
 */
internal class DeliveryListDestination(
    private val deliveryVm: DeliveryViewModel,
    private val nav: NavHostController,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Each route string must match a pattern registered on nav, or navigate throws.
        val onDeliveryClick: (Long) -> Unit = { id -> nav.navigate("deliveries/$id") }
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
