/*
 * Turns one sized line item into a quantity and a money breakdown. `calculate` first validates the
 * input. It then picks a measurement by rate basis: an area for the per-square bases, a length for
 * the per-running bases, or one for per piece. Each length goes through `convert` into feet or
 * meters, and the measurement is multiplied by pieces, priced with `MoneyFormat.lineGrossMinor`,
 * and reduced by a capped discount. One mutable `steps` list is passed into `convert` and appended
 * to in call order, so the log reads in calculation order.
 */
package com.renvato.angu.domain.calc

import com.renvato.angu.domain.model.MoneyFormat
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Drops trailing zeros for display, so 2.50 prints as "2.5" and 1E+2 prints as "100" rather than
 * in exponent form.
 */
private fun fmt(b: BigDecimal): String = b.stripTrailingZeros().toPlainString()

/**
 * Size calculator. All math is BigDecimal (in the chosen unit), all money is
 * integer minor units.
 *
 * Rounding rule: each unit measurement is rounded to 2 decimal places
 * (HALF_UP) before computing the line quantity, so displayed numbers
 * reproduce exactly.
 *
 * NEVER silently double-converts: each length is converted to exactly one
 * basis unit (ft or m) once, using the input's own declared unit.
 */
object SizeCalculator {

    /** Measurement rounding scale (HALF_UP). */
    const val MEASURE_SCALE = 2

    // `divide` without a `MathContext` throws on non-terminating results such as 1 / 12, so every
    // division here uses 34-digit `DECIMAL128`.
    private val MC = MathContext.DECIMAL128
    private val FT_IN_M = BigDecimal("0.3048")

    /** Convert a length value into feet using its declared unit. */
    fun toFeet(v: BigDecimal, u: LengthUnit): BigDecimal = when (u) {
        LengthUnit.FT -> v
        // For example, 18 inches / 12 = 1.5 ft.
        LengthUnit.INCH -> v.divide(BigDecimal(12), MC)
        LengthUnit.M -> v.divide(FT_IN_M, MC)
        LengthUnit.CM -> v.divide(BigDecimal("30.48"), MC)
        LengthUnit.MM -> v.divide(BigDecimal("304.8"), MC)
    }

    /** Convert a length value into meters using its declared unit. */
    fun toMeters(v: BigDecimal, u: LengthUnit): BigDecimal = when (u) {
        LengthUnit.M -> v
        LengthUnit.CM -> v.divide(BigDecimal(100), MC)
        LengthUnit.MM -> v.divide(BigDecimal(1000), MC)
        LengthUnit.FT -> v.multiply(FT_IN_M, MC)
        LengthUnit.INCH -> v.multiply(BigDecimal("0.0254"), MC)
    }

    /** Convert one length into the basis unit, logging the conversion. */
    private fun convert(
        steps: MutableList<String>,
        v: BigDecimal,
        u: LengthUnit,
        metric: Boolean,
    ): BigDecimal {
        val out = if (metric) toMeters(v, u) else toFeet(v, u)
        val target = if (metric) "m" else "ft"
        // A step is logged only when the declared unit's label differs from the target label, so a
        // value already in the basis unit adds no line.
        if (u.label != target) {
            // The 4-dp rounding is for display only; the returned value keeps full precision.
            steps.add("${fmt(v)} ${u.label} = ${fmt(out.setScale(4, RoundingMode.HALF_UP))} $target")
        }
        return out
    }

    fun calculate(input: SizeInput): SizeBreakdown {
        val rate = requireNotNull(input.rateMinor) { "Rate missing" }
        require(rate >= 0) { "Rate must be >= 0" }
        require(input.pieces.signum() > 0) { "Quantity must be > 0" }
        require(input.discountMinor >= 0) { "Discount must be >= 0" }
        val cur = input.currencyCode
        val steps = mutableListOf<String>()

        val measurement: BigDecimal = when (input.basis) {
            RateBasis.PER_SQFT, RateBasis.PER_SQM -> {
                val metric = input.basis == RateBasis.PER_SQM
                val l = requireNotNull(input.length) { "Length missing" }
                val w = requireNotNull(input.width) { "Width missing" }
                require(l.signum() > 0 && w.signum() > 0) { "Size must be > 0" }
                val lc = convert(steps, l, input.lengthUnit, metric)
                val wc = convert(steps, w, input.widthUnit, metric)
                // Only the product is rounded, not each converted side; for example, 100 cm × 50
                // cm on the metric basis gives 1 × 0.5 = 0.50 sq m.
                val area = lc.multiply(wc, MC)
                    .setScale(MEASURE_SCALE, RoundingMode.HALF_UP)
                val u = if (metric) "sq m" else "sq ft"
                steps.add(
                    "${fmt(lc.setScale(4, RoundingMode.HALF_UP))} × " +
                        "${fmt(wc.setScale(4, RoundingMode.HALF_UP))} = " +
                        "${area.toPlainString()} $u (rounded $MEASURE_SCALE dp, half-up)",
                )
                area
            }
            RateBasis.PER_RFT, RateBasis.PER_RM -> {
                val metric = input.basis == RateBasis.PER_RM
                val l = requireNotNull(input.length) { "Length missing" }
                require(l.signum() > 0) { "Size must be > 0" }
                val lc = convert(steps, l, input.lengthUnit, metric)
                    .setScale(MEASURE_SCALE, RoundingMode.HALF_UP)
                val u = if (metric) "m" else "ft"
                steps.add("Length = ${lc.toPlainString()} $u")
                lc
            }
            // Per piece needs no length or width, and the quantity equals the piece count.
            RateBasis.PER_PIECE -> BigDecimal.ONE
        }

        val qty = measurement.multiply(input.pieces, MC)
        // `compareTo` treats 1.00 as one, so this line is skipped for a single piece and for
        // per-piece rates.
        if (input.pieces.compareTo(BigDecimal.ONE) != 0 &&
            input.basis != RateBasis.PER_PIECE
        ) {
            steps.add("${measurement.toPlainString()} × ${fmt(input.pieces)} pcs = ${fmt(qty)} ${input.basis.label}")
        }

        // `qty` is not rounded again, so 0.50 sq m × 3 pcs is priced as 1.50.
        val subtotal = MoneyFormat.lineGrossMinor(qty.toPlainString(), rate)
        steps.add(
            "${fmt(qty)} × ${MoneyFormat.format(rate, cur)}/${input.basis.label} = " +
                MoneyFormat.format(subtotal, cur),
        )
        // The discount is capped at the subtotal so the total cannot go negative; for example,
        // subtotal 500 with discount 800 gives discount 500 and total 0.
        val discount = input.discountMinor.coerceAtMost(subtotal)
        val total = subtotal - discount
        if (discount > 0) {
            steps.add("Discount −${MoneyFormat.format(discount, cur)}")
        }
        steps.add("Total = ${MoneyFormat.format(total, cur)}")

        return SizeBreakdown(
            input,
            measurement,
            qty,
            rate,
            subtotal,
            discount,
            total,
            steps,
        )
    }
}
