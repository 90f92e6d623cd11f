/*
 * Opens the stock detail screen for the product id carried in the back-stack entry, and pops back
 * when the screen asks to close.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.stock.StockDetailScreen
import com.renvato.angu.ui.stock.StockViewModel

internal class StockDetailComposable(
    private val stockVm: StockViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The !! throws if the entry has no arguments bundle.
        val pid = entry.arguments!!.getLong("productId")
        StockDetailScreen(pid, stockVm) { nav.popBackStack() }
    }
}
