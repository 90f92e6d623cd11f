/*
 * Pairs a FormulaEntity with a list of FormulaVariableEntity rows, so both are carried as one
 * value.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.entity.FormulaEntity
import com.renvato.angu.data.local.entity.FormulaVariableEntity

data class FormulaWithVariables(
    val formula: FormulaEntity,
    val variables: List<FormulaVariableEntity>
)
