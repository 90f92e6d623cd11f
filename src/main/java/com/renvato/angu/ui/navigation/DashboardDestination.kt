/*
 * Renders the dashboard route by hosting DashboardScreen, turning each of its callbacks into a
 * navigation to a fixed route string and passing it a today summary loaded from the container. On
 * first composition it builds a guide action from the container, context, a
 * notification-permission launcher and the shared showGuide flag, then runs it once.
 */
package com.renvato.angu.ui.navigation

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.dashboard.DashboardScreen
import com.renvato.angu.ui.dashboard.DashboardViewModel

/**
 * This class only reads homeTick, as the reload key, and only writes showGuide, which reopens the
 * guide. Both states are owned by the caller.
 */
internal class DashboardDestination(
    private val container: AppContainer,
    private val context: Context,
    private val dashboardVm: DashboardViewModel,
    private val nav: NavHostController,
    private val showGuide: MutableState<Boolean>,
    private val homeTick: MutableState<Int>,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The permission result is ignored. The launcher is only handed on to the guide action.
        val notifLauncher =
            rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { _ -> }
        // Keyed on these three values, so the guide action is rebuilt only when one of them
        // changes, not on every recomposition.
        val guide = remember(container, context, notifLauncher) { guideEffect(container, context, notifLauncher, showGuide) }
        // Keyed on Unit, so the guide runs once when this content enters composition and not again
        // on recomposition.
        LaunchedEffect(Unit) { guide() }
        // Reloaded whenever the home tick changes.
        val today by
            produceState(
                initialValue = emptyList<String>() to false,
                key1 = homeTick.value,
                producer = loadToday(container),
            )
        // Until loading ends, today holds an empty list and false, so the summary shows as loading
        // and the no-data notice is off.
        DashboardScreen(
            vm = dashboardVm,
            onAddCustomer = { nav.navigate("customers/add") },
            onAddProduct = { nav.navigate("products/editor?productId=-1") },
            onNewMeasurement = { nav.navigate("measurements/form?customerId=-1") },
            onNewQuotation = { nav.navigate("quotations/editor?customerId=-1") },
            onQuickSale = { nav.navigate("quick-sale") },
            onDeliveries = { nav.navigate("deliveries") },
            onQuickAddSale = { nav.navigate("quick-sale") },
            onQuickAddPayment = { nav.navigate("dues") },
            onShowTodayStatus = { nav.navigate("deliveries") },
            todaySummary = today.first,
            localDataEmpty = today.second,
            onShowGuide = { showGuide.value = true },
        )
    }
}
