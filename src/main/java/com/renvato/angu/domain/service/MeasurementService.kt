/*
 * Wraps measurement repository reads and builds new measurements for a customer. The product-based
 * path loads the product, its default formula and that formula's variables, then resolves each
 * input from caller text or the variable default. It computes the quantity through computeQuantity
 * and writes a single line via measurementRepository.create. createWithLines skips the formula and
 * stores caller-built lines directly. The service holds no mutable state of its own, only the
 * three injected repositories.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.FormulaVariableEntity
import com.renvato.angu.data.local.entity.MeasurementEntity
import com.renvato.angu.data.repository.FormulaRepository
import com.renvato.angu.data.repository.MeasurementDetail
import com.renvato.angu.data.repository.MeasurementLineInput
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.data.repository.ProductRepository
import com.renvato.angu.domain.formula.SafeFormulaEvaluator
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow

class MeasurementService(
    private val measurementRepository: MeasurementRepository,
    private val productRepository: ProductRepository,
    private val formulaRepository: FormulaRepository,
) {
    fun observeAll(): Flow<List<MeasurementEntity>> = measurementRepository.observeAll()

    fun observeForCustomer(customerId: Long): Flow<List<MeasurementEntity>> =
        measurementRepository.observeForCustomer(customerId)

    suspend fun getDetail(id: Long): MeasurementDetail? = measurementRepository.getDetail(id)

    /**
     * Returns the bound formula's variable set for [productId] so the UI
     * can render the right input fields. Throws when the product is missing
     * or has no default formula attached.
     */
    suspend fun formulaVariablesForProduct(productId: Long): List<FormulaVariableEntity> {
        val product = productRepository.getById(productId)
            ?: error("Product $productId not found")
        val fid = product.defaultFormulaId
            ?: error("Product '${product.name}' has no attached formula")
        return formulaRepository.getVariables(fid)
    }

    /**
     * Pure-function calculation preview — evaluates the given formula against
     * the supplied `inputs` without persisting anything.
     */
    fun computeQuantity(expression: String, inputs: Map<String, BigDecimal>): MeasurementCalcResult =
        when (val eval = SafeFormulaEvaluator.evaluate(expression, inputs)) {
            is SafeFormulaEvaluator.Result.Ok -> MeasurementCalcResult(quantity = eval.value, error = null)
            is SafeFormulaEvaluator.Result.Err -> MeasurementCalcResult(quantity = null, error = eval.message)
        }

    /**
     * Persist a single measurement for [productId] against [customerId].
     *
     * The service:
     *  1. Loads the product + its default formula + variables
     *  2. Runs the formula via [SafeFormulaEvaluator] to compute `quantity`
     *  3. Wraps it in a single [MeasurementLineInput] stamped with the
     *     product id, formula id, computed quantity and the formula inputs
     *     JSON snapshot.
     *
     * Throws if the product has no default formula.
     */
    suspend fun createForProduct(
        customerId: Long,
        productId: Long,
        inputValues: Map<String, String>,
        locationLabel: String? = null,
        notes: String? = null,
        measurementLabel: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): MeasurementDetail {
        // A zero or negative id fails with IllegalArgumentException before any repository is
        // touched.
        require(customerId > 0) { "customerId required" }
        val product = productRepository.getById(productId)
            ?: error("Product $productId not found")
        val formulaId = product.defaultFormulaId
            ?: error("Product '${product.name}' has no attached formula — attach one first")
        // The formula is fetched by the product's stored id, so a dangling id fails here rather
        // than during evaluation.
        val formulaWithVars = formulaRepository.getWithVariables(formulaId)
            ?: error("Formula $formulaId not found")

        // Resolve each variable's value: caller-supplied > default.
        val resolved = formulaWithVars.variables.associate { v ->
            val raw = inputValues[v.name]?.trim().orEmpty().ifBlank {
                // A missing or blank caller value falls back to the trimmed default, so an input
                // of "  " with a default of "2" resolves to "2".
                v.defaultValue?.trim().orEmpty()
            }
            // If both the caller value and the default are blank, a required variable throws and
            // an optional one becomes null. The filter below then drops it, so the evaluator never
            // receives that name.
            val parsed = if (raw.isNotBlank()) parseDecimal(raw, v.name) else {
                if (v.required) error("Required input '${v.label}' (${v.name}) is missing")
                null
            }
            // Keys follow the formula's variable order, and the filter and map steps keep that
            // order in the JSON snapshot.
            v.name to parsed
        }.filterValues { it != null }.mapValues { it.value!! }

        // The preview path is reused here, so an evaluator error comes back as a message rather
        // than an exception until the next step.
        val calcResult = computeQuantity(
            expression = formulaWithVars.formula.expression,
            inputs = resolved,
        )
        // An evaluation failure becomes an IllegalStateException carrying the evaluator's message,
        // and nothing is persisted.
        val qty = calcResult.quantity
            ?: error(calcResult.error ?: "Formula calculation failed")

        // toPlainString keeps the snapshot free of exponent notation, so 1E+3 is stored as "1000".
        // Each value is written as a JSON string, not a number.
        val inputsJson = "{" + resolved.entries.joinToString(",") { (k, v) -> "\"$k\":\"${v.toPlainString()}\"" } + "}"

        // The quantity loses trailing zeros but keeps plain notation: 12.500 becomes "12.5" and
        // 1.2E+2 becomes "120".
        val line = MeasurementLineInput(
            name = product.name,
            quantity = qty.stripTrailingZeros().toPlainString(),
            productId = product.id,
            formulaId = formulaId,
            locationLabel = locationLabel,
            inputVariablesJson = inputsJson,
            rateMinor = product.rateMinor,
        )

        // The label is chosen in order from the measurement label, then the location label, then
        // the product name.
        return measurementRepository.create(
            customerId = customerId,
            label = measurementLabel ?: locationLabel ?: product.name,
            notes = notes,
            lines = listOf(line),
            nowEpochMs = nowEpochMs,
        )
    }

    suspend fun createWithLines(
        customerId: Long,
        lines: List<MeasurementLineInput>,
        label: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): MeasurementDetail {
        require(customerId > 0) { "customerId required" }
        // An empty list fails fast, so no measurement is ever created without lines.
        require(lines.isNotEmpty()) { "At least one measurement line required" }
        return measurementRepository.create(customerId, label, notes, lines, nowEpochMs)
    }

    /**
     * Malformed text such as "1,5" throws IllegalStateException naming the variable, replacing the
     * bare NumberFormatException.
     */
    private fun parseDecimal(raw: String, name: String): BigDecimal =
        try {
            BigDecimal(raw.trim())
        } catch (e: NumberFormatException) {
            error("Invalid number for '$name': '$raw'")
        }
}
