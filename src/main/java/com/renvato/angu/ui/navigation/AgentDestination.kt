/*
 * Hosts AgentScreen as a destination, giving it the shared AgentViewModel, a callback that passes
 * any route string to openRoute, and a back callback that pops the stack.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.ui.agent.AgentScreen
import com.renvato.angu.ui.agent.AgentViewModel

class AgentDestination(
    private val agentVm: AgentViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onRoute = remember(nav) {
            { route: String -> nav.openRoute(route) }
        }
        // The trailing Unit gives the callback the type () -> Unit instead of returning
        // popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        AgentScreen(
            vm = agentVm,
            onOpenRoute = onRoute,
            onBack = onBack,
        )
    }
}
