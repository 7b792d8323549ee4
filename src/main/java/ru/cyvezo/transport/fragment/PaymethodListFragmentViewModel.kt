/*
 * Holds payment methods, an error value and a loading flag. Creating it launches
 * loadPaymethodsCoroutine in viewModelScope, so loading starts as true before any result arrives.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import app.ui.loadPaymethodsCoroutine

class PaymethodListFragmentViewModel(val cityExport: CityExport): ViewModel() {
    val paymethods = MutableLiveData<Any?>()
    val paymethodsError = MutableLiveData<Any?>()
    val loading = MutableLiveData<Boolean?>(true)

    init {
        viewModelScope.launch { loadPaymethodsCoroutine(this@PaymethodListFragmentViewModel, true) }
    }
}
