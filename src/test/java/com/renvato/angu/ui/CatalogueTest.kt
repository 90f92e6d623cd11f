package com.renvato.angu.ui

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renvato.angu.data.DataTest
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.FormulaRepository
import com.renvato.angu.data.repository.FormulaVariableInput
import com.renvato.angu.data.repository.MeasurementLineInput
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.data.repository.ProductRepository
import com.renvato.angu.data.repository.QuotationRepository
import com.renvato.angu.domain.service.FormulaService
import com.renvato.angu.domain.service.MeasurementService
import com.renvato.angu.domain.service.ProductService
import com.renvato.angu.domain.service.QuotationService
import com.renvato.angu.ui.formulas.FormulaEditorScreen
import com.renvato.angu.ui.formulas.FormulasViewModel
import com.renvato.angu.ui.measurements.MeasurementDetailScreen
import com.renvato.angu.ui.measurements.MeasurementFormScreen
import com.renvato.angu.ui.measurements.MeasurementsViewModel
import com.renvato.angu.ui.products.ProductEditorScreen
import com.renvato.angu.ui.products.ProductsViewModel
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** Catalogue and measurement jobs on their screens, over an in-memory database. */
class CatalogueTest : DataTest() {
    private val compose = createComposeRule()

    // The app's manifest has no ComponentActivity to host the screens: register one for the rule.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName })
    }).around(compose)

    private val formulaRepo get() = FormulaRepository(db)
    private val productRepo get() = ProductRepository(db.productDao(), db.auditLogDao())
    private val customers get() = CustomerRepository(db.customerDao(), db.auditLogDao())
    private val formulas get() = FormulaService(formulaRepo)
    private val products get() = ProductService(productRepo, formulaRepo)
    private val measurements get() = MeasurementService(MeasurementRepository(db), productRepo, formulaRepo)

    private fun measurementsVm() = MeasurementsViewModel(measurements, products, formulaRepo, customers,
        QuotationService(QuotationRepository(db)), MeasurementRepository(db))

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, value: String, index: Int = 0) =
        compose.onAllNodesWithText(label)[index].performScrollTo().performTextReplacement(value)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private suspend fun areaProduct(): Long {
        val f = formulaRepo.create("AREA", "Area", "w*h", variables = listOf(
            FormulaVariableInput("w", "Width"), FormulaVariableInput("h", "Height", sortOrder = 1))).formula
        return products.create("Blind", rateMinor = 1000, unitLabel = "sqm", defaultFormulaId = f.id).id
    }

    @Test
    fun productIsAddedThenEditedWithAFormula() = test {
        val area = formulaRepo.create("AREA", "Area", "w*h", variables = listOf(FormulaVariableInput("w", "Width"))).formula
        compose.setContent { ProductEditorScreen(ProductsViewModel(products, formulas)) }
        type("Product Name", "Roller")
        type("Selling Rate (AED)", "12.50")
        compose.onAllNodesWithText("▾")[0].performScrollTo().performClick()
        compose.onNodeWithText("Area").performClick()
        click("Save Product")
        waitFor("Saved Roller")
        compose.onNodeWithText("Edit Product").assertExists()
        type("Product Name", "Roller blind")
        click("Save Product")
        waitFor("Saved Roller blind")
        val p = products.observeProducts().first().single()
        assertEquals(listOf("Roller blind", 1250L, area.id), listOf(p.name, p.rateMinor, p.defaultFormulaId))
    }

    @Test
    fun formulaIsTestedAndSavedAndABadExpressionShowsItsError() = test {
        compose.setContent { FormulaEditorScreen(FormulasViewModel(formulas)) }
        type("Formula name", "Area")
        type("Expression Example", "width*height")
        type("Test value", "2")
        click("+ Add variable")
        type("Variable name Example: length", "height", 1)
        type("Label Example: Length", "Height", 1)
        type("Test value", "3", 1)
        click("Test formula")
        waitFor("Result: 6")
        click("Save formula")
        waitFor("Saved Area")
        val saved = formulas.observeFormulas().first().single()
        assertEquals(listOf("width", "height"), formulaRepo.getVariables(saved.id).map { it.name })
        type("Expression Example", "width*depth")
        click("Test formula")
        waitFor("Unknown variable 'depth'")
    }

    @Test
    fun measurementWithTwoLinesShowsLiveQuantityAndPriceAndIsSaved() = test {
        val cid = customers.addCustomer("Rahim", phone = "0555")
        areaProduct()
        compose.setContent { MeasurementFormScreen(measurementsVm(), cid) }
        waitFor("Rahim · 0555")
        compose.onAllNodesWithText("▾")[1].performClick()
        compose.onNodeWithText("Blind").performClick()
        waitFor("Width")
        type("Width", "2")
        compose.onNodeWithText("Enter Height").assertExists()
        type("Height", "3")
        waitFor("6 sqm")
        compose.onNodeWithText("AED 60.00").assertExists()
        type("Location", "North")
        click("Add item")
        type("Width", "1.5")
        waitFor("4.5 sqm")
        type("Location", "West")
        click("Add item")
        click("Save measurement")
        waitFor("(2 item(s))")
        val m = measurements.observeAll().first().single()
        assertEquals(listOf("North" to "6", "West" to "4.5"),
            measurements.getDetail(m.id)!!.lines.map { it.locationLabel to it.quantity })
    }

    @Test
    fun measurementDetailShowsItsLines() = test {
        val cid = customers.addCustomer("Rahim")
        val pid = areaProduct()
        val m = measurements.createWithLines(cid, listOf(
            MeasurementLineInput("Blind", "2.50", productId = pid, locationLabel = "North", rateMinor = 1000)), "Hall")
        compose.setContent { MeasurementDetailScreen(m.measurement.id, measurementsVm()) }
        waitFor("Customer: Rahim")
        listOf("Hall", "North", "2.5", "AED 25.00").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun productWithABadRateIsRefusedAndNotStored() = test {
        compose.setContent { ProductEditorScreen(ProductsViewModel(products, formulas)) }
        type("Product Name", "Roller")
        type("Selling Rate (AED)", "12,5x")
        click("Save Product")
        waitFor("Invalid amount '12,5x'")
        compose.onNodeWithText("Add Product").assertExists()
        assertEquals(emptyList<Any>(), products.observeProducts().first())
    }

    @Test
    fun formulaUsingAnUndeclaredVariableIsNotSaved() = test {
        compose.setContent { FormulaEditorScreen(FormulasViewModel(formulas)) }
        type("Formula name", "Area")
        type("Expression Example", "width*height")
        click("Save formula")
        waitFor("height")
        compose.onAllNodesWithText("Saved", substring = true).assertCountEquals(0)
        assertEquals(emptyList<Any>(), formulas.observeFormulas().first())
    }
}
