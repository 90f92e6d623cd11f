package com.renvato.angu.domain.model

/**
 * Typed wrapper around INTEGER minor units for safer
 * money arithmetic in domain code.
 */
@JvmInline
value class MoneyMinor(val minorUnits: Long) {
    /**
     * Long addition and subtraction wrap silently on overflow.
     */
    operator fun plus(other: MoneyMinor): MoneyMinor = MoneyMinor(minorUnits + other.minorUnits)
    operator fun minus(other: MoneyMinor): MoneyMinor = MoneyMinor(minorUnits - other.minorUnits)
}
