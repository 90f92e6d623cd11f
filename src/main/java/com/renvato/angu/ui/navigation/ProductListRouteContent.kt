/*
 * Renders the product list for one destination with a view model supplied by the caller, and turns
 * each list action into navigation to the editor, formulas or measurements routes.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.products.ProductListScreen
import com.renvato.angu.ui.products.ProductsViewModel

internal class ProductListRouteContent(
    private val viewModel: ProductsViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Creating and opening both target the same editor route: creating passes productId -1,
        // while opening passes the chosen product's id.
        ProductListScreen(
            viewModel = viewModel,
            onCreate = {
                nav.navigate("products/editor?productId=-1")
            },
            onOpen = { id ->
                nav.navigate("products/editor?productId=$id")
            },
            onOpenFormulas = {
                nav.navigate("formulas")
            },
            onOpenMeasurements = {
                nav.navigate("measurements")
            },
        )
    }
}
