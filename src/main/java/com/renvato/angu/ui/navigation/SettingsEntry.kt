/*
 * Builds the settings destination by passing the AppContainer and four callbacks to
 * SettingsScreen: open the business profile page, open login, show the guide, and go back.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.di.AppContainer
import com.renvato.angu.ui.settings.SettingsScreen

/** Destination content for the settings screen. */
class SettingsEntry(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val showGuide: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val onOpenBusinessProfile: () -> Unit = remember(nav) {
            { nav.navigate("settings/business-profile") }
        }
        // first=false makes LoginEntry pop back here after success instead of resetting the stack,
        // and it gives the login screen a back action.
        val onOpenLogin: () -> Unit = remember(nav) {
            { nav.navigate("login?first=false") }
        }
        // Sets the caller-owned showGuide state instead of navigating. The lambda is remembered
        // without keys.
        val onOpenGuide: () -> Unit = remember {
            { showGuide.value = true }
        }
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        SettingsScreen(
            container,
            onOpenBusinessProfile,
            onOpenLogin,
            onOpenGuide,
            onBack
        )
    }
}
