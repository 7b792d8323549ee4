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
import ru.cyvezo.transport.NewsListProvider
import app.ui.ScreenActionRunner

class NewsListFragmentViewModel(val newsPageSourceFactory: NewsListProvider) : ViewModel() {

    // Pager over the news page source, collected in viewModelScope.
    val newsPages = run {
        val config = w0_2()
        val pager = T_2(v0(ScreenActionRunner(this, 2), null), null, config)
        // viewModelScope is cancelled when the view model is cleared, which ends the paging flow.
        val scope = viewModelScope
        val initialPage = x0_2(l_2(J_2(), 1), x0_2.d, x0_2.e, a_2.g)
        j_2.j(pager.f, scope, initialPage)
    }
}
