/*
 * ViewModel holding the attach-card screen's state as public flags and LiveData fields, with no
 * methods of its own; its init only runs SettingsHelper.setup against the current activity.
 */
package ru.cyvezo.transport.fragment

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import app.settings.SettingsHelper

class AttachCardFragmentViewModel(
    val cityExport: CityExport
) : ViewModel() {

    var ready = false

    /** The card is attached by the tag held to the phone alone, with no number typed. */
    var tagOnly = false

    val initialState = 1
    val unsetState = -2

    val errorMessage = MutableLiveData<String?>()

    val loadedState = MutableLiveData<List<Any>>(emptyList())
    val progress = MutableLiveData<Boolean>()
    val cardList = MutableLiveData<List<Any>>()

    val message = MutableLiveData<String>()
    val ticketState = MutableLiveData<Any?>()
    val notice = MutableLiveData<Any?>()

    init {
        try {
            // The !! throws when no activity is current; the empty catch swallows that and any
            // setup failure, so construction still succeeds.
            val activity: FragmentActivity = App.currentActivity!!
            SettingsHelper.setup(activity)
        } catch (e: Exception) {
        }
    }
}
