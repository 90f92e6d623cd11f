/*
 * Opens the product editor for the id held in the back stack entry, turning a missing or
 * non-positive id into null, and pops the back stack when the screen asks to go back.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.products.ProductEditorScreen
import com.renvato.angu.ui.products.ProductsViewModel

@Composable
internal fun ProductEditorEntry(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    productsVm: ProductsViewModel,
    nav: NavHostController,
) {
    // Bundle.getLong gives 0L for an absent key, so only a null bundle reaches -1L; both become
    // null below.
    val rawId = entry.arguments?.getLong("productId") ?: -1L
    // A non-positive id opens the editor for a new product
    val productId = rawId.takeIf { it > 0L }
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    ProductEditorScreen(productsVm, productId, onBack)
}
