/*
 * Shows the order list on the shared orders view model and, when an order is opened, navigates to
 * the route built from the id it passes, e.g. orders/42.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.orders.OrderListScreen
import com.renvato.angu.ui.orders.OrdersViewModel

class OrderListRoute(
    private val ordersVm: OrdersViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        OrderListScreen(
            viewModel = ordersVm,
            onOpen = { nav.navigate("orders/$it") }
        )
    }
}
