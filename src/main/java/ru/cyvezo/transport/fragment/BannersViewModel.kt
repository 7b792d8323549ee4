/*
 * Keeps banner names and a loading flag in LiveData and fills them by launching
 * loadBannersCoroutine in viewModelScope, which cancels that work when the ViewModel is cleared.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.loadBannersCoroutine
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport

class BannersViewModel(
    val cityExport: CityExport
) : ViewModel() {

    val banners = MutableLiveData<List<String>>(emptyList())
    val loading = MutableLiveData<Boolean>(false)

    fun loadBanners() {
        viewModelScope.launch {
            loadBannersCoroutine(this@BannersViewModel)
        }
    }

    /** The names loadBannersCoroutine reads the state and the backend under. */
    val isLoading get() = loading
    /**
     * Returns the same LiveData object as banners, so writes through either name are seen by both.
     */
    val myBanners get() = banners
    val repository get() = cityExport

    /** The splash's name for loadBanners. */
    fun load() {
        loadBanners()
    }
}
