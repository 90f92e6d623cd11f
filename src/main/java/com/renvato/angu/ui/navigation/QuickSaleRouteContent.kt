/*
 * Renders the quick-sale screen with the container's customer repository and quick document
 * service, then sends its results to the order or quotation detail route, or goes back.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.quicksale.QuickSaleScreen

internal class QuickSaleRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        QuickSaleScreen(
            customerRepository = container.customerRepository,
            service = container.quickDocumentService,
            onOrderClick = { id ->
                nav.navigate("orders/$id") {
                    // Popping up to "quick-sale" inclusively removes the sale form from the back
                    // stack, so back from the order goes to whatever was beneath it.
                    popUpTo("quick-sale") { inclusive = true }
                }
            },
            onQuotationClick = { id ->
                nav.navigate("quotations/$id") {
                    // Quotations follow the same rule.
                    popUpTo("quick-sale") { inclusive = true }
                }
            },
            onBack = { nav.popBackStack() },
        )
    }
}
