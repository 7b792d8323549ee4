/*
 * Decides, when the model is created, whether the signup security step hides its biometric choice.
 */
package ru.cyvezo.transport.fragment

import androidx.biometric.BiometricManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport

class SignupSecureFragmentViewModel(
    cityExport: CityExport
) : ViewModel() {
    val isHideBiometric = MutableLiveData(false)
    val isHideFragment = MutableLiveData(false)

    init {
        // This flag is true only while init runs and is false once init ends.
        isHideFragment.value = true
        // 0 is BiometricManager.BIOMETRIC_SUCCESS: the biometric choice hides when it can't be used.
        isHideBiometric.value =
            BiometricManager.from(App.appContext).canAuthenticate() != 0
        isHideFragment.value = false
    }
}
