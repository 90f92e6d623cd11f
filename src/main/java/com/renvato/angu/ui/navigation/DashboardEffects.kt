package com.renvato.angu.ui.navigation

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.renvato.angu.di.AppContainer

/** The home screen's startup checks ([runStartupChecks]) as an action to run once. */
internal fun guideEffect(
    container: AppContainer,
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showGuide: MutableState<Boolean>,
): () -> Unit = { runStartupChecks(container, context, notifLauncher, showGuide) }

/** The home screen's today summary ([loadTodaySummary]) as a produceState producer. */
internal fun loadToday(container: AppContainer): suspend ProduceStateScope<Pair<List<String>, Boolean>>.() -> Unit =
    { loadTodaySummary(container) }
