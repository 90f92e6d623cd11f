/*
 * Room access to formulas and their formula_variables children, linked by formulaId. Variables are
 * read by sortOrder, and id breaks ties, so rows with the same sortOrder keep id order. Replacing
 * a formula's variables takes deleteVariablesForFormula followed by insertVariables, which are two
 * separate calls with no transaction declared here.
 */
package com.renvato.angu.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.renvato.angu.data.local.entity.FormulaEntity
import com.renvato.angu.data.local.entity.FormulaVariableEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FormulaDao {

    /**
     * Sorted by code ignoring letter case.
     */
    @Query("SELECT * FROM formulas ORDER BY code COLLATE NOCASE ASC")
    fun observeAll(): Flow<List<FormulaEntity>>

    @Query("SELECT * FROM formulas WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): FormulaEntity?

    @Query("SELECT * FROM formulas WHERE code = :code LIMIT 1")
    suspend fun getByCode(code: String): FormulaEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: FormulaEntity): Long

    @Update
    suspend fun update(entity: FormulaEntity)

    /**
     * This statement names only formulas; formula_variables rows are cleared separately by
     * deleteVariablesForFormula.
     */
    @Query("DELETE FROM formulas WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * sortOrder first, then id, so equal sortOrder values still give a fixed order.
     */
    @Query("SELECT * FROM formula_variables WHERE formulaId = :formulaId ORDER BY sortOrder ASC, id ASC")
    fun observeVariables(formulaId: Long): Flow<List<FormulaVariableEntity>>

    @Query("SELECT * FROM formula_variables WHERE formulaId = :formulaId ORDER BY sortOrder ASC, id ASC")
    suspend fun getVariables(formulaId: Long): List<FormulaVariableEntity>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertVariable(entity: FormulaVariableEntity): Long

    /**
     * Room runs a list insert in one transaction, so with ABORT a single conflicting row rejects
     * the whole batch; the returned ids follow the input order.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertVariables(entities: List<FormulaVariableEntity>): List<Long>

    @Query("DELETE FROM formula_variables WHERE formulaId = :formulaId")
    suspend fun deleteVariablesForFormula(formulaId: Long)
}
