package com.renvato.angu.domain.model

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Currency support backed by the JDK's ISO 4217 table ([java.util.Currency]).
 * Amounts are always minor-unit Longs.
 */
object CurrencyCatalog {

    /** A currency descriptor; the symbol comes from [symbol]. */
    data class Info(val code: String, val name: String, val symbol: String, val fractionDigits: Int)

    /** ISO 4217 code -> whole-money symbol. Codes not listed fall back to the ISO symbol. */
    private val SYMBOLS: Map<String, String> = mapOf(
        "AED" to "AED", "BDT" to "৳", "USD" to "$", "EUR" to "€", "GBP" to "£",
        "INR" to "₹", "PKR" to "Rs", "LKR" to "Rs", "NPR" to "Rs", "JPY" to "¥",
        "CNY" to "¥", "KRW" to "₩", "SAR" to "SAR", "QAR" to "QAR", "OMR" to "OMR",
        "KWD" to "KWD", "BHD" to "BHD", "MYR" to "RM", "SGD" to "S$", "AUD" to "A$",
        "CAD" to "C$", "NZD" to "NZ$", "HKD" to "HK$", "THB" to "฿", "PHP" to "₱",
        "IDR" to "Rp", "VND" to "₫", "TRY" to "₺", "RUB" to "₽", "NGN" to "₦",
        "EGP" to "E£", "ZAR" to "R", "KES" to "KSh", "BRL" to "R$", "MXN" to "MX$",
        "CHF" to "CHF", "ILS" to "₪", "UAH" to "₴", "PLN" to "zł",
    )

    /** Common money words / symbols (Bangla, Arabic, English) -> ISO code. */
    private val ALIASES: Map<String, String> = buildMap {
        /**
         * Keys must be lowercase because fromToken lowercases before lookup. A key repeated in a
         * later list overwrites the earlier one.
         */
        listOf("taka", "tk", "tk.", "৳", "টাকা", "bdt").forEach { put(it, "BDT") }
        listOf("dirham", "dirhams", "dhs", "dh", "aed", "দিরহাম", "درهم").forEach { put(it, "AED") }
        listOf("$", "usd", "dollar", "dollars", "ডলার").forEach { put(it, "USD") }
        listOf("rupee", "rupees", "rs", "rs.", "₹", "inr", "রুপি").forEach { put(it, "INR") }
        listOf("pkr").forEach { put(it, "PKR") }
        listOf("riyal", "riyals", "sar", "sr", "ريال", "রিয়াল").forEach { put(it, "SAR") }
        listOf("qar", "qr").forEach { put(it, "QAR") }
        listOf("omr", "baisa").forEach { put(it, "OMR") }
        listOf("kwd", "dinar").forEach { put(it, "KWD") }
        listOf("bhd").forEach { put(it, "BHD") }
        listOf("€", "eur", "euro", "euros").forEach { put(it, "EUR") }
        listOf("£", "gbp", "pound", "pounds").forEach { put(it, "GBP") }
        listOf("¥", "jpy", "yen").forEach { put(it, "JPY") }
        listOf("ringgit", "rm", "myr").forEach { put(it, "MYR") }
        listOf("₱", "peso", "php").forEach { put(it, "PHP") }
        listOf("₺", "lira", "try").forEach { put(it, "TRY") }
        listOf("₦", "naira", "ngn").forEach { put(it, "NGN") }
    }

    /** All ISO currencies the platform supports, sorted by code. */
    fun all(): List<Info> = java.util.Currency.getAvailableCurrencies()
        .map { info(it.currencyCode) }
        .sortedBy { it.code }

    fun info(code: String): Info {
        // Unlike fractionDigits and symbol, this throws IllegalArgumentException for an unknown
        // code.
        val cur = java.util.Currency.getInstance(code.uppercase())
        return Info(
            code = cur.currencyCode,
            name = cur.getDisplayName(java.util.Locale.ENGLISH),
            symbol = symbol(cur.currencyCode),
            fractionDigits = fractionDigits(cur.currencyCode),
        )
    }

    fun normalize(code: String?): String? {
        val upper = code?.trim()?.uppercase() ?: return null
        if (upper.length != 3) return null
        return try { java.util.Currency.getInstance(upper).currencyCode } catch (_: IllegalArgumentException) { null }
    }

    /** Decimal places for an ISO 4217 code (JPY 0, USD 2, BHD 3); defaults to 2 if unknown. */
    fun fractionDigits(code: String): Int = try {
        // The JDK reports -1 for pseudo-currencies with no minor unit, so those fall back to 2.
        val d = java.util.Currency.getInstance(code.uppercase()).defaultFractionDigits
        if (d >= 0) d else 2
    } catch (_: IllegalArgumentException) { 2 }

    fun symbol(code: String): String {
        val upper = code.uppercase()
        // Lookup order is the local table, then the JDK English symbol, then the uppercased code
        // itself.
        return SYMBOLS[upper] ?: try { java.util.Currency.getInstance(upper).getSymbol(java.util.Locale.ENGLISH) } catch (_: Exception) { upper }
    }

    /** A money word/symbol used inside a sentence (e.g. "আমার ৫ ডলার") -> ISO code, or null. */
    fun fromToken(token: String): String? {
        val t = token.trim().lowercase()
        if (t.isEmpty()) return null
        // Aliases win over ISO lookup, so "rs" gives INR even though PKR, LKR and NPR also show
        // Rs.
        ALIASES[t]?.let { return it }
        // Any other three-letter word that is an ISO code resolves to that currency.
        if (t.length == 3 && t.all { it.isLetter() }) return normalize(t)
        return null
    }

    /** Country -> ISO currency, or null if unknown. */
    fun forCountry(countryCode: String): String? = try {
        // Null when the country has no currency. An unsupported country code throws and also
        // yields null.
        java.util.Currency.getInstance(java.util.Locale("", countryCode.uppercase()))?.currencyCode
    } catch (_: Exception) { null }

    /** Decimal-correct FX conversion between minor units. */
    fun convertMinor(amountMinor: Long, from: String, to: String, rate: BigDecimal): Long {
        // A zero or negative rate throws IllegalArgumentException.
        require(rate.signum() > 0) { "Rate must be > 0" }
        // Example: 1234 USD minor units at rate 150.5 to JPY gives 12.34 × 150.5 = 1857.17,
        // rounded HALF_UP to 0 places, so 1857.
        val major = BigDecimal.valueOf(amountMinor).movePointLeft(fractionDigits(from))
        // longValueExact throws ArithmeticException if the result exceeds the Long range.
        return major.multiply(rate, MathContext.DECIMAL128)
            .setScale(fractionDigits(to), RoundingMode.HALF_UP)
            .movePointRight(fractionDigits(to))
            .longValueExact()
    }
}
