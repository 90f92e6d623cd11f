/*
 * Shows the login screen and decides where to go after a successful sign-in. The first argument
 * separates a first-run login from one opened in settings. On first run there is no back callback,
 * and success replaces the whole back stack with home or onboarding. From settings, success just
 * pops back. Every success also bumps a shared counter and applies the stored business currency.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.ui.settings.LoginScreen

/** Destination content for the login screen, both on first run and from settings. */
class LoginEntry(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val homeTick: MutableState<Int>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val first: Boolean = entry.arguments?.getBoolean("first") ?: false
        val onSuccess: () -> Unit = remember(container, first, nav) {
            { onLoginSuccess(container, first, nav, homeTick) }
        }
        val onBack: (() -> Unit)? = if (first) {
            null
        } else {
            remember(nav) {
                { nav.popBackStack() }
            }
        }
        LoginScreen(
            container,
            first,
            onSuccess,
            onBack
        )
    }

    private fun onLoginSuccess(
        container: AppContainer,
        first: Boolean,
        nav: NavHostController,
        homeTick: MutableState<Int>
    ) {
        homeTick.value = homeTick.value + 1
        val profile = container.businessProfileStore.load()
        // A blank currency code is ignored, so the previously set base currency stays in force.
        val currency = profile.currencyCode.takeIf { it.isNotBlank() }
        if (currency != null) {
            MoneyFormat.setBaseCurrency(currency)
        }
        val appSettings = container.appSettingsStore.load()
        if (!first) {
            nav.popBackStack()
        } else if (appSettings.onboardingDone || profile.isComplete()) {
            container.appSettingsStore.update { it.copy(onboardingDone = true) }
            // Clear the whole back stack before showing home
            nav.navigate("home") {
                popUpTo(0) {
                    inclusive = true
                }
            }
        } else {
            // With an incomplete profile on first run the stack is cleared here too, so back does
            // not return to login.
            nav.navigate("onboarding") {
                popUpTo(0) {
                    inclusive = true
                }
            }
        }
    }
}
