/*
 * Runs the first-run shop profile in MainActivity. No settings are changed beforehand, so the
 * country picker shows. The test fills in the profile, waits for its Save button to disappear,
 * then reads the stored profile and settings.
 */
package com.renvato.angu.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.renvato.angu.AnguApplication
import com.renvato.angu.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MainActivity on a first run opens on the shop profile; saving it stores the country's currency and dial code. */
@RunWith(RobolectricTestRunner::class)
class OnboardingUiTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShopProfileIsSaved() {
        compose.onNodeWithText("Select your country / দেশ বাছাই করুন").performClick()
        compose.onNodeWithText("Search").performTextInput("emirates")
        // Picking the country supplies the currency AED and the dial code +971; neither is typed.
        compose.onNodeWithText("United Arab Emirates (AE) +971 AED").performClick()
        compose.onNodeWithText("দোকানের নাম / Shop name *").performTextInput("Deira Curtains")
        compose.onNodeWithText("Curtains & blinds").performScrollTo().performClick()
        compose.onNodeWithText("শুরু করুন / Start  •  Save").performScrollTo().performClick()
        // The button disappearing shows the save finished and the screen moved on before the
        // stores are read.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("শুরু করুন / Start  •  Save").fetchSemanticsNodes().isEmpty() }
        val c = (RuntimeEnvironment.getApplication() as AnguApplication).container
        val p = c.businessProfileStore.load()
        assertEquals(listOf("Deira Curtains", "AE", "AED", "+971", "Curtains & blinds"), listOf(p.businessName, p.countryCode, p.currencyCode, p.phoneDialCode, p.shopType))
        // Saving the profile also marks onboarding as done.
        assertEquals(true, c.appSettingsStore.load().onboardingDone)
    }
}
