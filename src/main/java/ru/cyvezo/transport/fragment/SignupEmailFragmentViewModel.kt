package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.SignupEmailLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R

class SignupEmailFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {

    val isLoading = MutableLiveData(false)
    val errorMessage = MutableLiveData<String>()
    val isNextEnabled = MutableLiveData(false)
    val canSkip = MutableLiveData(false)
    val canNext = MutableLiveData(false)

    val email = MutableLiveData("")
    val attemptCount = MutableLiveData(0)

    val successIconRes = MutableLiveData(R.drawable.baseline_check_24)
    val failureIconRes = MutableLiveData(R.drawable.baseline_error_24)
    val dimmedAlpha = MutableLiveData(0.3f)
    val fullAlpha = MutableLiveData(0.4f)

    val showProgress = MutableLiveData(false)

    init {
        // Loading starts in init, so it runs once per view model instance and is not restarted
        // when the fragment is recreated on a configuration change.
        // The Java loader is a compiled suspend lambda (a SuspendLambda of arity 2), which Kotlin
        // sees as a plain Function2.
        @Suppress("UNCHECKED_CAST")
        viewModelScope.launch(block = SignupEmailLoader(this) as suspend CoroutineScope.() -> Unit)
    }
}
