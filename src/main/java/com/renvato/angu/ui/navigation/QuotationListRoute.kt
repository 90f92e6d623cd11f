/*
 * Connects the quotation list to navigation: opening an item goes to quotations/<id>, and creating
 * a new one goes to the editor with no customer.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.quotations.QuotationListScreen
import com.renvato.angu.ui.quotations.QuotationsViewModel

@Composable
internal fun AnimatedContentScope.QuotationListRoute(
    quotationsVm: QuotationsViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val onOpen: (Long) -> Unit = remember(nav) { { nav.navigate("quotations/$it") } }
    // -1 is the no-customer marker, since the editor route turns any non-positive customerId into
    // null.
    val onNew = remember(nav) { { nav.navigate("quotations/editor?customerId=-1") } }
    QuotationListScreen(quotationsVm, onOpen, onNew)
}
