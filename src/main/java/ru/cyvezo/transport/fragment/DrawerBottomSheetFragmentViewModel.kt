/*
 * Fills the drawer sheet's user name and e-mail from SecureSettings when the view model is
 * created, each through its own launched coroutine; neither value depends on the other.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.settings.SecureSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class DrawerBottomSheetFragmentViewModel(
    private val cityExport: CityExport
) : ViewModel() {

    val userName = MutableLiveData("")
    val userEmail = MutableLiveData("")

    init {
        viewModelScope.launch {
            loadDrawerData(this@DrawerBottomSheetFragmentViewModel)
        }
        viewModelScope.launch {
            loadDrawerSettings(this@DrawerBottomSheetFragmentViewModel)
        }
    }
}

/** The signed-in user's name, as the account stores it (empty when signed out). */
private fun loadDrawerData(model: DrawerBottomSheetFragmentViewModel) {
    // Empty parts are dropped before joining, so a first name alone gives just that name with no
    // trailing space, and both empty give an empty string.
    model.userName.value = listOf(SecureSettings.getFirstName(), SecureSettings.getLastName()).filter { it.isNotEmpty() }.joinToString(" ")
}

/** The account's e-mail. */
private fun loadDrawerSettings(model: DrawerBottomSheetFragmentViewModel) {
    model.userEmail.value = SecureSettings.getEmail()
}
