/*
 * Runs the quotation screens: a live list of quotations and customers, an editor that builds a
 * draft quotation from a customer's measurement lines or from one typed line, a detail view with
 * status changes, and a form that turns a quotation into an order with an advance. Each screen
 * keeps its state in its own StateFlow. Edits replace that state with a copy, while service and
 * repository calls run in viewModelScope and write back either the result or the thrown message.
 * Picking a customer loads measurement choices asynchronously, and saving from measurements only
 * sees choices that have already loaded. Editor totals are recomputed from the current editor
 * state each time they are asked for; they are not stored.
 */
package com.renvato.angu.ui.quotations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.model.QuotationStatus
import com.renvato.angu.domain.pricing.LinePricing
import com.renvato.angu.domain.service.OrderService
import com.renvato.angu.domain.service.QuotationLineDraft
import com.renvato.angu.domain.service.QuotationService
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class QuotationsViewModel(
    private val quotationService: QuotationService,
    private val orderService: OrderService,
    private val customerRepository: CustomerRepository,
    private val measurementRepository: MeasurementRepository
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream query running for five seconds after the last
     * collector leaves, so a brief gap such as a configuration change does not restart it.
     * Collectors see an empty list until the first emission.
     */
    val quotations: StateFlow<List<QuotationEntity>> = quotationService.observeQuotations()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val customers: StateFlow<List<CustomerEntity>> = customerRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _editor = MutableStateFlow(QuotationEditorState())
    val editor: StateFlow<QuotationEditorState> = _editor.asStateFlow()

    private val _detail = MutableStateFlow(QuotationDetailState())
    val detail: StateFlow<QuotationDetailState> = _detail.asStateFlow()

    private val _convert = MutableStateFlow(ConvertOrderState())
    val convert: StateFlow<ConvertOrderState> = _convert.asStateFlow()

    /**
     * Any edit clears message and error, so feedback from an earlier save does not linger next to
     * changed input.
     */
    fun onEditorChange(transform: QuotationEditorState.() -> QuotationEditorState) {
        _editor.value = _editor.value.transform().copy(message = null, error = null)
    }

    fun selectCustomer(id: Long?, label: String?) {
        _editor.value =
            _editor.value.copy(
                selectedCustomerId = id,
                selectedCustomerLabel = label,
                message = null,
                error = null
            )
        // measurementChoices are left unchanged here until loadMeasurementChoices replaces them. A
        // null id loads nothing.
        if (id != null) loadMeasurementChoices(id)
    }

    /**
     * Resets the editor to the customer with [customerId] and loads that customer's
     * measurement lines via [loadMeasurementChoices].
     */
    fun prepareEditorForCustomer(customerId: Long?) {
        if (customerId == null) return
        viewModelScope.launch {
            val customer = customerRepository.getById(customerId) ?: return@launch
            // Builds a fresh state, so earlier editor input is discarded. The label is the name
            // alone, or "name · phone" when a phone is present.
            _editor.value = QuotationEditorState(
                selectedCustomerId = customer.id,
                selectedCustomerLabel = "${customer.name}${customer.phone?.let { " · $it" } ?: ""}"
            )
            loadMeasurementChoices(customer.id)
        }
    }

    private fun loadMeasurementChoices(customerId: Long) {
        viewModelScope.launch {
            try {
                val choices = mutableListOf<MeasLineChoice>()
                // first() takes a single snapshot of the customer's sessions instead of collecting
                // later changes.
                val sessions = measurementRepository.observeForCustomer(customerId).first()
                for (m in sessions) {
                    // Sessions whose detail is missing are skipped, not treated as errors.
                    val detail = measurementRepository.getDetail(m.id) ?: continue
                    for (l in detail.lines) {
                        // Every loaded line starts selected, so by default everything is priced.
                        choices.add(MeasLineChoice(measurementId = m.id, line = l, selected = true))
                    }
                }
                // A load for a customer no longer selected is dropped, so a slower earlier load
                // can't replace the current customer's lines.
                if (_editor.value.selectedCustomerId == customerId) {
                    _editor.value = _editor.value.copy(measurementChoices = choices)
                }
            } catch (t: Throwable) {
                // A failure is written whichever customer is selected at that moment.
                _editor.value = _editor.value.copy(error = t.message)
            }
        }
    }

    fun setEditorCurrency(code: String) {
        // Stored upper-cased, so "usd" becomes "USD" before it reaches MoneyFormat.
        _editor.value = _editor.value.copy(currencyCode = code.uppercase())
    }

    fun toggleMeasurementLine(index: Int, selected: Boolean) {
        val items = _editor.value.measurementChoices.toMutableList()
        // An index outside the list is ignored.
        if (index !in items.indices) return
        items[index] = items[index].copy(selected = selected)
        _editor.value = _editor.value.copy(measurementChoices = items)
    }

    /**
     * Returns (subtotal, discount, total) in minor units for the selected lines. For example, line
     * totals 10000 and 5000 give sub 15000. A discount that parses to 2000 leaves afterDisc 13000,
     * and a tax text of "18" gives tax 13000×18/100 = 2340. An unparseable discount or tax counts
     * as zero.
     */
    fun computedTotals(): Triple<Long, Long, Long> {
        val e = _editor.value
        val chosen = e.measurementChoices.filter { it.selected }.map { it.line }
        val lineTotals =
            chosen.map { MoneyFormat.lineGrossMinor(it.quantity, it.rateMinor) }
        val sub = lineTotals.sum()
        val discount =
            try {
                MoneyFormat.parseMajorToMinorHalfUp(e.discountMajorText, e.currencyCode)
            } catch (ex: Throwable) {
                0L
            }
        // Floored at zero, so a discount larger than the subtotal cannot produce negative tax.
        val afterDisc = (sub - discount).coerceAtLeast(0L)
        // Blank tax text becomes "0", and non-numeric text falls back to zero.
        val taxPct = runCatching { BigDecimal(e.taxPercentText.trim().ifBlank { "0" }) }.getOrDefault(BigDecimal.ZERO)
        // The result is rounded half-up to whole minor units, and longValueExact throws if it does
        // not fit in a Long.
        val tax = BigDecimal.valueOf(afterDisc)
            .multiply(taxPct)
            .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
            .longValueExact()
        // The discount passed on is capped at the subtotal, matching the floor used for the tax
        // base.
        val t = LinePricing.computeDocumentTotals(lineTotals, discount.coerceAtMost(sub), tax)
        return Triple(t.subtotalMinor, t.discountMinor, t.totalMinor)
    }

    /**
     * Repeats the tax steps of computedTotals, so for the same editor state it returns the same
     * tax value. saveFromMeasurements uses it for the stored tax.
     */
    fun taxMinorPreview(): Long {
        val e = _editor.value
        val chosen = e.measurementChoices.filter { it.selected }.map { it.line }
        val lineTotals =
            chosen.map { MoneyFormat.lineGrossMinor(it.quantity, it.rateMinor) }
        val sub = lineTotals.sum()
        val discount =
            try {
                MoneyFormat.parseMajorToMinorHalfUp(e.discountMajorText, e.currencyCode)
            } catch (ex: Throwable) {
                0L
            }
        val afterDisc = (sub - discount).coerceAtLeast(0L)
        val taxPct = runCatching { BigDecimal(e.taxPercentText.trim().ifBlank { "0" }) }.getOrDefault(BigDecimal.ZERO)
        return BigDecimal.valueOf(afterDisc)
            .multiply(taxPct)
            .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
            .longValueExact()
    }

    fun saveFromMeasurements() {
        // The state is captured before launching, and both success and failure write back copies
        // of this snapshot, not the live state.
        val e = _editor.value
        viewModelScope.launch {
            try {
                // error() and require() throw with these messages, and the catch below shows them
                // as error.
                val customerId = e.selectedCustomerId ?: error("Select a customer")
                val chosen = e.measurementChoices.filter { it.selected }
                require(chosen.isNotEmpty()) { "Select at least one measurement item" }
                // Unlike the preview, a discount that fails to parse throws here and shows as the
                // error.
                val discount =
                    MoneyFormat.parseMajorToMinorHalfUp(e.discountMajorText, e.currencyCode)
                // Reads _editor.value when it runs, not the snapshot e.
                val tax = taxMinorPreview()
                // The draft must exist first, because setDraftItems needs its id.
                val draft = quotationService.createDraft(customerId, e.currencyCode)
                val lines =
                    chosen.map { c ->
                        QuotationLineDraft(
                            productId = c.line.productId,
                            description = c.line.name + (c.line.locationLabel?.takeIf { it.isNotBlank() }?.let { " — $it" } ?: ""),
                            quantity = c.line.quantity,
                            formulaId = c.line.formulaId,
                            rateMinor = c.line.rateMinor
                        )
                    }
                val detail =
                    quotationService.setDraftItems(draft.id, lines, headerDiscountMinor = discount, taxMinor = tax)
                _editor.value =
                    e.copy(
                        message = "Saved ${detail.quotation.number} · ${MoneyFormat.format(detail.quotation.totalMinor, detail.quotation.currencyCode)}",
                        error = null,
                        lastQuotationId = detail.quotation.id
                    )
            } catch (t: Throwable) {
                _editor.value = e.copy(error = t.message ?: "Save failed")
            }
        }
    }

    /**
     * Creates a one-line quotation from the typed fields. Tax here is entered as an amount, not a
     * percent, and no header discount is passed.
     */
    fun createDraftWithLine() {
        val e = _editor.value
        viewModelScope.launch {
            try {
                val customerId = e.selectedCustomerId ?: error("Select a customer")
                val rateMinor =
                    MoneyFormat.parseMajorToMinorHalfUp(e.rateMajorText, e.currencyCode)
                val taxMinor =
                    MoneyFormat.parseMajorToMinorHalfUp(e.taxMajorText, e.currencyCode)
                val draft = quotationService.createDraft(customerId, e.currencyCode)
                val line =
                    QuotationLineDraft(
                        description = e.description.ifBlank { "Line" },
                        quantity = e.quantity,
                        rateMinor = rateMinor
                    )
                val detail = quotationService.setDraftItems(draft.id, listOf(line), taxMinor = taxMinor)
                // On success the editor is reset, keeping only the customer, so the form is ready
                // for another quotation.
                _editor.value =
                    QuotationEditorState(
                        selectedCustomerId = customerId,
                        selectedCustomerLabel = e.selectedCustomerLabel,
                        message = "Created ${detail.quotation.number}",
                        lastQuotationId = detail.quotation.id
                    )
            } catch (t: Throwable) {
                _editor.value = e.copy(error = t.message ?: "Save failed")
            }
        }
    }

    fun loadDetail(id: Long) {
        viewModelScope.launch {
            try {
                val d = quotationService.getQuotation(id)
                // A missing quotation replaces the whole detail state with the "Not found" error.
                if (d == null) {
                    _detail.value = QuotationDetailState(error = "Not found")
                    return@launch
                }
                val customer = customerRepository.getById(d.quotation.customerId)
                // The linked order is found by scanning the customer's orders for one whose
                // sourceQuotationId equals this id. With no match, the converted fields stay null.
                val order = orderService.forCustomer(d.quotation.customerId).firstOrNull { it.sourceQuotationId == id }
                _detail.value =
                    QuotationDetailState(
                        quotation = d.quotation,
                        items = d.items,
                        customerName = customer?.name,
                        customer = customer,
                        convertedOrderId = order?.id,
                        convertedOrderNumber = order?.number,
                        message = _detail.value.message.takeIf { _detail.value.quotation?.id == id }
                    )
            } catch (t: Throwable) {
                _detail.value = QuotationDetailState(error = t.message)
            }
        }
    }

    fun accept(id: Long) {
        viewModelScope.launch {
            try {
                quotationService.transitionStatus(id, QuotationStatus.ACCEPTED)
                // loadDetail starts its own coroutine and returns at once, so "Accepted" is set
                // first. The reload then keeps it through the same-id check in loadDetail.
                loadDetail(id)
                _detail.value = _detail.value.copy(message = "Accepted")
            } catch (t: Throwable) {
                _detail.value = _detail.value.copy(error = t.message)
            }
        }
    }

    fun send(id: Long) {
        viewModelScope.launch {
            try {
                quotationService.transitionStatus(id, QuotationStatus.SENT)
                // Unlike accept, no confirmation message is set.
                loadDetail(id)
            } catch (t: Throwable) {
                _detail.value = _detail.value.copy(error = t.message)
            }
        }
    }

    fun prepareConvert(quotationId: Long) {
        viewModelScope.launch {
            try {
                val d = quotationService.getQuotation(quotationId) ?: error("Not found")
                // The advance starts at "0.00", so the amount due starts equal to the total.
                _convert.value =
                    ConvertOrderState(
                        quotationId = d.quotation.id,
                        quotationNumber = d.quotation.number,
                        status = d.quotation.status,
                        totalMinor = d.quotation.totalMinor,
                        advanceMajorText = "0.00",
                        dueMinor = d.quotation.totalMinor,
                        currencyCode = d.quotation.currencyCode
                    )
            } catch (t: Throwable) {
                _convert.value = ConvertOrderState(error = t.message)
            }
        }
    }

    /**
     * The due amount is recomputed on every edit. For example, total 50000 with an advance that
     * parses to 15000 gives due 35000. An unparseable advance counts as 0, and an advance above
     * the total gives due 0.
     */
    fun onConvertChange(transform: ConvertOrderState.() -> ConvertOrderState) {
        val c = _convert.value.transform()
        val paid =
            try {
                MoneyFormat.parseMajorToMinorHalfUp(c.advanceMajorText, c.currencyCode)
            } catch (ex: Throwable) {
                0L
            }
        val due = (c.totalMinor - paid).coerceAtLeast(0L)
        _convert.value = c.copy(dueMinor = due, message = null, error = null)
    }

    fun submitConvert() {
        // This snapshot is the base for both the success and the failure state.
        val s = _convert.value
        viewModelScope.launch {
            try {
                val qId = s.quotationId ?: error("No quotation")
                val advance =
                    MoneyFormat.parseMajorToMinorHalfUp(s.advanceMajorText, s.currencyCode)
                val order =
                    orderService.convertAcceptedQuotation(
                        quotationId = qId,
                        advanceMinor = advance,
                        expectedDeliveryDate = s.expectedDeliveryDate.ifBlank { null },
                        assignedStaff = s.assignedStaff.ifBlank { null }
                    )
                _convert.value =
                    s.copy(
                        message = "Created ${order.number}",
                        error = null,
                        createdOrderId = order.id
                    )
            } catch (t: Throwable) {
                _convert.value = s.copy(error = t.message ?: "Convert failed")
            }
        }
    }

    companion object {
        /**
         * The returned factory builds a QuotationsViewModel whatever modelClass is asked for, and
         * casts it to T without checking.
         */
        fun factory(
            quotationService: QuotationService,
            orderService: OrderService,
            customerRepository: CustomerRepository,
            measurementRepository: MeasurementRepository
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = QuotationsViewModel(
                quotationService,
                orderService,
                customerRepository,
                measurementRepository
            ) as T
        }
    }
}
