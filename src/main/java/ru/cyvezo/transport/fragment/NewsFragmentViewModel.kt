/*
 * Holds observable state for a news screen: an untyped list and detail, and a status flag starting
 * false.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

class NewsFragmentViewModel (val cityExport: CityExport): ViewModel() {
    val newsList = MutableLiveData<Any?>()
    val newsDetail = MutableLiveData<Any?>()
    val newsStatus = MutableLiveData(false)
}
