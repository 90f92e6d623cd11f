/*
 * Opens the quotation editor, with a customer preselected only when the customerId argument is
 * positive (so -1 gives null), and passes a callback that navigates to a quotation route by id.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.quotations.QuotationEditorScreen
import com.renvato.angu.ui.quotations.QuotationsViewModel

@Composable
internal fun AnimatedContentScope.QuotationEditorRoute(
    quotationsVm: QuotationsViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Non-positive ids mean no customer was preselected.
    val customerId = entry.arguments?.getLong("customerId")?.takeIf { it > 0L }
    // Remembered per controller so its identity holds across recompositions.
    val onQuotations: (Long) -> Unit = remember(nav) { { nav.navigate("quotations/$it") } }
    QuotationEditorScreen(quotationsVm, customerId, onQuotations)
}
