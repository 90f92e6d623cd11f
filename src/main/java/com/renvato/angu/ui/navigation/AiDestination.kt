/*
 * Shows AgentScreen with the shared AgentViewModel; route strings the screen emits go to openRoute
 * on the controller, and back pops the back stack.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.agent.AgentScreen
import com.renvato.angu.ui.agent.AgentViewModel

/**
 * Agent destination; routes requested by the agent are opened through the
 * navigation controller.
 */
class AiDestination(
    private val agentVm: AgentViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both callbacks are remembered with nav as key, so AgentScreen gets stable lambda
        // references across recompositions while the controller stays the same.
        val onRoute = remember(nav) { { route: String -> nav.openRoute(route) } }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        AgentScreen(
            vm = agentVm,
            onOpenRoute = onRoute,
            onBack = onBack,
        )
    }
}
