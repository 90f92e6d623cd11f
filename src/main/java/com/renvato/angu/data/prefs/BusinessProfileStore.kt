/*
 * Persists one business profile in a private SharedPreferences file, with each field stored under
 * its own key. save normalises the values before writing: it trims them, upper-cases the country
 * and currency codes, and stamps an update time. load reads them back, using empty strings for
 * absent entries and "LOGO" for a missing or blank logo value. Only the application context of the
 * Context passed in is kept.
 */
package com.renvato.angu.data.prefs

import android.content.Context
import android.content.SharedPreferences

class BusinessProfileStore(context: Context) {

    /**
     * Holding the application context rather than the caller's Context keeps an Activity from
     * being retained by the store.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): BusinessProfile {
        // The default covers only a missing key, and ifBlank also replaces a stored empty or
        // whitespace value, so "  " loads as "LOGO".
        val logo = prefs.getString(KEY_LOGO, "LOGO").orEmpty()
            .ifBlank { "LOGO" }
        // A profile that was never saved loads with every string empty and updatedAtEpochMs equal
        // to 0.
        return BusinessProfile(
            businessName = prefs.getString(KEY_NAME, "").orEmpty(),
            address = prefs.getString(KEY_ADDRESS, "").orEmpty(),
            phone = prefs.getString(KEY_PHONE, "").orEmpty(),
            email = prefs.getString(KEY_EMAIL, "").orEmpty(),
            logoPlaceholder = logo,
            countryCode = prefs.getString(KEY_COUNTRY, "").orEmpty(),
            currencyCode = prefs.getString(KEY_CURRENCY, "").orEmpty(),
            ownerName = prefs.getString(KEY_OWNER, "").orEmpty(),
            shopType = prefs.getString(KEY_SHOP_TYPE, "").orEmpty(),
            phoneDialCode = prefs.getString(KEY_DIAL, "").orEmpty(),
            updatedAtEpochMs = prefs.getLong(KEY_UPDATED, 0L),
        )
    }

    /**
     * With keepTimestamp false, the default, the stored time is nowEpochMs whatever
     * profile.updatedAtEpochMs holds; with true the profile's own value is written back.
     */
    fun save(
        profile: BusinessProfile,
        nowEpochMs: Long = System.currentTimeMillis(),
        keepTimestamp: Boolean = false,
    ) {
        val logo = profile.logoPlaceholder.trim().ifBlank { "LOGO" }
        // apply() updates the in-memory values at once and writes to disk asynchronously, so a
        // following load sees the new values but a disk failure is not reported.
        prefs.edit()
            .putString(KEY_NAME, profile.businessName.trim())
            .putString(KEY_ADDRESS, profile.address.trim())
            .putString(KEY_PHONE, profile.phone.trim())
            .putString(KEY_EMAIL, profile.email.trim())
            .putString(KEY_LOGO, logo)
            .putString(KEY_COUNTRY, profile.countryCode.trim().uppercase())
            .putString(KEY_CURRENCY, profile.currencyCode.trim().uppercase())
            .putString(KEY_OWNER, profile.ownerName.trim())
            .putString(KEY_SHOP_TYPE, profile.shopType.trim())
            .putString(KEY_DIAL, profile.phoneDialCode.trim())
            .putLong(KEY_UPDATED, if (keepTimestamp) profile.updatedAtEpochMs else nowEpochMs)
            .apply()
    }

    /**
     * These key strings are the stored format, and renaming one makes load return defaults for
     * data saved under the old key.
     */
    companion object {
        private const val PREFS = "angu_business_profile"
        private const val KEY_NAME = "business_name"
        private const val KEY_ADDRESS = "address"
        private const val KEY_PHONE = "phone"
        private const val KEY_EMAIL = "email"
        private const val KEY_LOGO = "logo_placeholder"
        private const val KEY_COUNTRY = "country_code"
        private const val KEY_CURRENCY = "currency_code"
        private const val KEY_OWNER = "owner_name"
        private const val KEY_SHOP_TYPE = "shop_type"
        private const val KEY_DIAL = "phone_dial_code"
        private const val KEY_UPDATED = "updated_at"
    }
}
