package com.renvato.angu.ui.onboarding

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.ui.OpsTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class OnboardingTest : OpsTest() {
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)

    @Test
    fun firstRunShopProfileIsSavedWithTheCountrysCurrencyAndDialCode() {
        var saved: BusinessProfile? = null
        compose.setContent { BusinessProfileForm(BusinessProfile(), firstRun = true, onSave = { saved = it }) }
        compose.onNodeWithText("Select your country / দেশ বাছাই করুন").performClick()
        compose.onNodeWithText("Search").performTextInput("emirates")
        compose.onNodeWithText("United Arab Emirates (AE) +971 AED").performClick()
        compose.onNodeWithText("দোকানের নাম / Shop name *").performTextInput("Deira Curtains")
        compose.onNodeWithText("Curtains & blinds").performScrollTo().performClick()
        compose.onNodeWithText("শুরু করুন / Start  •  Save").performScrollTo().performClick()
        val p = saved!!
        assertEquals(listOf("Deira Curtains", "AE", "AED", "+971", "Curtains & blinds"), listOf(p.businessName, p.countryCode, p.currencyCode, p.phoneDialCode, p.shopType))
    }
}
