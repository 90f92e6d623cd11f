package com.renvato.angu.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.ui.onboarding.BusinessProfileForm

/** Destination content for the business profile step of onboarding. */
class OnboardingProfileEntry(
    private val container: AppContainer,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // This is not remembered, so the profile is reloaded on every recomposition.
        val existing = container.businessProfileStore.load()
        val onSave: (BusinessProfile) -> Unit = remember(container, nav) {
            { profile ->
                container.businessProfileStore.save(profile, System.currentTimeMillis())
                // The base currency is set before navigating so the next screen formats amounts
                // with the new code.
                MoneyFormat.setBaseCurrency(profile.currencyCode)
                // This marks onboarding done, the same call LoginEntry makes once login routes to
                // home.
                container.appSettingsStore.update { it.copy(onboardingDone = true) }
                // Without a cloud session the user is sent to sign in first
                val route = if (container.cloudSync.session() == null) "login?first=true" else "home"
                nav.navigate(route) {
                    // Removing "onboarding" inclusively means back from the next screen cannot
                    // return to this form.
                    popUpTo("onboarding") {
                        inclusive = true
                    }
                }
            }
        }
        // Skipping saves nothing and keeps onboarding on the stack, so back from login returns
        // here.
        val onSkip: () -> Unit = remember(nav) {
            { nav.navigate("login?first=true") }
        }
        BusinessProfileForm(
            existing,
            true,
            onSave,
            onHaveAccount = onSkip
        )
    }
}
