/*
 * Renders the dues screen for one navigation destination, taking its reminder service from the
 * shared container and mapping the screen's callbacks onto the controller passed in.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.staff.DuesScreen

internal class DuesRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Opening an order pushes "orders/{id}" above this screen, so popping that order returns
        // here.
        DuesScreen(
            reminderService = container.reminderService,
            onOpenOrder = { id -> nav.navigate("orders/$id") },
            onBack = { nav.popBackStack() },
        )
    }
}
