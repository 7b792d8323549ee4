/*
 * Tracks the e-mail edit form. updateEmailError checks the entered text against Android's e-mail
 * pattern, and updateSaveEnabled allows saving only for a changed address that passed that check.
 * updateEmailError must run first, because updateSaveEnabled reads the isEmailInvalid it sets.
 * submitEmail runs once when the model is created.
 */
package ru.cyvezo.transport.fragment

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import app.settings.SecureSettings
import app.ui.submitEmail
import java.util.Locale

class EmailEditFragmentViewModel(
    val cityExport: CityExport,
) : ViewModel() {

    val isSaveVisible = MutableLiveData(true)
    val email = MutableLiveData<Any?>()

    val isChanged = MutableLiveData(false)
    val isSending = MutableLiveData(false)

    val isEmailInvalid = MutableLiveData(false)
    val isSaveEnabled = MutableLiveData(false)

    init {
        viewModelScope.launch {
            submitEmail()
        }
    }

    fun updateEmailError(email: String) {
        isEmailInvalid.value = !Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun updateSaveEnabled(newEmail: String) {
        // The comparison ignores case, so changing only the letter case of the stored address
        // leaves saving off.
        val changed = !SecureSettings.getEmail()
            .lowercase(Locale.getDefault())
            .equals(newEmail.lowercase(Locale.getDefault()))
        isSaveEnabled.value = changed && isEmailInvalid.value != true
    }
}
