/*
 * Tests the formula evaluator and line pricing. SafeFormulaEvaluator reports bad expressions as
 * Result values instead of throwing. ok and err cast a Result to the expected branch, so getting
 * the other branch fails the test with a ClassCastException. LinePricing, in contrast, throws
 * IllegalArgumentException on bad input. Decimal results are compared with compareTo, so a scale
 * difference such as 12 against 12.00 does not fail a check.
 */
package com.renvato.angu.domain

import com.renvato.angu.domain.formula.SafeFormulaEvaluator
import com.renvato.angu.domain.formula.SafeFormulaEvaluator.Result
import com.renvato.angu.domain.pricing.LinePricing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

class FormulaAndPricingTest {
    private fun ok(r: Result) = (r as Result.Ok).value
    private fun err(r: Result) = (r as Result.Err).message

    @Test
    fun evaluatesVariablesPrecedenceAndFunctions() {
        val vars = mapOf("width" to BigDecimal("2.5"), "height" to BigDecimal("4"))
        // 2.5 × 4 + 2 = 12 shows that multiplication binds before addition.
        assertEquals(0, BigDecimal("12").compareTo(ok(SafeFormulaEvaluator.evaluate("width * height + 2", vars))))
        // ceil(−1.5) is −1 and max(0, −3) is 0, so −1 + 0 × 2 = −1.
        assertEquals(0, BigDecimal("-1").compareTo(ok(SafeFormulaEvaluator.evaluate("ceil(-1.5) + max(0, -3) * 2"))))
        // 2.5 × 5 = 12.5 comes back as 1250 minor units.
        assertEquals(0, BigDecimal("1250").compareTo(ok(SafeFormulaEvaluator.evaluateToMinorUnits("width * 5", vars))))
        // The function name round is not reported as a variable, and the repeated width collapses
        // into the set.
        assertEquals(setOf("width", "height"), SafeFormulaEvaluator.referencedVariables("width*height+round(width)"))
    }

    @Test
    fun reportsErrorsInsteadOfThrowing() {
        assertEquals("Empty expression", err(SafeFormulaEvaluator.evaluate("  ")))
        assertEquals("Division by zero", err(SafeFormulaEvaluator.evaluate("1/0")))
        assertEquals("Unknown variable 'w'", err(SafeFormulaEvaluator.evaluate("w+1")))
        // Two numbers with no operator, a wrong argument count and an unknown character are
        // checked only by message prefix or fragment.
        assertTrue(err(SafeFormulaEvaluator.evaluate("1 2")).startsWith("Unexpected token"))
        assertTrue(err(SafeFormulaEvaluator.evaluate("abs(1, 2)")).contains("expects 1"))
        assertTrue(err(SafeFormulaEvaluator.evaluate("2 # 3")).startsWith("Illegal character"))
    }

    @Test
    fun validateChecksDeclaredNamesAndToleratesZeroDivision() {
        // validate checks names against the declared set. It accepts 1/w and yields zero, where
        // evaluate reports division by zero.
        assertEquals("Undeclared variable 'h'", err(SafeFormulaEvaluator.validate("w*h", setOf("w"))))
        assertEquals("Unknown function 'sqrt'", err(SafeFormulaEvaluator.validate("sqrt(w)", setOf("w"))))
        assertEquals(0, BigDecimal.ZERO.compareTo(ok(SafeFormulaEvaluator.validate("1/w", setOf("w")))))
    }

    @Test
    fun linePricingRoundsGrossThenAppliesDiscountAndTax() {
        // 1.5 × 333 = 499.5 rounds to a gross of 500, and the discount of 100 then leaves 400.
        val line = LinePricing.computeLine(LinePricing.LineInput("1.5", 333, 100))
        assertEquals(500, line.grossMinor)
        assertEquals(400, line.lineTotalMinor)
        // The subtotal is 600 + 400 = 1000, and the total is 1000 − 100 + 50 = 950.
        val totals = LinePricing.computeDocumentTotals(listOf(600, 400), headerDiscountMinor = 100, taxMinor = 50)
        assertEquals(1000, totals.subtotalMinor)
        assertEquals(950, totals.totalMinor)
    }

    @Test
    fun linePricingRejectsBadInput() {
        // The rejected cases are non-numeric, blank and negative quantity; a negative rate; a
        // discount of 101 above the 100 gross; a header discount above the subtotal; and a
        // negative tax. Each lambda runs inside its own assertThrows.
        listOf(
            { LinePricing.computeLine(LinePricing.LineInput("abc", 1)) },
            { LinePricing.computeLine(LinePricing.LineInput(" ", 1)) },
            { LinePricing.computeLine(LinePricing.LineInput("-1", 1)) },
            { LinePricing.computeLine(LinePricing.LineInput("1", -1)) },
            { LinePricing.computeLine(LinePricing.LineInput("1", 100, 101)) },
            { LinePricing.computeDocumentTotals(listOf(100), headerDiscountMinor = 101) },
            { LinePricing.computeDocumentTotals(listOf(100), taxMinor = -1) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
