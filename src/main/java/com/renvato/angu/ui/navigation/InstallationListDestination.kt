/*
 * Shows the installation list. Opening a row goes to that installation's detail route, and
 * scheduling goes to the schedule route without any order or delivery.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.installation.InstallationListScreen
import com.renvato.angu.ui.installation.InstallationViewModel

internal class InstallationListDestination(
    private val installationVm: InstallationViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The schedule callback sends -1 for both ids. ScheduleInstallationDestination turns any
        // value not above 0 into null, so nothing is preselected.
        InstallationListScreen(
            viewModel = installationVm,
            onOpen = { id -> nav.navigate("installations/$id") },
            onSchedule = { nav.navigate("installations/schedule?orderId=-1&deliveryId=-1") }
        )
    }
}
