package ru.cyvezo.transport.fragment

import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.ui.FaqVisibilityContinuation
import ru.cyvezo.transport.CityExport

class FaqFragmentViewModel(cityExport: CityExport) : ViewModel() {
    /**
     * Starts at View.GONE until a new value is posted.
     */
    val listVisibility = MutableLiveData(View.GONE)

    /** Runs the first commit's coroutine body FaqVisibilityContinuation, which posts listVisibility. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun faqVisibilityContinuation(vm: FaqFragmentViewModel) =
        coroutineScope { (FaqVisibilityContinuation(vm, null) as suspend CoroutineScope.() -> Unit)(this) }

    init {
        viewModelScope.launch {
            faqVisibilityContinuation(this@FaqFragmentViewModel)
        }
    }
}
