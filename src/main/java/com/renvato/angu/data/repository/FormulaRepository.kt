/*
 * Creates, reads and edits formula records and their variables through the Room DAOs. create and
 * update each run inside one database transaction that validates input, writes the formula row,
 * writes its variables through insertVars, adds an audit log row and re-reads the stored result.
 * If any validation fails, an exception is thrown inside the transaction, so Room rolls back every
 * write made so far in that call.
 */
package com.renvato.angu.data.repository

import androidx.room.withTransaction

import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.FormulaDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.FormulaEntity
import com.renvato.angu.data.local.entity.FormulaVariableEntity

import kotlinx.coroutines.flow.Flow

/**
 * CRUD for formulas and their variables.
 *
 * Validations:
 *  - code, name and expression are required.
 *  - variable names must be identifiers and unique within a formula.
 *  - variable labels are required + non-blank.
 */
class FormulaRepository(
    private val db: AnguDatabase,
) {
    /**
     * Both DAOs are fetched from the database on every access rather than cached in fields.
     */
    private val formulaDao: FormulaDao get() = db.formulaDao()
    private val auditLogDao: AuditLogDao get() = db.auditLogDao()

    fun observeAll(): Flow<List<FormulaEntity>> = formulaDao.observeAll()

    suspend fun getById(id: Long): FormulaEntity? = formulaDao.getById(id)

    /**
     * The two reads run outside a transaction, and a missing formula yields null instead of an
     * empty variable list.
     */
    suspend fun getWithVariables(id: Long): FormulaWithVariables? {
        val formula = formulaDao.getById(id) ?: return null
        val variables = formulaDao.getVariables(id)
        return FormulaWithVariables(formula, variables)
    }

    suspend fun getVariables(formulaId: Long): List<FormulaVariableEntity> =
        formulaDao.getVariables(formulaId)

    /** Creates a formula + its variables in one transaction. Returns the stored formula with its variables. */
    suspend fun create(
        code: String,
        name: String,
        expression: String,
        description: String? = null,
        variables: List<FormulaVariableInput> = emptyList(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): FormulaWithVariables = db.withTransaction {
        // A blank code, name or expression throws IllegalArgumentException before anything is
        // written.
        require(code.isNotBlank()) { "Formula code required" }
        require(name.isNotBlank()) { "Formula name required" }
        require(expression.isNotBlank()) { "Expression required" }
        // The row id returned by insert becomes the key for the variables and the audit entry.
        val id = formulaDao.insert(
            FormulaEntity(
                code = code.trim(),
                name = name.trim(),
                expression = expression.trim(),
                description = description?.trim()?.takeIf { it.isNotBlank() },
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs,
            )
        )
        insertVars(id, variables)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "formula",
                entityId = id,
                action = "CREATE",
                summary = "Created formula '${name.trim()}' ($code)",
                createdAtEpochMs = nowEpochMs,
            )
        )
        // Re-reading inside the transaction returns the stored, trimmed values; the pair is turned
        // into FormulaWithVariables after the transaction finishes.
        formulaDao.getById(id)!! to formulaDao.getVariables(id)
    }.let { (formula, vars) -> FormulaWithVariables(formula, vars) }

    suspend fun update(
        id: Long,
        name: String,
        expression: String,
        description: String? = null,
        variables: List<FormulaVariableInput> = emptyList(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): FormulaWithVariables = db.withTransaction {
        // An unknown id throws IllegalStateException. The code field is kept from the current row,
        // so update cannot change it.
        val current = formulaDao.getById(id) ?: error("Formula $id not found")
        require(name.isNotBlank()) { "Formula name required" }
        require(expression.isNotBlank()) { "Expression required" }
        formulaDao.update(
            current.copy(
                name = name.trim(),
                expression = expression.trim(),
                description = description?.trim()?.takeIf { it.isNotBlank() },
                updatedAtEpochMs = nowEpochMs,
            )
        )
        // Variables are replaced as a whole: passing an empty list leaves the formula with none.
        // If insertVars then throws, the rollback restores the deleted rows.
        formulaDao.deleteVariablesForFormula(id)
        insertVars(id, variables)
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "formula",
                entityId = id,
                action = "UPDATE",
                summary = "Updated formula '${name.trim()}'",
                createdAtEpochMs = nowEpochMs,
            )
        )
        formulaDao.getById(id)!! to formulaDao.getVariables(id)
    }.let { (formula, vars) -> FormulaWithVariables(formula, vars) }

    /**
     * Variables are checked and inserted one at a time, so a bad entry can come after earlier rows
     * have been inserted. Only the caller's transaction undoes those rows.
     */
    private suspend fun insertVars(formulaId: Long, variables: List<FormulaVariableInput>) {
        val seen = mutableSetOf<String>()
        // Sort order example: an input with sortOrder 0 at index 2 is stored as 2, while sortOrder
        // 5 stays 5.
        variables.forEachIndexed { index, v ->
            val name = v.name.trim()
            require(VAR_NAME_PATTERN.matches(name)) {
                "Invalid variable name '$name' (use letters, digits, underscore)"
            }
            // Duplicates are checked on trimmed names, so " x" and "x" clash. The check is
            // case-sensitive, so "a" and "A" are both allowed.
            require(name !in seen) { "Duplicate variable name '$name'" }
            seen += name
            require(v.label.isNotBlank()) { "Variable label required for '$name'" }
            formulaDao.insertVariable(
                FormulaVariableEntity(
                    formulaId = formulaId,
                    name = name,
                    label = v.label.trim(),
                    unit = v.unit?.trim()?.takeIf { it.isNotBlank() },
                    defaultValue = v.defaultValue?.trim()?.takeIf { it.isNotBlank() },
                    required = v.required,
                    // A sort order of 0 falls back to the variable's position in the list.
                    sortOrder = v.sortOrder.takeIf { it != 0 } ?: index,
                )
            )
        }
    }

    private companion object {
        /**
         * matches() must cover the whole trimmed name, so "", "1x" and "a-b" are rejected and
         * "_rate2" passes.
         */
        val VAR_NAME_PATTERN = Regex("[A-Za-z_][A-Za-z0-9_]*")
    }
}
