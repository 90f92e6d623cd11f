/*
 * Wraps FormulaRepository reads and writes, and guards creating and updating a formula with
 * validateBeforeSave. When that check returns a message, create and update turn it into an
 * IllegalStateException through error(), so the repository is never called with rejected input.
 * testExpression passes a draft expression to SafeFormulaEvaluator.evaluate and turns its Ok or
 * Err result into a TestResult instead of throwing. Validation first checks the declared variable
 * names, then asks the evaluator to validate the expression against them, and finally checks that
 * every variable the expression references has been declared.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.FormulaEntity
import com.renvato.angu.data.repository.FormulaRepository
import com.renvato.angu.data.repository.FormulaVariableInput
import com.renvato.angu.data.repository.FormulaWithVariables
import com.renvato.angu.domain.formula.SafeFormulaEvaluator
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow

/** Manages reusable formulas: test them safely and validate
 *  them before save. */
class FormulaService(
    private val formulaRepository: FormulaRepository,
) {
    fun observeFormulas(): Flow<List<FormulaEntity>> = formulaRepository.observeAll()

    suspend fun getFormula(id: Long): FormulaWithVariables? = formulaRepository.getWithVariables(id)

    /** Dry-run a draft expression with sample numeric values.
     *  Errors are returned as a message instead of thrown.
     */
    fun testExpression(expression: String, variables: Map<String, BigDecimal>): TestResult = when (val r =
        SafeFormulaEvaluator.evaluate(expression, variables)) {
        is SafeFormulaEvaluator.Result.Ok -> TestResult(ok = true, value = r.value)

        is SafeFormulaEvaluator.Result.Err -> TestResult(ok = false, error = r.message)
    }

    /** Pre-save check of the expression and its declared
     *  variables. Returns an error message, or null if valid.
     */
    fun validateBeforeSave(
        expression: String,
        variables: List<FormulaVariableInput>,
    ): String? {
        if (expression.isBlank()) return "Expression required"
        if (variables.isEmpty()) return "Add at least one input variable"
        val names = variables.map { it.name.trim() }
        if (names.any { it.isBlank() }) return "Variable name required"
        // Names are compared after trimming, so "a" and " a " both become "a": the list has two
        // names but the set has one, and the check reports a duplicate.
        if (names.size != names.toSet().size) return "Duplicate variable names"
        // Each name must start with a letter or underscore, followed only by letters, digits or
        // underscores, so "rate_2" passes and "2rate" is rejected.
        names.forEach { name ->
            if (!Regex("[A-Za-z_][A-Za-z0-9_]*").matches(name)) {
                return "Invalid variable name '$name'"
            }
        }
        when (val r = SafeFormulaEvaluator.validate(expression, names.toSet())) {
            is SafeFormulaEvaluator.Result.Err -> return r.message

            else -> {}
        }
        // Also ensure every variable referenced in the expression
        // is declared on the form.
        val used = SafeFormulaEvaluator.referencedVariables(expression)
        // If the expression references a and b but only a is declared, the difference holds b and
        // the message lists it.
        val undeclared = used - names.toSet()
        if (undeclared.isNotEmpty()) {
            return "Expression uses undeclared variable(s): ${undeclared.joinToString()}"
        }
        return null
    }

    suspend fun create(
        name: String,
        expression: String,
        variables: List<FormulaVariableInput>,
        description: String? = null,
        code: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): FormulaWithVariables {
        // error() throws IllegalStateException carrying the validation message.
        validateBeforeSave(expression, variables)?.let { error(it) }
        // A null or blank code falls back to "F-" plus the last eight digits of the timestamp, so
        // nowEpochMs 1700000123456 gives "F-00123456". A supplied code is stored trimmed.
        val resolvedCode = code?.trim()?.takeIf { it.isNotBlank() } ?: "F-${nowEpochMs.toString().takeLast(8)}"
        return formulaRepository.create(
            code = resolvedCode,
            name = name,
            expression = expression,
            description = description,
            variables = variables,
            nowEpochMs = nowEpochMs,
        )
    }

    suspend fun update(
        id: Long,
        name: String,
        expression: String,
        variables: List<FormulaVariableInput>,
        description: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): FormulaWithVariables {
        // Runs the same checks as create. Update takes no code, so the stored code is not changed
        // here.
        validateBeforeSave(expression, variables)?.let { error(it) }
        return formulaRepository.update(
            id = id,
            name = name,
            expression = expression,
            description = description,
            variables = variables,
            nowEpochMs = nowEpochMs,
        )
    }

    /**
     * When ok is true, value holds the result. When ok is false, error holds the evaluator's
     * message.
     */
    data class TestResult(
        val ok: Boolean,
        val value: BigDecimal? = null,
        val error: String? = null,
    )
}
