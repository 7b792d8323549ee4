package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.cyvezo.transport.OperationsListProvider
import app.ui.ArgRunnable
import ru.cyvezo.transport.api.models.operation.OperationItem

class OperationsListFragmentViewModel(@JvmField val operationsPageSourceFactory: OperationsListProvider) : ViewModel() {

    /**
     * The months shown ("yyyyMM"); null means no filter. filterState exposes the same value read-only.
     */
    val filter = MutableStateFlow<List<String>?>(null)
    @JvmField
    val filterState = filter.asStateFlow()

    // Pager over the operations page source, collected in viewModelScope.
    val operationsPages = run {
        val config = PagingConfig(20)
        val pager = Pager<Int, OperationItem>(config, null, ArgRunnable(this, 3))
        // viewModelScope is cancelled when the view model is cleared, which ends the paging flow.
        val scope = viewModelScope
        pager.flow.cachedIn(scope)
    }
}
