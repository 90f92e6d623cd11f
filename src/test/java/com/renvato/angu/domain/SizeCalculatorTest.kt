/*
 * Checks SizeCalculator across its rate bases: area in square feet or square metres, running
 * length, and per-piece pricing. It also covers discount capping and input validation. Each case
 * builds a SizeInput and reads back the rounded measurement, quantity, subtotal, discount and
 * total in minor units, along with the text steps that describe unit conversions. bd shortens
 * BigDecimal literals. Expected measurements carry scale 2 because assertEquals on BigDecimal also
 * compares scale.
 */
package com.renvato.angu.domain

import com.renvato.angu.domain.calc.LengthUnit
import com.renvato.angu.domain.calc.RateBasis
import com.renvato.angu.domain.calc.SizeCalculator
import com.renvato.angu.domain.calc.SizeInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

class SizeCalculatorTest {
    private fun bd(s: String) = BigDecimal(s)

    @Test
    fun areaInFeetConvertsInchesOnceAndPricesPieces() {
        val r = SizeCalculator.calculate(
            SizeInput("Curtain", bd("6"), LengthUnit.FT, bd("30"), LengthUnit.INCH, pieces = bd("2"),
                rateMinor = 1250, basis = RateBasis.PER_SQFT, currencyCode = "AED"),
        )
        assertEquals(bd("15.00"), r.measurement) // 6 ft × 2.5 ft
        assertEquals("30", r.quantityText)
        assertEquals(37_500, r.subtotalMinor)
        assertEquals(37_500, r.totalMinor)
        assertTrue(r.steps.any { it.startsWith("30 in = 2.5 ft") })
        assertTrue(r.steps.none { it.startsWith("6 ft =") })
    }

    @Test
    fun metricAreaRunningLengthAndPieceBases() {
        val sqm = SizeCalculator.calculate(
            SizeInput("Glass", bd("150"), LengthUnit.CM, bd("2"), LengthUnit.M, rateMinor = 10_000, basis = RateBasis.PER_SQM),
        )
        assertEquals(bd("3.00"), sqm.measurement)
        assertEquals(30_000, sqm.totalMinor)

        val rft = SizeCalculator.calculate(
            SizeInput("Rail", bd("1"), LengthUnit.M, rateMinor = 100, basis = RateBasis.PER_RFT),
        )
        assertEquals(bd("3.28"), rft.measurement) // 1 m = 3.2808 ft, rounded 2 dp
        // 3.28 ft at 100 gives 328.
        assertEquals(328, rft.totalMinor)

        val pcs = SizeCalculator.calculate(
            SizeInput("Knob", pieces = bd("4"), rateMinor = 250, basis = RateBasis.PER_PIECE, discountMinor = 100),
        )
        assertEquals(bd("4"), pcs.quantity)
        assertEquals(1_000, pcs.subtotalMinor)
        assertEquals(900, pcs.totalMinor)
    }

    @Test
    fun discountIsCappedAtSubtotal() {
        val r = SizeCalculator.calculate(
            SizeInput("Knob", rateMinor = 500, basis = RateBasis.PER_PIECE, discountMinor = 9_999),
        )
        assertEquals(500, r.discountMinor)
        assertEquals(0, r.totalMinor)
    }

    @Test
    fun missingOrInvalidInputsAreRejected() {
        // fails checks both the exception type and its exact message, so any change to the message
        // text breaks these checks.
        fun fails(input: SizeInput, message: String) =
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { SizeCalculator.calculate(input) }.message)
        fails(SizeInput("x", bd("1"), width = bd("1")), "Rate missing")
        fails(SizeInput("x", bd("1"), width = bd("1"), rateMinor = -1), "Rate must be >= 0")
        // Zero pieces are rejected even though the size and rate are valid.
        fails(SizeInput("x", bd("1"), width = bd("1"), rateMinor = 1, pieces = BigDecimal.ZERO), "Quantity must be > 0")
        fails(SizeInput("x", width = bd("1"), rateMinor = 1), "Length missing")
        // On the default basis, a length alone is not enough and a width is demanded.
        fails(SizeInput("x", bd("1"), rateMinor = 1), "Width missing")
        fails(SizeInput("x", bd("-1"), width = bd("1"), rateMinor = 1), "Size must be > 0")
        // Under PER_RM with no sizes at all, the reported problem is the missing length.
        fails(SizeInput("x", rateMinor = 1, basis = RateBasis.PER_RM), "Length missing")
    }
}
