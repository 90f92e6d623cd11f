/*
 * Lets the user edit the stored business profile outside first setup: the form starts from the
 * profile loaded from the container's store, and saving stores it, updates the base currency,
 * shows a toast and pops back.
 */
package com.renvato.angu.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.ui.onboarding.BusinessProfileForm

/**
 * Business Profile destination; edits the stored profile outside first setup.
 */
class BusinessProfileDestination(
    private val container: AppContainer,
    private val context: Context,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val store = container.businessProfileStore
        // Read each time this destination composes and passed to the form as its initial values.
        val current = store.load()
        // Keyed on container, context and nav, so the lambda is rebuilt if any of them changes;
        // each save is stamped with the current wall-clock time in milliseconds.
        val onSave: (BusinessProfile) -> Unit = remember(container, context, nav) {
            { profile: BusinessProfile ->
                container.businessProfileStore.save(profile, System.currentTimeMillis())
                // Keep MoneyFormat's base currency in step with the saved profile.
                MoneyFormat.setBaseCurrency(profile.currencyCode)
                Toast.makeText(
                    context,
                    "Saved / \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                    Toast.LENGTH_SHORT,
                ).show()
                nav.popBackStack()
                // Ends the lambda with Unit explicitly rather than with popBackStack's Boolean.
                Unit
            }
        }
        val onCancel = remember(nav) { { nav.popBackStack(); Unit } }
        BusinessProfileForm(
            initial = current,
            firstRun = false,
            onSave = onSave,
            onBack = onCancel,
        )
    }
}
