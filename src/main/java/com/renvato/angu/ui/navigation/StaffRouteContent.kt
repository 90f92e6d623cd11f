/*
 * Renders the staff screen for one destination, giving it the container's staff service and making
 * back pop the current entry off the navigation stack.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.staff.StaffScreen

internal class StaffRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StaffScreen(
            service = container.staffService,
            onBack = { nav.popBackStack() },
        )
    }
}
