/*
 * Opens the measurement form with an optional preselected customer taken from the route argument,
 * and gives the screen remembered callbacks that navigate to a measurement or a quotation by id.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.ui.measurements.MeasurementFormScreen
import com.renvato.angu.ui.measurements.MeasurementsViewModel

@Composable
internal fun AnimatedContentScope.MeasurementFormRoute(
    measurementsVm: MeasurementsViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Non-positive ids mean no customer was preselected.
    val customerId = entry.arguments?.getLong("customerId")?.takeIf { it > 0L }
    // Both callbacks are rebuilt only when nav changes, so recompositions hand the screen the same
    // instances.
    val onMeasurements: (Long) -> Unit = remember(nav) { { nav.navigate("measurements/$it") } }
    val onQuotations: (Long) -> Unit = remember(nav) { { nav.navigate("quotations/$it") } }
    MeasurementFormScreen(measurementsVm, customerId, onMeasurements, onQuotations)
}
