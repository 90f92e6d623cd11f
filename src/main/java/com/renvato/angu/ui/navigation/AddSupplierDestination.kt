/*
 * Wraps AddSupplierScreen as a navigation destination that uses the shared SuppliersViewModel and
 * goes back to the previous entry through the controller's back stack.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.suppliers.AddSupplierScreen
import com.renvato.angu.ui.suppliers.SuppliersViewModel

/**
 * Add Supplier destination; both a completed add and back return to the
 * previous screen.
 */
class AddSupplierDestination(
    private val suppliersVm: SuppliersViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on nav, so the same callback instance survives recompositions and is rebuilt only
        // if the controller changes; the Long passed on save is ignored.
        val onSaved = remember(nav) {
            { _: Long -> nav.popBackStack(); Unit }
        }
        val onBack = remember(nav) {
            { nav.popBackStack(); Unit }
        }
        AddSupplierScreen(
            vm = suppliersVm,
            onAdded = onSaved,
            onBack = onBack,
        )
    }
}
