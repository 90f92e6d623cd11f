/*
 * Shows the stock list with the shared StockViewModel and pushes a detail route when a product is
 * picked.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.stock.StockListScreen
import com.renvato.angu.ui.stock.StockViewModel

internal class StockListComposable(
    private val stockVm: StockViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Builds the path from the product id, so 42 gives stock/42.
        StockListScreen(stockVm, { pid: Long -> nav.navigate("stock/$pid") })
    }
}
