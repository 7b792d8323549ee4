package app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.App
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.cache.AppDatabase
import ru.cyvezo.transport.cache.news.NewsItemDB
import ru.cyvezo.transport.fragment.NewsViewModel
import kotlin.coroutines.Continuation

/**
 * Reads the first page of news into the model (news, and newsItems for the list screens), with
 * newsLoading true while it runs; a failure is published as newsError. sourceId is the screen
 * that asked (0 when none); completion is the continuation of the compiled coroutine the Java
 * callers construct, not used here.
 */
class NewsRefreshCoroutine(
    private val model: NewsViewModel,
    val sourceId: Int = 0,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>? = null
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.newsLoading.value = true
        NewsViewModel.initNewsThreshold(model)
        try {
            val items = loadNewsPage(model.cityExport, 0)
            model.news.value = items
            model.newsItems.value = items
            model.newsError.value = null
        } catch (e: Exception) {
            model.newsError.value = e
        }
        model.newsLoading.value = false
    }

    companion object {
        const val PAGE_SIZE = 20

        private fun dao() = AppDatabase.getInstance(App.appContext).newsDao()

        /**
         * One page of the region's news from the backend, kept in Room `news` (map 0) with the read
         * marks the stored copies had; the items carry those marks.
         */
        suspend fun loadNewsPage(cityExport: CityExport, page: Int): List<NewsInfo> {
            val api = cityExport.api
            val items = cityExport.news.loadNews(page, PAGE_SIZE)
            val dao = dao()
            val stored = dao.getNewsPage(api.language, 0, api.regionId, Int.MAX_VALUE, 0)
            val read = stored.filter { it.read }.map { it.id }.toSet()
            if (page == 0) {
                dao.removeAllNews(api.language, 0, api.regionId)
                dao.insertNews(stored.filter { it.read && items.none { n -> n.id == it.id } }.distinctBy { it.id }.map {
                    NewsItemDB(it.id, it.title, "", it.created, 0, api.language, it.pinned, true, 0, api.regionId, it.category)
                })
            }
            items.forEach { it.setRead(it.id in read) }
            dao.insertNews(items.map {
                NewsItemDB(it.id, it.title, it.description ?: "", dateNumber(it.created), 0, api.language, it.pinned, it.read, 0, api.regionId, it.category ?: "")
            })
            return items
        }

        /** Marks the news item read in every stored copy. */
        suspend fun markRead(id: Int) = dao().setRead(id)

        /** True when an unread item is newer than the "new_news_threshold" setting (NewsViewModel.initNewsThreshold). */
        fun hasNew(items: List<NewsInfo>): Boolean {
            val threshold = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("new_news_threshold", "")?.toLongOrNull() ?: 0
            return items.any { !it.read && dateNumber(it.created) > threshold }
        }

        /** The server's date (DateFormatSettings.sourceFormat(), "20240401090000") as a number, the form of the threshold. */
        private fun dateNumber(date: String?): Long = date?.toLongOrNull() ?: 0
    }
}
