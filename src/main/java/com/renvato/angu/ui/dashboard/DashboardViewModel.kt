package com.renvato.angu.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.data.prefs.BusinessProfileStore
import com.renvato.angu.domain.service.DashboardOverview
import com.renvato.angu.domain.service.DashboardService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class DashboardUi(
    val greeting: String = "",
    val businessName: String = "",
    val overview: DashboardOverview? = null,
    val error: String? = null,
)

class DashboardViewModel(
    private val dashboardService: DashboardService,
    private val businessProfileStore: BusinessProfileStore,
) : ViewModel() {

    private val _state = MutableStateFlow(DashboardUi())
    val state: StateFlow<DashboardUi> = _state.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val profile = businessProfileStore.load()
            val now = System.currentTimeMillis()
            _state.value = try {
                DashboardUi(
                    greeting = dashboardService.greeting(now, profile.ownerName),
                    businessName = profile.businessName,
                    overview = dashboardService.todayOverview(now),
                )
            } catch (t: Throwable) {
                _state.value.copy(error = t.message)
            }
        }
    }

    companion object {
        fun factory(dashboardService: DashboardService, businessProfileStore: BusinessProfileStore): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = DashboardViewModel(dashboardService, businessProfileStore) as T
            }
    }
}
