/*
 * Holds whether notifications are enabled, copied from FeatureFlags once at construction; later
 * flag changes are not read again here.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.CityExport
import app.settings.FeatureFlags

class NotificationsFragmentViewModel (val cityExport: CityExport): ViewModel() {
    val notificationsEnabled = MutableLiveData(false)

    init {
        notificationsEnabled.value = FeatureFlags.isNotificationsEnabled
    }
}
