package com.renvato.angu.domain.model

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/**
 * Countries for the shop profile: ISO 3166 code, English name, dialling code (libphonenumber's
 * regions) and the country's ISO 4217 currency, if it has one.
 */
object Countries {

    data class Country(val code: String, val name: String, val dialCode: String, val currency: String?)

    private val ALL: List<Country> by lazy {
        val phone = PhoneNumberUtil.getInstance()
        phone.supportedRegions.map { code ->
            Country(
                code = code,
                name = Locale("", code).getDisplayCountry(Locale.ENGLISH),
                dialCode = "+${phone.getCountryCodeForRegion(code)}",
                currency = CurrencyCatalog.forCountry(code),
            )
        }.sortedBy { it.name }
    }

    /** Every country, sorted by name. */
    fun all(): List<Country> = ALL

    /** A blank query keeps [list]; otherwise matches name, code or dialling code, ignoring case. */
    fun search(q: String, list: List<Country>): List<Country> {
        val t = q.trim().lowercase()
        if (t.isEmpty()) return list
        return list.filter { it.name.lowercase().contains(t) || it.code.lowercase() == t || it.dialCode.contains(t) }
    }
}
