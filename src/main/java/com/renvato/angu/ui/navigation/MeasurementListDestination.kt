/*
 * Shows the measurement list and maps its two actions to routes: creating opens the measurement
 * form with customerId -1, and opening an item navigates by that item's id.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.measurements.MeasurementListScreen
import com.renvato.angu.ui.measurements.MeasurementsViewModel

internal class MeasurementListDestination(
    private val measurementsVm: MeasurementsViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // For example, opening the item with id 12 navigates to measurements/12.
        MeasurementListScreen(
            viewModel = measurementsVm,
            onCreate = { nav.navigate("measurements/form?customerId=-1") },
            onOpen = { id -> nav.navigate("measurements/$id") },
        )
    }
}
