/*
 * Shows the installation detail screen for the id taken from the back stack entry. The screen's
 * links to the installation's order and delivery become navigations to "orders/{id}" and
 * "deliveries/{id}". The animation scope is not used.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.installation.InstallationDetailScreen
import com.renvato.angu.ui.installation.InstallationViewModel

internal class InstallationDetailDestination(
    private val installationVm: InstallationViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The `!!` throws when the entry has no arguments, and a missing "id" key reads as 0.
        val id = entry.arguments!!.getLong("id")
        InstallationDetailScreen(
            installationId = id,
            viewModel = installationVm,
            onOpenOrder = { oid -> nav.navigate("orders/$oid") },
            onOpenDelivery = { did -> nav.navigate("deliveries/$did") }
        )
    }
}
