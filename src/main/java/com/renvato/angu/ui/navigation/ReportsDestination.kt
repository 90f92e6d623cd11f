/*
 * Renders ReportsScreen for its navigation entry with the shared ReportsViewModel; no navigation
 * callbacks are passed, so this destination never moves through the back stack itself.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.renvato.angu.ui.reports.ReportsScreen
import com.renvato.angu.ui.reports.ReportsViewModel

/**
 * Reports destination; the screen reads the ReportsViewModel directly.
 */
class ReportsDestination(
    private val reportsVm: ReportsViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ReportsScreen(vm = reportsVm)
    }
}
