package com.renvato.angu.ui.stock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.data.local.entity.StockMovementEntity
import com.renvato.angu.data.repository.StockSnapshot
import com.renvato.angu.domain.service.ProductStockRow
import com.renvato.angu.domain.service.StockService
import com.renvato.angu.domain.stock.StockMath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class StockDetailUi(
    val productId: Long = 0,
    val snapshot: StockSnapshot? = null,
    val movements: List<StockMovementEntity> = emptyList(),
    val message: String? = null,
    val error: String? = null,
)

/** Low stock: a minimum is set and the available quantity is at or below it. */
fun StockSnapshot.isLow(): Boolean = minimum != null && StockMath.parse(available) <= StockMath.parse(minimum)

class StockViewModel(private val stockService: StockService) : ViewModel() {

    private val _rows = MutableStateFlow<List<ProductStockRow>>(emptyList())
    val rows: StateFlow<List<ProductStockRow>> = _rows.asStateFlow()

    private val _detail = MutableStateFlow(StockDetailUi())
    val detail: StateFlow<StockDetailUi> = _detail.asStateFlow()

    fun loadList() {
        viewModelScope.launch { _rows.value = stockService.listProductStock() }
    }

    fun loadDetail(productId: Long, message: String? = null) {
        viewModelScope.launch {
            _detail.value = StockDetailUi(
                productId = productId,
                snapshot = stockService.getSnapshotForProduct(productId),
                movements = stockService.listMovementsForProduct(productId),
                message = message,
            )
        }
    }

    /** [type] is PURCHASE, ISSUE, RETURN or WASTE; a refused movement leaves the stock as it was and shows why. */
    fun move(type: String, qty: String, reason: String) = change("$type recorded") {
        val pid = _detail.value.productId
        val r = reason.ifBlank { null }
        when (type) {
            "PURCHASE" -> stockService.purchase(pid, qty, r)
            "ISSUE" -> stockService.issue(pid, qty, r)
            "RETURN" -> stockService.returnStock(pid, qty, r)
            else -> stockService.waste(pid, qty, r)
        }
    }

    fun setReserved(value: String) = change("Reserved set") { stockService.setReserved(_detail.value.productId, value) }

    fun setMinimum(value: String) = change("Minimum set") { stockService.setMinimum(_detail.value.productId, value) }

    private fun change(done: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                action()
                loadDetail(_detail.value.productId, done)
            } catch (t: Throwable) {
                _detail.value = _detail.value.copy(message = null, error = t.message ?: "Failed")
            }
        }
    }

    companion object {
        fun factory(stockService: StockService): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = StockViewModel(stockService) as T
        }
    }
}
