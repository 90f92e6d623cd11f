/*
 * Renders the tasks screen with the container's staffService, as the staff destination also uses,
 * and makes back pop the current entry off the navigation stack.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.staff.TasksScreen

internal class TasksRouteContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        TasksScreen(
            service = container.staffService,
            onBack = { nav.popBackStack() },
        )
    }
}
