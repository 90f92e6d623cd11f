/*
 * Exposes the add-customer screen as a callable navigation destination. It passes in the shared
 * customers view model and sends the screen's two exits through the NavHostController.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.customers.AddCustomerScreen
import com.renvato.angu.ui.customers.CustomersViewModel

internal class AddCustomerContent(
    private val customersVm: CustomersViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") anim: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Opening the new customer pops up to and including customers/add, so Back from that
        // customer returns to whatever came before the add form.
        AddCustomerScreen(
            vm = customersVm,
            onOpenCustomer = { id ->
                nav.navigate("customers/$id") { popUpTo("customers/add") { inclusive = true } }
            },
            onBack = { nav.popBackStack() },
        )
    }
}
