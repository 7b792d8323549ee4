/*
 * Holds the profile screen's observable state: loading, submitting and saving flags, an error
 * message, and name and email-setting fields seeded from SecureSettings. load() starts
 * ProfileLoader in viewModelScope to fill this state, so the work is cancelled when the model is
 * cleared.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.settings.AppConfig
import app.settings.SecureSettings
import app.ui.ProfileLoader
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import session.SessionHelper

class ProfileViewModel(
    val cityExport: CityExport,
    val sessionHelper: SessionHelper
) : ViewModel() {

    val loading = MutableLiveData(false)
    val isSubmitting = MutableLiveData(false)
    val saving = MutableLiveData(false)
    val errorMessage = MutableLiveData<String>()

    /** True while load() refreshes the profile, false once that is over; null before the first load. */
    val profileState = MutableLiveData<Boolean?>()

    /**
     * These values are read once, when the model is built, and do not follow later changes to
     * SecureSettings.
     */
    val firstName = MutableLiveData(SecureSettings.getFirstName())
    val lastName = MutableLiveData(SecureSettings.getLastName())

    val notificationsEnabled = MutableLiveData(SecureSettings.isEmailNotificationEnabled())
    val emailNewsEnabled = MutableLiveData(SecureSettings.isEmailNewsEnabled())

    fun load() {
        viewModelScope.launch(block = ProfileLoader(this))
    }
}
