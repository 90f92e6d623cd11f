/*
 * Connects the customers screen to navigation by building callbacks that turn a customer id, or an
 * add request, into a route string and passing them with the view model to CustomersScreen.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.customers.CustomersScreen
import com.renvato.angu.ui.customers.CustomersViewModel

@Composable
internal fun AnimatedContentScope.CustomersRoute(
    customersVm: CustomersViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Kept across recompositions until nav changes; id 7 opens quotations/editor?customerId=7.
    val onEdit: (Long) -> Unit = remember(nav) { { nav.navigate("quotations/editor?customerId=$it") } }
    val onOpen: (Long) -> Unit = remember(nav) { { nav.navigate("customers/$it") } }
    val onAdd = remember(nav) { { nav.navigate("customers/add") } }
    CustomersScreen(customersVm, onEdit, onOpen, onAdd)
}
