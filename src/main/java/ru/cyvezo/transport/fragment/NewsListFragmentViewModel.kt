/*
 * Exposes the news feed as a StateFlow of PagingData, built from a Pager with 20-item pages whose
 * page source comes from ArgRunnable(this, 2).
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import ru.cyvezo.transport.NewsListProvider
import app.ui.ArgRunnable
import ru.cyvezo.transport.api.models.news.NewsInfo

class NewsListFragmentViewModel(@JvmField val newsPageSourceFactory: NewsListProvider) : ViewModel() {

    // Pager over the news page source, collected in viewModelScope.
    val newsPages = run {
        val config = PagingConfig(20)
        val pager = Pager<Int, NewsInfo>(config, null, ArgRunnable(this, 2))
        val scope = viewModelScope
        // cachedIn keeps loaded pages for the life of viewModelScope. stateIn starts collecting on
        // the first subscriber and holds empty paging data until then.
        pager.flow.cachedIn(scope).stateIn(scope, SharingStarted.Lazily, PagingData.empty())
    }
}
