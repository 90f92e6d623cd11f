/*
 * Shows one measurement, chosen by the id argument of the back stack entry, and lets the screen
 * open a quotation route for a given id.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.measurements.MeasurementDetailScreen
import com.renvato.angu.ui.measurements.MeasurementsViewModel

@Composable
internal fun AnimatedContentScope.MeasurementDetailRoute(
    measurementsVm: MeasurementsViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Throws if the entry carries no arguments; a missing id reads as 0.
    val id = entry.arguments!!.getLong("id")
    val onQuotations: (Long) -> Unit = remember(nav) { { nav.navigate("quotations/$it") } }
    MeasurementDetailScreen(id, measurementsVm, onQuotations)
}
