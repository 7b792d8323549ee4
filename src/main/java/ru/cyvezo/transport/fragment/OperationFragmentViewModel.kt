/*
 * Holds observable state for one operation screen: the operation, its details and a loading flag
 * starting false.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

class OperationFragmentViewModel (val cityExport: CityExport): ViewModel() {
    val operation = MutableLiveData<Any?>()
    val operationDetails = MutableLiveData<Any?>()
    val loading = MutableLiveData(false)
}
