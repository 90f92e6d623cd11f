package com.renvato.angu.domain.stock

import java.math.BigDecimal

/**
 * Decimal stock quantity arithmetic for quantities stored as plain **String** values.
 * String quantities are converted to [BigDecimal] here.
 */
object StockMath {

    /** Parse a decimal String; null or blank → ZERO. Non-numeric input fails loud. */
    fun parse(value: String?): BigDecimal {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return BigDecimal.ZERO
        return try {
            // Exponent forms such as "1E+3" are accepted.
            BigDecimal(raw)
        } catch (e: NumberFormatException) {
            error("Invalid decimal quantity: '$value'")
        }
    }

    /** Canonical plain-string form of a quantity (drops trailing zeros). */
    fun format(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    /** available = physical − reserved. */
    fun available(physical: String, reserved: String): BigDecimal =
        parse(physical).subtract(parse(reserved))

    /**
     * The result is not floored: "10.5" and "3" give "7.5", while "2" and "5" give "-3".
     */
    fun availableFormatted(physical: String, reserved: String): String =
        format(available(physical, reserved))

    /**
     * Apply a signed delta to a physical balance. Fails closed: a result below zero throws
     * rather than clamping.
     */
    fun applyPhysicalDelta(physical: String, delta: String): String {
        val result = parse(physical).add(parse(delta))
        // "5" plus "-7" would be -2, so this throws IllegalArgumentException.
        require(result >= BigDecimal.ZERO) { "Stock cannot go negative (would be $result)" }
        return format(result)
    }

    /**
     * Signed physical delta for a movement's [type]:
     * PURCHASE/RECEIVE/RETURN add [quantityAbsolute], ISSUE/WASTE subtract it, COUNT and ADJUST
     * use [quantityAbsolute] as given, and any other type adds it.
     */
    fun signedDeltaForType(type: String, quantityAbsolute: String): String {
        // abs() drops the caller's sign, so PURCHASE "-3" still adds 3.
        val quantity = parse(quantityAbsolute).abs()
        // Type matching ignores case. COUNT and ADJUST keep the caller's sign, and unknown types
        // add.
        val delta = when (type.uppercase()) {
            "PURCHASE", "RECEIVE", "RETURN" -> quantity
            "ISSUE", "WASTE" -> quantity.negate()
            "COUNT" -> parse(quantityAbsolute) // absolute target
            "ADJUST" -> parse(quantityAbsolute) // already-signed adjustment
            else -> quantity
        }
        // Trailing zeros are stripped: "2.500" becomes "2.5".
        return format(delta)
    }
}
