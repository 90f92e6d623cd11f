package com.renvato.angu.data.prefs

/**
 * Business identity.
 */
data class BusinessProfile(
    val businessName: String = "",
    val address: String = "",
    /** Local phone number; the country dial code is kept in [phoneDialCode]. */
    val phone: String = "",
    val email: String = "",
    val logoPlaceholder: String = "LOGO",
    val countryCode: String = "",
    val currencyCode: String = "",
    /** Shop owner name. */
    val ownerName: String = "",
    /** Shop type. */
    val shopType: String = "",
    val phoneDialCode: String = "",
    val updatedAtEpochMs: Long = 0L
) {
    /** Phone with the dial code prepended, unless it already starts with "+". */
    val fullPhone: String
        get() = when {
            phone.isBlank() -> ""
            phone.trim().startsWith("+") -> phone.trim()
            // Example: dial code "+1" and phone "0555" give "+1 555", with one leading zero
            // dropped.
            phoneDialCode.isNotBlank() -> "${phoneDialCode.trim()} ${phone.trim().removePrefix("0")}"
            else -> phone.trim()
        }

    /**
     * Only name and currency are required; address, phone and email may stay blank.
     */
    fun isComplete(): Boolean =
        businessName.isNotBlank() &&
            currencyCode.isNotBlank()
}
