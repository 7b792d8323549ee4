/*
 * Holds the signup confirmation step's state: the entered code, the attempt count, resend,
 * continue, timer and progress flags, icon and alpha values, and a message. SignupConfirmLoader
 * starts from init in viewModelScope, so it runs once for each model.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.SignupConfirmLoader
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R

class SignupConfirmFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {
    /**
     * Starts null, unlike the other flags, until something sets it.
     */
    val isLoading = MutableLiveData<Boolean>()
    val isResendEnabled = MutableLiveData(false)
    val isContinueEnabled = MutableLiveData(false)

    val code = MutableLiveData("")
    val attemptCount = MutableLiveData(0)

    val successIconRes = MutableLiveData(R.drawable.baseline_check_24)
    val failureIconRes = MutableLiveData(R.drawable.baseline_error_24)
    val dimmedAlpha = MutableLiveData(0.3f)
    val fullAlpha = MutableLiveData(0.4f)

    val showTimer = MutableLiveData(false)
    val showProgress = MutableLiveData(false)

    val messageText = MutableLiveData<String>()

    init {
        viewModelScope.launch(block = SignupConfirmLoader(this))
    }
}
