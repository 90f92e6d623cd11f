/*
 * Follows a product formula from definition to quotation through the service layer, and checks
 * that formula edits and measurement inputs are validated. A formula declares its variables, and a
 * product names it as its default. A measurement for that product evaluates the formula from the
 * values given, filling in variable defaults, and the measurement then seeds a quotation.
 */
package com.renvato.angu.services

import com.renvato.angu.data.repository.FormulaVariableInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CatalogueServicesTest : ServiceTest() {
    @Test
    fun measurementFromAProductFormulaBecomesAQuotation() = test {
        // h has a default of 2, so only w is supplied. 2.5 × 2 = 5 becomes the line quantity, and
        // the recorded JSON includes the defaulted h.
        val vars = listOf(FormulaVariableInput("w", "Width"), FormulaVariableInput("h", "Height", defaultValue = "2"))
        val formula = c.formulaService.create("Area", "w * h", vars, code = "AREA")
        val product = c.productService.create("Blind", 1_500, defaultFormulaId = formula.formula.id)
        val m = c.measurementService.createForProduct(customer(), product.id, mapOf("w" to "2.5"), locationLabel = "Kitchen")
        val line = m.lines.single()
        assertEquals(listOf("Blind", "5", """{"w":"2.5","h":"2"}"""), listOf(line.name, line.quantity, line.inputVariablesJson))
        val q = c.quotationService.createFromMeasurement(m.measurement.id, c.measurementRepository, "AED")
        // 5 × 1,500 = 7,500. The description joins the product name and the location label.
        assertEquals(listOf("Blind — Kitchen" to 7_500L), q.items.map { it.description to it.lineTotalMinor })
    }

    @Test
    fun formulaRulesRejectBadSavesAndInputs() = test {
        val formula = c.formulaService.create("Area", "w * h", listOf(FormulaVariableInput("w", "W"), FormulaVariableInput("h", "H")))
        // An expression using d, which is not a declared variable, is refused. A valid update
        // keeps the id and changes the stored expression.
        assertThrows(IllegalStateException::class.java) { test { c.formulaService.update(formula.formula.id, "Area", "w * d", formula.variables.map { FormulaVariableInput(it.name, it.label) }) } }
        val updated = c.formulaService.update(formula.formula.id, "Area x2", "w * h * 2", listOf(FormulaVariableInput("w", "W"), FormulaVariableInput("h", "H")))
        assertEquals("w * h * 2", c.formulaService.getFormula(updated.formula.id)!!.formula.expression)
        val product = c.productService.create("Glass", 100, defaultFormulaId = formula.formula.id)
        // The formula has no default for h, so supplying only w fails. A product with no formula
        // and no inputs also fails.
        assertThrows(IllegalStateException::class.java) { test { c.measurementService.createForProduct(customer(), product.id, mapOf("w" to "1")) } }
        assertThrows(IllegalStateException::class.java) { test { c.measurementService.createForProduct(customer(), c.productService.create("Rod", 1).id, emptyMap()) } }
    }
}
