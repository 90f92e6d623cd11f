package com.renvato.angu.domain.pricing

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Pricing maths for quotations — all amounts are **minor units**.
 * Quantity is passed as a **decimal string** to keep fractional quantities
 * exact (e.g. `"1.5"`).
 */
object LinePricing {

    /** Decimal context for quantity × rate. */
    private val MC = MathContext(34, RoundingMode.HALF_UP)

    data class LineInput(
        /** Decimal string, e.g. `"1.25"`. */
        val quantity: String,
        /** Selling price per unit, in minor units. >= 0. */
        val rateMinor: Long,
        /** Per-line discount, in minor units. >= 0 and <= gross. */
        val discountMinor: Long = 0L,
    )

    data class LineResult(
        val quantity: BigDecimal,
        val rateMinor: Long,
        val discountMinor: Long,
        /** quantity × rateMinor, rounded to the nearest minor unit. */
        val grossMinor: Long,
        /** gross − discount. */
        val lineTotalMinor: Long,
    )

    data class DocumentTotals(
        val subtotalMinor: Long,
        /** Header-level discount applied after summing line totals. */
        val discountMinor: Long,
        val taxMinor: Long,
        val totalMinor: Long,
    )

    /**
     * @throws IllegalArgumentException on invalid quantity, negative rate or
     *         discount, or line discount greater than gross.
     */
    fun computeLine(input: LineInput): LineResult {
        require(input.rateMinor >= 0) { "rateMinor must be >= 0" }
        require(input.discountMinor >= 0) { "discountMinor must be >= 0" }

        val quantity = parseQuantity(input.quantity)
        require(quantity >= BigDecimal.ZERO) { "quantity must be >= 0" }

        // Rounds the product to whole minor units before the discount is applied. For example,
        // "1.5" × 333 = 499.5 becomes 500. longValueExact throws ArithmeticException if the result
        // exceeds the Long range.
        val gross = quantity
            .multiply(BigDecimal.valueOf(input.rateMinor), MC)
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()

        // The check uses the rounded gross, so a discount equal to it leaves a zero line total.
        require(input.discountMinor <= gross) {
            "discountMinor ${input.discountMinor} exceeds gross $gross"
        }

        val lineTotal = gross - input.discountMinor
        return LineResult(
            quantity = quantity,
            rateMinor = input.rateMinor,
            discountMinor = input.discountMinor,
            grossMinor = gross,
            lineTotalMinor = lineTotal,
        )
    }

    fun computeDocumentTotals(
        lineTotalsMinor: List<Long>,
        headerDiscountMinor: Long = 0L,
        taxMinor: Long = 0L,
    ): DocumentTotals {
        require(headerDiscountMinor >= 0) { "headerDiscountMinor must be >= 0" }
        require(taxMinor >= 0) { "taxMinor must be >= 0" }

        val subtotal = lineTotalsMinor.sum()
        require(headerDiscountMinor <= subtotal) {
            "headerDiscountMinor $headerDiscountMinor exceeds subtotal $subtotal"
        }
        // Tax is added after the header discount. For example, 1000 − 100 + 50 = 950.
        val total = subtotal - headerDiscountMinor + taxMinor
        return DocumentTotals(
            subtotalMinor = subtotal,
            discountMinor = headerDiscountMinor,
            taxMinor = taxMinor,
            totalMinor = total,
        )
    }

    /** Parse a trimmed decimal string; empty or invalid → [IllegalArgumentException]. */
    fun parseQuantity(raw: String): BigDecimal {
        val trimmed = raw.trim()
        require(trimmed.isNotEmpty()) { "quantity required" }
        return try {
            // The 34-digit context rounds longer inputs. Signed and exponent forms such as "1E2"
            // parse, so a negative sign is rejected only by the caller's check.
            BigDecimal(trimmed, MC)
        } catch (e: NumberFormatException) {
            // Rethrown so callers catch a single exception type for bad quantities.
            throw IllegalArgumentException("Invalid quantity '$raw'", e)
        }
    }
}
