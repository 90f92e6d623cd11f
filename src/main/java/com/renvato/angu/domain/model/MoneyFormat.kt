package com.renvato.angu.domain.model

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Display and parsing of monetary amounts stored as INTEGER minors in [baseCurrency]
 * (default AED, 2 decimal places).
 */
object MoneyFormat {
    /** The app's base-currency code. */
    const val CURRENCY_CODE: String = "AED"

    /** Fraction digits of AED (smallest unit 0.01). Currency-specific via [scaleFor]. */
    const val SCALE: Int = 2

    /** Minor units per major unit for AED; per-currency digits come from [CurrencyCatalog]. */
    const val MINOR_PER_MAJOR: Int = 100

    /**
     * Marked volatile so a change made on one thread is seen by readers on other threads.
     */
    @Volatile
    var baseCurrency: String = "AED"
        @JvmName("assignBaseCurrency")
        set(value) {
            // Any code that normalize rejects falls back to AED, so the base currency is never
            // left unset.
            field = CurrencyCatalog.normalize(value) ?: "AED"
        }

    fun setBaseCurrency(code: String) {
        baseCurrency = code
    }

    /** Fraction digits for [currencyCode]. */
    fun scaleFor(currencyCode: String): Int = CurrencyCatalog.fractionDigits(currencyCode)

    /** Render [minorUnits] in [currencyCode] as e.g. "AED 12.50": the upper-cased currency code, then the formatted major amount. */
    fun format(minorUnits: Long, currencyCode: String = baseCurrency): String =
        "${currencyCode.uppercase()} ${formatMajor(minorUnits, currencyCode)}"

    /**
     * Totals kept per currency, as they can't be added together: each formatted and joined with " + ", in map
     * order, or one formatted zero in the default currency when there are none.
     */
    fun formatTotals(minorByCurrency: Map<String, Long>): String = if (minorByCurrency.isEmpty()) format(0) else
        minorByCurrency.entries.joinToString(" + ") { (currency, amount) -> format(amount, currency) }

    /** Symbol-prefixed rendering: the currency symbol, a space, then the formatted major amount. */
    fun formatWithSymbol(minorUnits: Long, currencyCode: String = baseCurrency): String =
        "${CurrencyCatalog.symbol(currencyCode)} ${formatMajor(minorUnits, currencyCode)}"

    fun formatMajor(minorUnits: Long, currencyCode: String = baseCurrency): String {
        // The scale comes from the currency, so a zero-digit currency prints with no decimal
        // point.
        val scale = scaleFor(currencyCode)
        // The move is exact (e.g. 1234567 minors at scale 2 gives 12345.67), so UNNECESSARY never
        // throws here.
        val major = BigDecimal.valueOf(minorUnits).movePointLeft(scale)
            .setScale(scale, RoundingMode.UNNECESSARY)
        val pattern = if (scale == 0) "#,##0" else "#,##0." + "0".repeat(scale)
        // Locale.US fixes "," grouping and "." decimals whatever the device locale, e.g.
        // "12,345.67".
        return DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(major)
    }

    /**
     * Render minor-unit amount for **pre-filling an editable input** (no thousands separators,
     * Western digits, "." decimal separator, uses the currency's fraction digits).
     * Example: `500` minors in AED → "5.00".
     */
    fun formatMajorForInput(minorUnits: Long, currencyCode: String = baseCurrency): String {
        val scale = scaleFor(currencyCode)
        return BigDecimal.valueOf(minorUnits).movePointLeft(scale)
            .setScale(scale, RoundingMode.UNNECESSARY).toPlainString()
    }

    /**
     * Parse a user-typed major amount string into INTEGER minors for [currencyCode].
     * Accepts "12", "12.50", "0.5", digits converted by [Digits.toAscii] and "," / "_"
     * grouping; rejects more fraction digits than the currency supports, negatives, garbage.
     */
    fun parseMajorToMinor(raw: String, currencyCode: String = baseCurrency): Long {
        val scale = scaleFor(currencyCode)
        val normalized = parseDecimal(raw)
        // More fraction digits than the currency allows is invalid — reject rather than round.
        val scaled = try {
            // UNNECESSARY throws instead of rounding: "12.5" becomes 12.50, and "12.500" passes
            // because only zeros are dropped.
            normalized.setScale(scale, RoundingMode.UNNECESSARY)
        } catch (e: ArithmeticException) {
            throw IllegalArgumentException(
                "Amount must have at most $scale decimal places: '$raw'",
                e,
            )
        }
        // For example, 12.50 gives 1250. An amount too large for Long throws ArithmeticException,
        // which is not wrapped here.
        return scaled.movePointRight(scale).longValueExact()
    }

    /** Lenient variant: round half-up to the currency's fraction digits. */
    fun parseMajorToMinorHalfUp(raw: String, currencyCode: String = baseCurrency): Long {
        val scale = scaleFor(currencyCode)
        // Half-up rounding means "0.005" at scale 2 gives 1 minor.
        return parseDecimal(raw)
            .setScale(scale, RoundingMode.HALF_UP)
            .movePointRight(scale)
            .longValueExact()
    }

    /**
     * Convenience: convert a major-unit [BigDecimal] to integer minors.
     * Uses round-half-up.
     */
    fun majorToMinorHalfUp(major: BigDecimal, currencyCode: String = baseCurrency): Long {
        val scale = scaleFor(currencyCode)
        return major.setScale(scale, RoundingMode.HALF_UP)
            .movePointRight(scale)
            .longValueExact()
    }

    /**
     * Core decimal parser shared by both round modes. Returns a non-negative BigDecimal.
     */
    private fun parseDecimal(raw: String): BigDecimal {
        // Commas and underscores are removed wherever they appear, so "1,2" parses as 12.
        val cleaned = Digits.toAscii(raw).trim()
            .replace(",", "")
            .replace("_", "")

        if (cleaned.isEmpty()) {
            throw IllegalArgumentException("Amount required")
        }

        val normalized = try {
            // MC keeps 34 significant digits, so longer input is rounded before the scale checks.
            BigDecimal(cleaned, MC)
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Invalid amount '$raw'", e)
        }

        // "-0" has signum 0, so it is accepted as zero.
        if (normalized.signum() < 0) {
            throw IllegalArgumentException("Amount must be >= 0")
        }
        return normalized
    }

    /**
     * Compute line-gross minors for `quantity × rateMinor`, rounded half-up to the nearest minor.
     * quantity is a decimal string (supports fractional like "2.5").
     */
    fun lineGrossMinor(quantity: String, rateMinor: Long): Long {
        require(rateMinor >= 0) { "rateMinor must be >= 0" }
        // Unlike parseDecimal, this path keeps native digits and separators, and bad input throws
        // NumberFormatException.
        val qty = BigDecimal(quantity.trim(), MC)
        require(qty.signum() >= 0) { "quantity must be >= 0" }
        val gross = qty.multiply(BigDecimal.valueOf(rateMinor), MC)
        // For example, "2.5" × 399 = 997.5, which rounds half-up to 998.
        return gross.setScale(0, RoundingMode.HALF_UP).longValueExact()
    }

    /**
     * MC is 34-digit precision with HALF_UP, the same as IEEE decimal128.
     */
    private val MC = MathContext(34, RoundingMode.HALF_UP)
}
