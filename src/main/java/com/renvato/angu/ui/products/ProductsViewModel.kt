/*
 * Holds the state for a product list and a single product editor. Product and formula lists come
 * from the services as state flows that start empty and stop collecting upstream five seconds
 * after the last subscriber leaves. Editor state lives in one private mutable flow. startNew or
 * startEdit load it, onEditorChange and selectFormula change it and clear any feedback, and save
 * parses the money texts, creates or updates the product, then reloads the editor from the stored
 * row.
 */
package com.renvato.angu.ui.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.renvato.angu.data.local.entity.FormulaEntity
import com.renvato.angu.data.local.entity.ProductEntity
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.FormulaService
import com.renvato.angu.domain.service.ProductService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * startEdit falls back to the first entry when a product has no category.
 */
val PRODUCT_CATEGORIES = listOf("Curtains", "Blinds", "Fabric", "Wallpaper", "Furniture", "Other")

/**
 * startEdit falls back to the first entry when a product has no unit label.
 */
val PRODUCT_UNITS = listOf("Metre", "sqm", "pcs", "yard", "roll")

class ProductsViewModel(
    private val productService: ProductService,
    private val formulaService: FormulaService
) : ViewModel() {

    val products: StateFlow<List<ProductEntity>> = productService
        .observeProducts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val formulas: StateFlow<List<FormulaEntity>> = formulaService
        .observeFormulas()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _editor = MutableStateFlow(ProductEditorState())
    val editor: StateFlow<ProductEditorState> = _editor.asStateFlow()

    // Message and error are cleared after the transform runs, so any edit dismisses earlier
    // feedback even if the transform sets them.
    fun onEditorChange(transform: (ProductEditorState) -> ProductEditorState) {
        _editor.value = transform(_editor.value).copy(
            message = null,
            error = null
        )
    }

    fun startNew() {
        _editor.value = ProductEditorState()
    }

    fun startEdit(product: ProductEntity) {
        // The formula lookup suspends, and the editor is replaced as a whole only once it
        // finishes.
        viewModelScope.launch {
            // Builds a label such as "Name (CODE)". It is null when the product has no default
            // formula, or when the lookup yields no formula.
            val formulaLabel = product.defaultFormulaId?.let { id ->
                formulaService.getFormula(id)?.formula?.let { "${it.name} (${it.code})" }
            }
            _editor.value = ProductEditorState(
                editingId = product.id,
                name = product.name,
                category = product.category ?: PRODUCT_CATEGORIES.first(),
                unitLabel = product.unitLabel ?: PRODUCT_UNITS.first(),
                purchaseRateMajorText = MoneyFormat.formatMajorForInput(product.purchaseRateMinor),
                rateMajorText = MoneyFormat.formatMajorForInput(product.rateMinor),
                notes = product.notes ?: "",
                isActive = product.isActive,
                selectedFormulaId = product.defaultFormulaId,
                selectedFormulaLabel = formulaLabel
            )
        }
    }

    fun selectFormula(id: Long?, label: String?) {
        _editor.value = _editor.value.copy(
            selectedFormulaId = id,
            selectedFormulaLabel = label,
            message = null,
            error = null
        )
    }

    fun save() {
        // The snapshot is taken before launching, so a failure restores exactly this draft with an
        // error attached.
        val draft = _editor.value
        viewModelScope.launch {
            try {
                // Any exception from parsing or from the service call ends in the catch below.
                val rateMinor = MoneyFormat.parseMajorToMinorHalfUp(draft.rateMajorText)
                val purchaseMinor = MoneyFormat.parseMajorToMinorHalfUp(draft.purchaseRateMajorText)
                // A null editingId means create, otherwise update. A null result from update is
                // forced with !!, so it throws and is reported by the catch.
                val persisted = if (draft.editingId == null) productService.create(
                    draft.name,
                    rateMinor,
                    purchaseMinor,
                    draft.category.ifBlank { null },
                    draft.unitLabel.ifBlank { null },
                    notes = draft.notes.ifBlank { null },
                    defaultFormulaId = draft.selectedFormulaId,
                    isActive = draft.isActive
                ) else productService.update(
                    id = draft.editingId,
                    name = draft.name,
                    rateMinor = rateMinor,
                    purchaseRateMinor = purchaseMinor,
                    category = draft.category.ifBlank { null },
                    unitLabel = draft.unitLabel.ifBlank { null },
                    notes = draft.notes.ifBlank { null },
                    defaultFormulaId = draft.selectedFormulaId,
                    isActive = draft.isActive
                )!!
                // The editor is rebuilt from the stored row, so after a create editingId is set
                // and the next save updates. A missing category or unit becomes an empty string
                // here rather than the list default. The formula label is kept from the draft
                // because only the id is stored.
                _editor.value = ProductEditorState(
                    editingId = persisted.id,
                    name = persisted.name,
                    category = persisted.category ?: "",
                    unitLabel = persisted.unitLabel ?: "",
                    purchaseRateMajorText = MoneyFormat.formatMajorForInput(persisted.purchaseRateMinor),
                    rateMajorText = MoneyFormat.formatMajorForInput(persisted.rateMinor),
                    notes = persisted.notes.orEmpty(),
                    isActive = persisted.isActive,
                    selectedFormulaId = persisted.defaultFormulaId,
                    selectedFormulaLabel = draft.selectedFormulaLabel,
                    message = "Saved ${persisted.name} · sell ${MoneyFormat.format(persisted.rateMinor)}"
                )
            } catch (error: Throwable) {
                // The user's typed values stay intact, and only the error text is added.
                _editor.value = draft.copy(
                    error = error.message ?: "Save failed"
                )
            }
        }
    }

    companion object {
        /**
         * Every create call returns a new ProductsViewModel with the given services, whatever
         * class is requested. The cast to T is unchecked.
         */
        fun factory(productService: ProductService, formulaService: FormulaService): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ProductsViewModel(productService, formulaService) as T
            }
    }
}
