/*
 * Holds state for editing the user's profile: edit mode, profile data, and flags for saving, name
 * validity and unsaved changes. sanitizeName cleans typed names, and checkChanged sets changed by
 * comparing names against those stored in SecureSettings.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import app.settings.SecureSettings
import app.ui.PersonalEditSaveAction

class PersonalEditFragmentViewModel (val cityExport: CityExport): ViewModel() {
    val editMode =  MutableLiveData(true)
    val profile = MutableLiveData<Any?>()

    val saving = MutableLiveData<Boolean>(false)
    val nameValid = MutableLiveData(false)
    val changed = MutableLiveData(false)

    init {
        viewModelScope.launch { PersonalEditSaveAction(this@PersonalEditFragmentViewModel) }
    }

    /** Trims the name and strips SURROGATE, NON_SPACING_MARK and OTHER_SYMBOL characters. */
    fun sanitizeName(name: String): String {
        if (name.isEmpty()) return name
        val sb = StringBuilder()
        // Trimming happens before filtering, so for "a ★" the symbol is dropped but the space
        // stays, giving "a ". Characters outside the Basic Multilingual Plane are made of
        // surrogates and are removed entirely.
        for (c in name.trim().toCharArray()) {
            when (Character.getType(c)) {
                Character.SURROGATE.toInt(), Character.NON_SPACING_MARK.toInt(), Character.OTHER_SYMBOL.toInt() -> { }
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    fun checkChanged(newFirstName: String, newLastName: String) {
        // Names are compared exactly as given, so any difference, even in case or whitespace, sets
        // changed to true.
        changed.value = SecureSettings.getFirstName() != newFirstName ||
                SecureSettings.getLastName() != newLastName
    }

}
