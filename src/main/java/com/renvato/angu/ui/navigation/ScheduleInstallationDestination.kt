/*
 * Reads the optional order and delivery ids from the schedule route's query arguments and hands
 * them to the schedule screen. The screen's onOpen callback navigates to the detail route for an
 * installation id.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.installation.InstallationViewModel
import com.renvato.angu.ui.installation.ScheduleInstallationScreen

internal class ScheduleInstallationDestination(
    private val installationVm: InstallationViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Non-positive ids mean nothing is preselected
        val orderId = entry.arguments?.getLong("orderId")?.takeIf { it > 0 }
        // A missing arguments bundle yields null through `?.`, and a missing key reads as 0, which
        // also becomes null. For example, deliveryId=-1 gives null and deliveryId=7 gives 7.
        val deliveryId = entry.arguments?.getLong("deliveryId")?.takeIf { it > 0 }

        ScheduleInstallationScreen(
            viewModel = installationVm,
            orderId = orderId,
            deliveryId = deliveryId,
            onOpen = { id -> nav.navigate("installations/$id") }
        )
    }
}
