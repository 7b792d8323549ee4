package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import app.ui.NewsIconsRefreshCoroutine

class NewsIconsViewModel (val cityExport: CityExport): ViewModel() {
    val loading = MutableLiveData(false)

    /** True when there is unread news newer than the threshold: the "new" icon is shown. */
    val hasNew = MutableLiveData(false)

    init {
        // The refresh runs once on creation and is cancelled when the view model is cleared.
        viewModelScope.launch(block = NewsIconsRefreshCoroutine(this@NewsIconsViewModel))
    }

    suspend fun refreshNewsIcons() = coroutineScope { NewsIconsRefreshCoroutine(this@NewsIconsViewModel)(this) }
}
