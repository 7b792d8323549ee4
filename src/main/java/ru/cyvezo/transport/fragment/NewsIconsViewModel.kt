package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import app.ui.NewsIconsRefreshCoroutine

class NewsIconsViewModel (val cityExport: CityExport): ViewModel() {
    val loading = MutableLiveData(false)

    init {
        // The refresh runs once on creation and is cancelled when the view model is cleared.
        viewModelScope.launch { NewsIconsRefreshCoroutine(this@NewsIconsViewModel) }
    }
}
