package com.renvato.angu.ui.reports

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.domain.service.ReportsService
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReportsViewModel(private val reportsService: ReportsService) : ViewModel() {

    private val _state = MutableStateFlow(ReportsUiState())
    val state: StateFlow<ReportsUiState> = _state.asStateFlow()

    /** Loads [ym]'s report and the six months of sales ending with it. */
    fun load(ym: YearMonth = _state.value.yearMonth) {
        viewModelScope.launch {
            _state.value = try {
                ReportsUiState(yearMonth = ym, report = reportsService.monthReport(ym), trend = reportsService.salesTrend(ym))
            } catch (t: Throwable) {
                ReportsUiState(yearMonth = ym, error = t.message ?: "Report failed")
            }
        }
    }

    fun previousMonth() = load(_state.value.yearMonth.minusMonths(1))

    fun nextMonth() = load(_state.value.yearMonth.plusMonths(1))

    companion object {
        fun factory(reportsService: ReportsService): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ReportsViewModel(reportsService) as T
        }
    }
}
