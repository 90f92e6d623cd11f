package com.renvato.angu.ui.formulas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.renvato.angu.data.local.entity.FormulaEntity
import com.renvato.angu.data.repository.FormulaVariableInput
import com.renvato.angu.domain.service.FormulaService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class FormulasViewModel(
    private val formulaService: FormulaService,
) : ViewModel() {

    val formulas: StateFlow<List<FormulaEntity>> = formulaService
        .observeFormulas()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _editor = MutableStateFlow(FormulaEditorState())
    val editor: StateFlow<FormulaEditorState> = _editor.asStateFlow()

    fun startNew() {
        _editor.value = FormulaEditorState()
    }

    fun startEdit(formulaId: Long) {
        viewModelScope.launch {
            formulaService.getFormula(formulaId)?.let { fw ->
                _editor.value = FormulaEditorState(
                    editingId = fw.formula.id,
                    name = fw.formula.name,
                    expression = fw.formula.expression,
                    description = fw.formula.description.orEmpty(),
                    variables = fw.variables.sortedBy { it.sortOrder }.map {
                        FormulaVarDraft(it.name, it.label, it.unit.orEmpty(), it.defaultValue.orEmpty(), it.required)
                    },
                )
            }
        }
    }

    fun onEditorChange(transform: (FormulaEditorState) -> FormulaEditorState) {
        _editor.value = transform(_editor.value)
    }

    fun updateVariable(index: Int, transform: (FormulaVarDraft) -> FormulaVarDraft) {
        onEditorChange { s -> s.copy(variables = s.variables.mapIndexed { i, v -> if (i == index) transform(v) else v }) }
    }

    fun removeVariable(index: Int) {
        onEditorChange { s -> s.copy(variables = s.variables.filterIndexed { i, _ -> i != index }) }
    }

    fun addVariable() {
        onEditorChange { s -> s.copy(variables = s.variables + FormulaVarDraft()) }
    }

    /** Evaluates the expression with each variable's test value, or its default when the test value is blank. */
    fun testFormula() {
        val s = _editor.value
        val values = s.variables.mapNotNull { v ->
            v.testValue.ifBlank { v.defaultValue }.trim().toBigDecimalOrNull()?.let { v.name.trim() to it }
        }.toMap()
        val r = formulaService.testExpression(s.expression, values)
        _editor.value = if (r.ok) {
            s.copy(testResultText = "Result: ${r.value?.stripTrailingZeros()?.toPlainString()}", testError = null)
        } else {
            s.copy(testResultText = null, testError = r.error)
        }
    }

    fun save() {
        val s = _editor.value
        val inputs = s.variables.mapIndexed { i, v ->
            FormulaVariableInput(
                name = v.name.trim(),
                label = v.label.trim(),
                unit = v.unit.trim().ifBlank { null },
                defaultValue = v.defaultValue.trim().ifBlank { null },
                required = v.required,
                sortOrder = i,
            )
        }
        formulaService.validateBeforeSave(s.expression, inputs)?.let {
            _editor.value = s.copy(error = it, message = null)
            return
        }
        viewModelScope.launch {
            try {
                val saved = if (s.editingId == null) {
                    formulaService.create(s.name, s.expression, inputs, s.description.ifBlank { null })
                } else {
                    formulaService.update(s.editingId, s.name, s.expression, inputs, s.description.ifBlank { null })
                }
                _editor.value = _editor.value.copy(editingId = saved.formula.id, message = "Saved ${saved.formula.name}", error = null)
            } catch (e: Throwable) {
                _editor.value = _editor.value.copy(error = e.message ?: "Save failed", message = null)
            }
        }
    }

    companion object {
        fun factory(formulaService: FormulaService): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = FormulasViewModel(formulaService) as T
            }
    }
}
