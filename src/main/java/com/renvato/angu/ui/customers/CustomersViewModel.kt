package com.renvato.angu.ui.customers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.repository.CustomerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

data class AddCustomerState(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val notes: String = "",
    val error: String? = null,
)

class CustomersViewModel(private val customerRepository: CustomerRepository) : ViewModel() {

    val customers: StateFlow<List<CustomerEntity>> = customerRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _add = MutableStateFlow(AddCustomerState())
    val add: StateFlow<AddCustomerState> = _add.asStateFlow()

    private val _detail = MutableStateFlow<CustomerEntity?>(null)
    val detail: StateFlow<CustomerEntity?> = _detail.asStateFlow()

    fun onAddChange(transform: (AddCustomerState) -> AddCustomerState) { _add.value = transform(_add.value) }

    /** Saves the form; on success clears it and hands the new id to [onSaved]. */
    fun saveNew(onSaved: (Long) -> Unit) {
        val s = _add.value
        viewModelScope.launch {
            try {
                val id = customerRepository.addCustomer(s.name, s.phone, s.email, s.address, s.notes)
                _add.value = AddCustomerState()
                onSaved(id)
            } catch (t: Throwable) {
                _add.value = s.copy(error = t.message ?: "Save failed")
            }
        }
    }

    fun loadDetail(id: Long) {
        viewModelScope.launch { _detail.value = customerRepository.getById(id) }
    }

    companion object {
        fun factory(customerRepository: CustomerRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CustomersViewModel(customerRepository) as T
        }
    }
}
