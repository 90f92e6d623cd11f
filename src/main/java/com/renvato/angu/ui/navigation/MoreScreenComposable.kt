/*
 * Turns each tap on the More screen into a navigation action: most callbacks push a fixed route
 * onto the shared NavHostController, while the guide callback only flips a caller-owned
 * MutableState flag.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.more.MoreScreen

internal class MoreScreenComposable(
    private val nav: NavHostController,
    private val showGuide: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Account and Settings both lead to the same settings route, and business profile is a
        // nested settings path.
        MoreScreen(
            onBusinessProfile = { nav.navigate("settings/business-profile") },
            onProducts = { nav.navigate("products") },
            onFormulas = { nav.navigate("formulas") },
            onMeasurements = { nav.navigate("measurements") },
            onQuotations = { nav.navigate("quotations") },
            onDeliveries = { nav.navigate("deliveries") },
            onInstallations = { nav.navigate("installations") },
            onStock = { nav.navigate("stock") },
            onSuppliers = { nav.navigate("suppliers") },
            onReports = { nav.navigate("reports") },
            onAnguAi = { nav.navigate("agent") },
            onStaff = { nav.navigate("staff") },
            onTasks = { nav.navigate("tasks") },
            onDues = { nav.navigate("dues") },
            onSettings = { nav.navigate("settings") },
            onGuide = { showGuide.value = true },
            onAccount = { nav.navigate("settings") },
        )
    }
}
