/*
 * Works through products, formulas and measurements by clicking through MainActivity and the More
 * hub. Some data is set up directly through the container's services first. After each screen
 * action the test waits for the UI message and then reads the services' stores to check what was
 * kept. Amounts are typed in AED and stored in minor units.
 */
package com.renvato.angu.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.renvato.angu.data.repository.FormulaVariableInput
import com.renvato.angu.data.repository.MeasurementLineInput
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test

/** Catalogue and measurement jobs through MainActivity and the navigation. */
class CatalogueTest : AppTest() {
    /**
     * A formula multiplying w by h, with h ordered after w, and a product priced at 1000 per sqm
     * that uses it by default. Returns the product's id.
     */
    private suspend fun areaProduct(): Long {
        val f = container.formulaService.create("Area", "w*h", listOf(
            FormulaVariableInput("w", "Width"), FormulaVariableInput("h", "Height", sortOrder = 1)), code = "AREA").formula
        return container.productService.create("Blind", rateMinor = 1000, unitLabel = "sqm", defaultFormulaId = f.id).id
    }

    @Test
    fun productIsAddedThenEditedWithAFormula() = test {
        val area = container.formulaService.create("Area", "w", listOf(FormulaVariableInput("w", "Width")), code = "AREA").formula
        openMore("Products")
        click("Add Product")
        type("Product Name", "Roller")
        // "12.50" is stored as 1250 minor units.
        type("Selling Rate (AED)", "12.50")
        // Opens the formula dropdown and picks the Area formula made above.
        click("▾")
        click("Area")
        click("Save Product")
        waitFor("Saved Roller")
        // After saving, the same form switches to editing the saved product, so the rename updates
        // it. single() shows that no second product was added.
        compose.onNodeWithText("Edit Product").assertExists()
        type("Product Name", "Roller blind")
        click("Save Product")
        waitFor("Saved Roller blind")
        val p = container.productService.observeProducts().first().single()
        assertEquals(listOf("Roller blind", 1250L, area.id), listOf(p.name, p.rateMinor, p.defaultFormulaId))
    }

    @Test
    fun twoProductsAddedOneAfterTheOtherAreBothStored() = test {
        openMore("Products")
        listOf("Velvet drape", "Brass tie-back").forEach { name ->
            click("Add Product")
            type("Product Name", name)
            type("Selling Rate (AED)", "10")
            click("Save Product")
            waitFor("Saved $name")
            // Leaves the form so the next Add Product starts empty; both names must be stored.
            click("Cancel")
        }
        assertEquals(setOf("Velvet drape", "Brass tie-back"), container.productService.observeProducts().first().map { it.name }.toSet())
    }

    @Test
    fun twoFormulasAddedOneAfterTheOtherAreBothStored() = test {
        openMore("Formulas")
        listOf("Area", "Length").forEach { name ->
            click("New formula")
            type("Formula name", name)
            type("Expression Example", "width")
            click("Save formula")
            waitFor("Saved $name")
            click("Back")
        }
        assertEquals(setOf("Area", "Length"), container.formulaService.observeFormulas().first().map { it.name }.toSet())
    }

    @Test
    fun formulaIsTestedAndSavedAndABadExpressionShowsItsError() = test {
        openMore("Formulas")
        click("New formula")
        type("Formula name", "Area")
        type("Expression Example", "width*height")
        type("Test value", "2")
        click("+ Add variable")
        // Index 1 targets the fields of the variable row just added.
        type("Variable name Example: length", "height", 1)
        type("Label Example: Length", "Height", 1)
        type("Test value", "3", 1)
        click("Test formula")
        // 2 × 3 = 6.
        waitFor("Result: 6")
        click("Save formula")
        waitFor("Saved Area")
        val saved = container.formulaService.observeFormulas().first().single()
        assertEquals(listOf("width", "height"), container.formulaRepository.getVariables(saved.id).map { it.name })
        // Changing the expression to use a variable that is not declared shows an error on
        // testing.
        type("Expression Example", "width*depth")
        click("Test formula")
        waitFor("Unknown variable 'depth'")
    }

    @Test
    fun measurementWithTwoLinesShowsLiveQuantityAndPriceAndIsSaved() = test {
        container.customerRepository.addCustomer("Rahim", phone = "0555")
        areaProduct()
        openMore("Measurements")
        click("New")
        click("▾")
        click("Rahim")
        // Index 1 is the second dropdown, the product; the formula's labels then appear as input
        // fields.
        click("▾", index = 1)
        click("Blind")
        waitFor("Enter Width")
        type("Width", "2")
        compose.onNodeWithText("Enter Height").assertExists()
        type("Height", "3")
        // 2 × 3 = 6 sqm; at 1000 per sqm that is AED 60.00.
        waitFor("6 sqm")
        compose.onNodeWithText("AED 60.00").assertExists()
        type("Location", "North")
        click("Add item")
        type("Width", "1.5")
        // 1.5 × 3 = 4.5 only if the height of 3 is still in its field after Add item.
        waitFor("4.5 sqm")
        type("Location", "West")
        click("Add item")
        click("Save measurement")
        waitFor("(2 item(s))")
        val m = container.measurementService.observeAll().first().single()
        assertEquals(listOf("North" to "6", "West" to "4.5"),
            container.measurementService.getDetail(m.id)!!.lines.map { it.locationLabel to it.quantity })
    }

    @Test
    fun measurementDetailShowsItsLinesAndMakesAQuotation() = test {
        val cid = container.customerRepository.addCustomer("Rahim")
        val pid = areaProduct()
        container.measurementService.createWithLines(cid, listOf(
            MeasurementLineInput("Blind", "2.50", productId = pid, locationLabel = "North", rateMinor = 1000)), "Hall")
        openMore("Measurements")
        click("Hall")
        waitFor("Customer: Rahim")
        listOf("North", "2.5", "AED 25.00").forEach { compose.onNodeWithText(it).assertExists() }
        click("Create quotation")
        click("Open quotation")
        waitFor("Status: DRAFT")
        compose.onNodeWithText("Total AED 25.00").assertExists()
        assertEquals(listOf(2500L), container.quotationService.observeQuotations().first().map { it.totalMinor })
    }

    @Test
    fun productWithABadRateIsRefusedAndNotStored() = test {
        openMore("Products")
        click("Add Product")
        type("Product Name", "Roller")
        type("Selling Rate (AED)", "12,5x")
        click("Save Product")
        // A rate that will not parse is refused with the typed text in the message, and no product
        // is stored.
        waitFor("Invalid amount '12,5x'")
        assertEquals(emptyList<Any>(), container.productService.observeProducts().first())
    }

    @Test
    fun formulaUsingAnUndeclaredVariableIsNotSaved() = test {
        openMore("Formulas")
        click("New formula")
        type("Formula name", "Area")
        type("Expression Example", "width*height")
        click("Save formula")
        waitFor("height")
        // No "Saved" text appears and the formula store stays empty.
        compose.onAllNodesWithText("Saved", substring = true).assertCountEquals(0)
        assertEquals(emptyList<Any>(), container.formulaService.observeFormulas().first())
    }
}
