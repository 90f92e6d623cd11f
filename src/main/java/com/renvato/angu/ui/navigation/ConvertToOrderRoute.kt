/*
 * Shows the convert-to-order screen for the quotation id in the back-stack entry, opening the new
 * order's route once it is created or popping back.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.quotations.ConvertToOrderScreen
import com.renvato.angu.ui.quotations.QuotationsViewModel

class ConvertToOrderRoute(
    private val quotationsVm: QuotationsViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws if the entry has no arguments; a missing id key reads as 0.
        val identifier = entry.arguments!!.getLong("id")
        ConvertToOrderScreen(
            quotationId = identifier,
            vm = quotationsVm,
            onOrderCreated = { id -> nav.navigate("orders/$id") },
            onBack = { nav.popBackStack() }
        )
    }
}
