/*
 * Drives the measurement entry form and the measurement detail view. Customers, active products
 * and saved measurements are exposed as shared lists, and the form and the detail each have a
 * state flow that every handler replaces with a copy. On the form, the user picks a customer and a
 * product. The product's formula variables are then loaded, and each input change recomputes a
 * live quantity and estimated price. `addPendingItem` queues the current entry, and `save` turns
 * the queued items, or the current entry alone, into lines for one new measurement. The detail
 * side loads one measurement with its customer's name and can create a quotation from it,
 * reporting the result to both states.
 */
package com.renvato.angu.ui.measurements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.FormulaRepository
import com.renvato.angu.data.repository.MeasurementLineInput
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.MeasurementService
import com.renvato.angu.domain.service.ProductService
import com.renvato.angu.domain.service.QuotationService

import java.math.BigDecimal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MeasurementsViewModel(
    private val measurementService: MeasurementService,
    private val productService: ProductService,
    private val formulaRepository: FormulaRepository,
    private val customerRepository: CustomerRepository,
    private val quotationService: QuotationService,
    private val measurementRepository: MeasurementRepository,
) : ViewModel() {
    /**
     * Each list starts empty. With `WhileSubscribed(5000)`, its upstream keeps running for five
     * seconds after the last collector leaves, so a quick resubscription reuses it.
     */
    val measurements = measurementService.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val products = productService.observeActiveProducts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val customers = customerRepository.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Every handler writes a full copy of this state. Most of them clear `message` and `error`, so
     * a stale result disappears as soon as the user edits.
     */
    private val _form = MutableStateFlow(MeasurementFormState())
    val form: StateFlow<MeasurementFormState> = _form.asStateFlow()

    private val _detail = MutableStateFlow(MeasurementDetailState())
    val detail: StateFlow<MeasurementDetailState> = _detail.asStateFlow()

    /**
     * Preselects the customer with [customerId] in the form; does nothing for a null id.
     */
    fun prepareForCustomer(customerId: Long?) {
        if (customerId == null) return
        viewModelScope.launch {
            prepareForCustomerSuspending(customerId)
        }
    }

    /**
     * If the customer is missing, the form is left untouched. Example label: name "Ana" with phone
     * "555" gives "Ana · 555", and a null phone gives just "Ana".
     */
    suspend fun prepareForCustomerSuspending(customerId: Long) {
        val c = customerRepository.getById(customerId) ?: return
        val label = "${c.name}${c.phone?.let { " · $it" } ?: ""}"
        _form.value = _form.value.copy(
            selectedCustomerId = c.id,
            selectedCustomerLabel = label,
            error = null,
        )
    }

    /**
     * Passing a null id clears the selection. Unlike the product, a customer needs no lookup, so
     * this runs synchronously.
     */
    fun selectCustomer(id: Long?, label: String?) {
        _form.value = _form.value.copy(selectedCustomerId = id, selectedCustomerLabel = label, message = null, error = null)
    }

    fun selectProduct(id: Long?, label: String?) {
        viewModelScope.launch {
            selectProductSuspending(id, label)
        }
    }

    /**
     * For a null id, the product, formula, variables, inputs and live result are cleared.
     * Otherwise a missing product, formula link or formula throws inside `runCatching`. Its
     * message lands in `error`, and the previously selected product fields stay as they were.
     */
    suspend fun selectProductSuspending(id: Long?, label: String?) {
        if (id == null) {
            _form.value = _form.value.copy(
                selectedProductId = null,
                selectedProductLabel = null,
                formulaId = null,
                formulaExpression = null,
                variables = emptyList(),
                inputValues = emptyMap(),
                liveQuantityText = null,
                liveError = null,
            )
            return
        }
        runCatching {
            val product = productService.getProduct(id) ?: error("Product not found")
            val formulaId = product.defaultFormulaId ?: error("Product has no attached formula")
            val formula = formulaRepository.getWithVariables(formulaId) ?: error("Formula not found")
            // A variable without a default gets "". `recomputeLive` treats that as blank, so a
            // required variable like this shows "Enter …" until the user fills it in.
            val defaults = formula.variables.associate { it.name to (it.defaultValue ?: "") }
            _form.value = _form.value.copy(
                selectedProductId = id,
                selectedProductLabel = label,
                productRateMinor = product.rateMinor,
                productUnitLabel = product.unitLabel.orEmpty(),
                formulaId = formulaId,
                formulaExpression = formula.formula.expression,
                variables = formula.variables,
                inputValues = defaults,
                liveQuantityText = null,
                liveEstimatedPriceMinor = null,
                liveError = null,
                message = null,
                error = null,
            )
            // Computes right away, so that defaults alone can already produce a quantity.
            recomputeLive(_form.value)
        }.onFailure {
            _form.value = _form.value.copy(error = it.message ?: "Failed to load product formula")
        }
    }

    fun onLocationChange(v: String) {
        _form.value = _form.value.copy(locationLabel = v, message = null, error = null)
    }

    fun onNotesChange(v: String) {
        _form.value = _form.value.copy(notes = v, message = null, error = null)
    }

    /**
     * Replaces or adds only this variable's entry. `next` is passed on directly, so the
     * computation sees exactly the state just written.
     */
    fun onInputChange(name: String, value: String) {
        val s = _form.value
        val next = s.copy(inputValues = s.inputValues + (name to value), message = null, error = null)
        _form.value = next
        recomputeLive(next)
    }

    /**
     * Does nothing until a formula is loaded. Blank optional variables are left out of the inputs.
     * A non-numeric value makes `BigDecimal` throw, and the exception message becomes `liveError`.
     */
    private fun recomputeLive(s: MeasurementFormState) {
        val expr = s.formulaExpression ?: return
        runCatching {
            val inputs = buildMap {
                s.variables.forEach { v ->
                    val raw = s.inputValues[v.name]?.trim().orEmpty()
                    if (raw.isBlank()) {
                        if (v.required) {
                            _form.value = s.copy(liveQuantityText = null, liveError = "Enter ${v.label}")
                            // `forEach` and `buildMap` are inline, so this returns from
                            // `recomputeLive` itself. Nothing is computed, and the error names the
                            // first blank required variable.
                            return
                        }
                        return@forEach
                    }
                    put(v.name, BigDecimal(raw))
                }
            }
            val calc = measurementService.computeQuantity(expr, inputs)
            val calcQty = calc.quantity
            if (calcQty != null) {
                // Removes trailing zeros and avoids exponent notation. For example, 12.500 becomes
                // "12.5" and 1E+2 becomes "100".
                val qtyText = calcQty.stripTrailingZeros().toPlainString()
                // A failed price only leaves the estimate null. `addPendingItem` and `save`
                // recompute it, and there a failure becomes a form error.
                val price = runCatching { MoneyFormat.lineGrossMinor(qtyText, s.productRateMinor) }.getOrNull()
                _form.value = s.copy(
                    liveQuantityText = qtyText,
                    liveEstimatedPriceMinor = price,
                    liveError = null,
                )
            } else {
                _form.value = s.copy(
                    liveQuantityText = null,
                    liveEstimatedPriceMinor = null,
                    liveError = calc.error,
                )
            }
        }.onFailure { e ->
            _form.value = s.copy(liveQuantityText = null, liveError = e.message)
        }
    }

    /**
     * Requires a product and a live quantity. The live error, when there is one, is the reported
     * reason. A blank location is numbered from the queue size: with two items queued it becomes
     * "Item 3". Only the location is reset afterwards, so the product and inputs can be reused for
     * the next item.
     */
    fun addPendingItem() {
        val s = _form.value
        runCatching {
            val productId = s.selectedProductId ?: error("Select a product")
            val qty = s.liveQuantityText ?: error(s.liveError ?: "Compute quantity first")
            val price = s.liveEstimatedPriceMinor ?: MoneyFormat.lineGrossMinor(qty, s.productRateMinor)
            val location = s.locationLabel.ifBlank { "Item ${s.pendingItems.size + 1}" }
            val item = PendingMeasurementItem(
                locationLabel = location,
                productId = productId,
                productLabel = s.selectedProductLabel ?: "Product",
                formulaId = s.formulaId,
                quantity = qty,
                rateMinor = s.productRateMinor,
                unitLabel = s.productUnitLabel,
                inputValues = s.inputValues,
                estimatedPriceMinor = price,
            )
            _form.value = s.copy(
                pendingItems = s.pendingItems + item,
                locationLabel = "",
                message = "Added ${item.locationLabel}",
                error = null,
            )
        }.onFailure {
            _form.value = s.copy(error = it.message ?: "Could not add item")
        }
    }

    /**
     * The form is read once, before the coroutine starts. The final success or failure write
     * copies that snapshot.
     */
    fun save() {
        val s = _form.value
        viewModelScope.launch {
            runCatching {
                val customerId = s.selectedCustomerId ?: error("Select a customer")
                // With nothing queued, the current entry becomes the single line, checked like
                // `addPendingItem` but with the default location "Measurement".
                val pending = s.pendingItems.ifEmpty {
                    val productId = s.selectedProductId ?: error("Select a product")
                    val qty = s.liveQuantityText ?: error(s.liveError ?: "Compute quantity first")
                    val price = s.liveEstimatedPriceMinor ?: MoneyFormat.lineGrossMinor(qty, s.productRateMinor)
                    listOf(
                        PendingMeasurementItem(
                            locationLabel = s.locationLabel.ifBlank { "Measurement" },
                            productId = productId,
                            productLabel = s.selectedProductLabel ?: "Product",
                            formulaId = s.formulaId,
                            quantity = qty,
                            rateMinor = s.productRateMinor,
                            unitLabel = s.productUnitLabel,
                            inputValues = s.inputValues,
                            estimatedPriceMinor = price,
                        )
                    )
                }
                // The line name is the label up to the first " · ", so "Tile · 600x600" gives
                // "Tile". A label starting with the separator falls back to the whole label.
                val lines = pending.map { item ->
                    MeasurementLineInput(
                        name = item.productLabel.substringBefore(" · ").ifBlank { item.productLabel },
                        quantity = item.quantity,
                        productId = item.productId,
                        formulaId = item.formulaId,
                        locationLabel = item.locationLabel,
                        inputVariablesJson = item.inputValues.entries.joinToString(",", "{", "}") { entry ->
                            "\"${entry.key}\":\"${entry.value}\""
                        },
                        rateMinor = item.rateMinor,
                    )
                }
                // The first item's location serves as the measurement summary. Blank notes are
                // stored as null.
                val summary = pending.firstOrNull()?.locationLabel
                val saved = measurementService.createWithLines(customerId, lines, summary, s.notes.takeIf { it.isNotBlank() })
                // Clears the queue but keeps the product and inputs, and records the new id so the
                // UI can navigate to it.
                _form.value = s.copy(
                    pendingItems = emptyList(),
                    message = "Saved measurement #${saved.measurement.id} (${saved.lines.size} item(s))",
                    error = null,
                    lastMeasurementId = saved.measurement.id,
                )
            }.onFailure {
                _form.value = s.copy(error = it.message ?: "Save failed")
            }
        }
    }

    /**
     * Replaces the whole detail state, dropping earlier messages. A missing measurement yields
     * "Not found". A missing customer only leaves `customerName` null.
     */
    fun loadDetail(id: Long) {
        viewModelScope.launch {
            runCatching {
                val d = measurementService.getDetail(id)
                if (d == null) {
                    _detail.value = MeasurementDetailState(error = "Not found")
                    return@launch
                }
                val cust = customerRepository.getById(d.measurement.customerId)
                _detail.value = MeasurementDetailState(detail = d, customerName = cust?.name)
            }.onFailure {
                _detail.value = MeasurementDetailState(error = it.message)
            }
        }
    }

    /**
     * The outcome is written to both the detail and the form state, so whichever screen is showing
     * can display the new quotation number or the error.
     */
    fun createQuotationFromMeasurement(measurementId: Long) {
        viewModelScope.launch {
            runCatching {
                quotationService.createFromMeasurement(measurementId, measurementRepository)
            }.onSuccess { q ->
                _detail.value = _detail.value.copy(
                    message = "Created ${q.quotation.number}",
                    quotationId = q.quotation.id,
                    quotationNumber = q.quotation.number,
                )
                _form.value = _form.value.copy(
                    message = "Created ${q.quotation.number} from measurement",
                    lastQuotationId = q.quotation.id,
                    lastQuotationNumber = q.quotation.number,
                )
            }.onFailure {
                _detail.value = _detail.value.copy(error = it.message)
                _form.value = _form.value.copy(error = it.message)
            }
        }
    }

    /**
     * Builds a `MeasurementsViewModel` whatever `modelClass` is requested. The cast is unchecked,
     * so this factory must only be used for this ViewModel.
     */
    companion object {
        fun factory(
            measurementService: MeasurementService,
            productService: ProductService,
            formulaRepository: FormulaRepository,
            customerRepository: CustomerRepository,
            quotationService: QuotationService,
            measurementRepository: MeasurementRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return MeasurementsViewModel(
                    measurementService,
                    productService,
                    formulaRepository,
                    customerRepository,
                    quotationService,
                    measurementRepository,
                ) as T
            }
        }
    }
}
