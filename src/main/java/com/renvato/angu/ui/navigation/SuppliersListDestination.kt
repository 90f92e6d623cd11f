/*
 * Shows SuppliersListScreen with the shared SuppliersViewModel, and turns the screen's add request
 * into navigation to the add-supplier route on the controller.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.suppliers.SuppliersListScreen
import com.renvato.angu.ui.suppliers.SuppliersViewModel

/**
 * Suppliers list destination; the add action opens the add-supplier route.
 */
class SuppliersListDestination(
    private val suppliersVm: SuppliersViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The route string must match a destination registered in the nav graph, since navigate
        // throws for an unknown route; remembering on nav keeps the callback stable.
        val onAdd = remember(nav) {
            { nav.navigate("suppliers/add") }
        }
        SuppliersListScreen(
            vm = suppliersVm,
            onAddSupplier = onAdd,
        )
    }
}
