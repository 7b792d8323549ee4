package ru.cyvezo.transport.fragment

import E1.j_2
import E1.l_2
import V.J_2
import V.T_2
import V.a_2
import V.v0
import V.w0_2
import V.x0_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.cyvezo.transport.OperationsListProvider
import app.ui.ScreenActionRunner

class OperationsListFragmentViewModel(val operationsPageSourceFactory: OperationsListProvider) : ViewModel() {

    /**
     * null means no filter. filterState exposes the same value read-only.
     */
    val filter = MutableStateFlow<String?>(null)
    val filterState = filter.asStateFlow()

    // Pager over the operations page source, collected in viewModelScope.
    val operationsPages = run {
        val config = w0_2()
        val pager = T_2(v0(ScreenActionRunner(this, 3), null), null, config)
        // viewModelScope is cancelled when the view model is cleared, which ends the paging flow.
        val scope = viewModelScope
        val initialPage = x0_2(l_2(J_2(), 1), x0_2.d, x0_2.e, a_2.g)
        j_2.j(pager.f, scope, initialPage)
    }
}
