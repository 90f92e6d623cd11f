/*
 * Renders the customer detail destination by reading the customer id from the back-stack arguments
 * and handing it to CustomerDetailScreen, along with the shared CustomersViewModel and four
 * callbacks. The callbacks open the quotation editor or the measurement form with the
 * screen-supplied customer id as a query argument, pop back, or share a statement through the
 * AppContainer.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.customers.CustomerDetailScreen
import com.renvato.angu.ui.customers.CustomersViewModel

/** Destination content for a single customer's detail page. */
class CustomerDetailEntry(
    private val customersVm: CustomersViewModel,
    private val nav: NavHostController,
    private val container: AppContainer
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Throws if the entry has no arguments bundle, and a missing id key reads as 0.
        val id = entry.arguments!!.getLong("id")
        val onNewQuotation: (Long) -> Unit = remember(nav) {
            { cid -> nav.navigate("quotations/editor?customerId=" + cid) }
        }
        val onSaveMeasurement: (Long) -> Unit = remember(nav) {
            { cid -> nav.navigate("measurements/form?customerId=" + cid) }
        }
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        // This is a suspend function type, so the screen must call it from a coroutine.
        val onShareStatement: suspend (Long) -> Unit = remember(container) {
            { cid -> container.shareCustomerStatement(cid) }
        }
        CustomerDetailScreen(
            id,
            customersVm,
            onNewQuotation,
            onSaveMeasurement,
            onBack,
            onShareStatement
        )
    }
}
