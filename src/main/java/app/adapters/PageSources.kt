package app.adapters

import androidx.paging.PagingSource
import androidx.paging.PagingState
import app.ui.NewsRefreshCoroutine
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.api.models.operation.OperationItem

/** The news list's pages (ArgRunnable kind 2): page N of the region's news from the backend. */
class NewsAdapter(private val cityExport: CityExport) : PagingSource<Int, NewsInfo>() {
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, NewsInfo> {
        val page = params.key ?: 0
        return try {
            val items = NewsRefreshCoroutine.loadNewsPage(cityExport, page)
            LoadResult.Page(items, if (page > 0) page - 1 else null, if (items.isEmpty()) null else page + 1)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, NewsInfo>): Int? = null

    // CardActionClickListener's news-row branch (18) names a list adapter of this name that no
    // screen here creates: the members it calls.
    var onNewsClick: ((NewsInfo?) -> Unit)? = null
    fun getItem(position: Int): Any? = null
    fun notifyItemChanged(position: Int) {}
}

/** The operations list's pages (ArgRunnable kind 3), for the chosen months ([months], null: all). */
class OperationsAdapter(private val cityExport: CityExport, private val months: List<String>?) :
    PagingSource<Int, OperationItem>() {
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, OperationItem> {
        val page = params.key ?: 0
        return try {
            val items = cityExport.operationRepository.getOperations(page, params.loadSize, months)
            LoadResult.Page(items, if (page > 0) page - 1 else null, if (items.isEmpty()) null else page + 1)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, OperationItem>): Int? = null
}
