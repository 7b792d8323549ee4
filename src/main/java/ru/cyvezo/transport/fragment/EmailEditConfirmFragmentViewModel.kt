/*
 * Holds the state of the e-mail change confirmation screen as LiveData; the flags start false, and
 * this class only declares them.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport

class EmailEditConfirmFragmentViewModel(
    private val cityExport: CityExport,
) : ViewModel() {

    val code = MutableLiveData<String>()
    val isSending = MutableLiveData(false)
    val isCodeValid = MutableLiveData(false)
    val isResendEnabled = MutableLiveData(false)
    val isConfirmEnabled = MutableLiveData(false)
    val errorMessage = MutableLiveData<String?>()
}
