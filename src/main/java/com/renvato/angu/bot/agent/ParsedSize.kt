package com.renvato.angu.bot.agent

import com.renvato.angu.domain.calc.LengthUnit
import com.renvato.angu.domain.calc.RateBasis
import java.math.BigDecimal

/** A parsed size; units are always concrete. */
data class ParsedSize(
    val item: String?,
    val length: BigDecimal?,
    val lengthUnit: LengthUnit,
    val width: BigDecimal?,
    val widthUnit: LengthUnit,
    val pieces: BigDecimal,
    /** Rate in major units. */
    val rateMajor: BigDecimal?,
    val basis: RateBasis,
)
