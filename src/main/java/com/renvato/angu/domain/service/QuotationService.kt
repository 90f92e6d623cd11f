/*
 * Manages quotations: reading them, creating DRAFT headers, replacing a draft's line items with
 * recomputed totals, building a draft from a measurement, and moving status through validated
 * transitions. In setDraftItems, each line draft passes through buildItem, which uses either the
 * formula result or the literal quantity and then prices the line with LinePricing. The document
 * totals are then derived from those line totals, and the repository replaces items and totals
 * together. createFromMeasurement calls createDraft first, so the header id exists before
 * setDraftItems writes items. Returned details are re-read from the repository after each write.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.data.repository.QuotationRepository
import com.renvato.angu.domain.formula.SafeFormulaEvaluator
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.model.QuotationStatus
import com.renvato.angu.domain.pricing.LinePricing
import com.renvato.angu.domain.status.QuotationTransitions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Quotation lifecycle service.
 *
 * Draft editing is allowed only while status is DRAFT; replacing items recomputes
 * totals. Creation can prefill from a measurement.
 */
class QuotationService(
    private val quotationRepository: QuotationRepository
) {

    fun observeQuotations(): Flow<List<QuotationEntity>> = quotationRepository.observeAll()

    fun observeQuotation(id: Long): Flow<QuotationEntity?> = quotationRepository.observeById(id)

    suspend fun getQuotation(id: Long): QuotationDetail? {
        // A missing header returns null before any item lookup; items come from a separate
        // repository call.
        val q = quotationRepository.getById(id) ?: return null
        return QuotationDetail(q, quotationRepository.getItems(id))
    }

    /**
     * Takes only the first emission of the observing flow, giving a one-time snapshot rather than
     * a live stream.
     */
    suspend fun listQuotations(): List<QuotationEntity> =
        quotationRepository.observeAll().first()

    /** Create an empty DRAFT quotation. */
    suspend fun createDraft(
        customerId: Long,
        currencyCode: String = MoneyFormat.baseCurrency,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): QuotationEntity {
        // A zero or negative customerId throws IllegalArgumentException before anything is
        // written.
        require(customerId > 0) { "customerId required" }
        return quotationRepository.createDraft(customerId, currencyCode, notes, nowEpochMs)
    }

    /**
     * Replace all items of a DRAFT quotation and recompute totals.
     */
    suspend fun setDraftItems(
        quotationId: Long,
        lines: List<QuotationLineDraft>,
        headerDiscountMinor: Long = 0L,
        taxMinor: Long = 0L,
        nowEpochMs: Long = System.currentTimeMillis()
    ): QuotationDetail {
        val existing = quotationRepository.getById(quotationId)
            ?: error("Quotation $quotationId not found")
        // Status is compared as the raw stored string, and a non-DRAFT quotation throws
        // IllegalStateException before any item is built.
        check(existing.status == "DRAFT") {
            "Only DRAFT quotations can be edited (was ${existing.status})"
        }

        // The list index becomes sortOrder, so stored items keep the caller's order; any exception
        // thrown in buildItem aborts before the repository write.
        val items = lines.mapIndexed { idx, draft ->
            buildItem(quotationId, draft, idx)
        }
        // Tax is taken as a given amount, not computed here; the header discount is combined with
        // the sum of line totals by LinePricing.
        val totals = LinePricing.computeDocumentTotals(
            lineTotalsMinor = items.map { it.lineTotalMinor },
            headerDiscountMinor = headerDiscountMinor,
            taxMinor = taxMinor
        )
        val updated = quotationRepository.replaceItemsAndTotals(
            quotationId = quotationId,
            items = items,
            subtotalMinor = totals.subtotalMinor,
            discountMinor = totals.discountMinor,
            taxMinor = totals.taxMinor,
            totalMinor = totals.totalMinor,
            nowEpochMs = nowEpochMs
        )
        // Items are read back after the write so the result reflects what was stored.
        return QuotationDetail(updated, quotationRepository.getItems(quotationId))
    }

    /**
     * Create a DRAFT quotation prefilled from a measurement's lines.
     */
    suspend fun createFromMeasurement(
        measurementId: Long,
        measurementRepository: MeasurementRepository,
        currencyCode: String = MoneyFormat.baseCurrency,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): QuotationDetail {
        val detail = measurementRepository.getDetail(measurementId)
            ?: error("Measurement $measurementId not found")
        // An empty measurement is rejected before a header is created.
        require(detail.lines.isNotEmpty()) { "Measurement has no lines" }

        // Customer comes from the measurement, and the caller's notes win over the measurement's
        // notes when both are present.
        val header = createDraft(
            customerId = detail.measurement.customerId,
            currencyCode = currencyCode,
            notes = notes ?: detail.measurement.notes,
            nowEpochMs = nowEpochMs
        )
        val lines = detail.lines.map { ml ->
            QuotationLineDraft(
                productId = ml.productId,
                description = buildString {
                    append(ml.name)
                    // For example, name "Tile" with label "Kitchen" gives "Tile — Kitchen"; a null
                    // or blank label leaves just "Tile".
                    if (!ml.locationLabel.isNullOrBlank()) { append(" — ").append(ml.locationLabel) }
                },
                quantity = ml.quantity,
                formulaId = ml.formulaId,
                rateMinor = ml.rateMinor
            )
        }
        // Prefilled drafts start with no header discount and no tax.
        return setDraftItems(header.id, lines, 0L, 0L, nowEpochMs)
    }

    /**
     * Transition status with state-machine validation.
     */
    suspend fun transitionStatus(
        quotationId: Long,
        to: QuotationStatus,
        nowEpochMs: Long = System.currentTimeMillis()
    ): QuotationEntity {
        val q = quotationRepository.getById(quotationId)
            ?: error("Quotation $quotationId not found")
        val from = QuotationTransitions.parse(q.status)
        // CONVERTED is always refused here with IllegalStateException, whatever the current
        // status.
        if (to == QuotationStatus.CONVERTED) {
            error("Use OrderService.convertAcceptedQuotation to convert")
        }
        QuotationTransitions.requireTransition(from, to)
        // The enum name is what gets stored, matching the string form compared in setDraftItems.
        return quotationRepository.updateStatus(quotationId, to.name, nowEpochMs)
    }

    private fun buildItem(quotationId: Long, draft: QuotationLineDraft, index: Int): QuotationItemEntity {
        require(draft.description.isNotBlank()) { "line description required" }
        require(draft.rateMinor >= 0) { "rateMinor must be >= 0" }

        // A formula, when present, takes precedence over the literal quantity
        val quantity: String
        val variablesJson: String?
        if (!draft.formulaExpression.isNullOrBlank()) {
            // An Err result turns into an IllegalStateException carrying the evaluator's message.
            val res = SafeFormulaEvaluator.evaluate(draft.formulaExpression, draft.formulaVariables)
            val value = when (res) {
                is SafeFormulaEvaluator.Result.Ok -> res.value
                is SafeFormulaEvaluator.Result.Err -> error("Formula error: ${res.message}")
            }
            // For example, 2.500 becomes "2.5", and a value such as 1E+2 becomes "100" rather than
            // exponent notation.
            quantity = value.stripTrailingZeros().toPlainString()
            // Variables are saved as a JSON-style object of string values, e.g.
            // {"w":"2.5","h":"3"}.
            variablesJson = draft.formulaVariables.entries.joinToString(",", prefix = "{", postfix = "}") {
                "\"${it.key}\":\"${it.value.toPlainString()}\""
            }
        } else {
            // With no formula, a null quantity throws; the quantity string is handed to
            // LinePricing unchanged.
            quantity = draft.quantity ?: error("quantity or formulaExpression required")
            variablesJson = null
        }

        val priced = LinePricing.computeLine(
            LinePricing.LineInput(quantity, draft.rateMinor, draft.discountMinor)
        )
        // The stored quantity is the one LinePricing parsed, normalised the same way as a formula
        // result; the description is trimmed.
        return QuotationItemEntity(
            quotationId = quotationId,
            productId = draft.productId,
            description = draft.description.trim(),
            quantity = priced.quantity.stripTrailingZeros().toPlainString(),
            unitId = draft.unitId,
            formulaId = draft.formulaId,
            formulaVariablesJson = variablesJson,
            rateMinor = draft.rateMinor,
            discountMinor = draft.discountMinor,
            lineTotalMinor = priced.lineTotalMinor,
            sortOrder = index
        )
    }
}
