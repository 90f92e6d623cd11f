package com.renvato.angu.domain.calc

import com.renvato.angu.domain.model.MoneyFormat
import java.math.BigDecimal

/** One sized line item. Sizes keep the unit the user typed; conversion to the
 *  basis unit happens exactly once in SizeCalculator. */
data class SizeInput(
    val item: String,
    val length: BigDecimal? = null,
    val lengthUnit: LengthUnit = LengthUnit.FT,
    val width: BigDecimal? = null,
    val widthUnit: LengthUnit = lengthUnit,
    val pieces: BigDecimal = BigDecimal.ONE,
    val rateMinor: Long? = null,
    val basis: RateBasis = RateBasis.PER_SQFT,
    val discountMinor: Long = 0,
    val currencyCode: String = MoneyFormat.baseCurrency,
)
