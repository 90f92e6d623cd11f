/*
 * Shows the PDF screen for the quotation id in the back-stack entry, handing it the shared
 * quotations view model and the container's business profile store, and pops the stack on back.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.quotations.QuotationPdfScreen
import com.renvato.angu.ui.quotations.QuotationsViewModel

class QuotationPdfRoute(
    private val quotationsVm: QuotationsViewModel,
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Throws when the entry has no arguments; an absent id key reads as 0.
        val identifier = entry.arguments!!.getLong("id")
        QuotationPdfScreen(
            identifier = identifier,
            vm = quotationsVm,
            businessStore = container.businessProfileStore,
            onBack = { nav.popBackStack() }
        )
    }
}
