package app.ui

import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.fragment.NewsIconsViewModel

/**
 * Works out the news icons: the first page of news is read (NewsRefreshCoroutine.loadNewsPage) and
 * hasNew says whether one of them is unread and newer than the threshold, which shows the "new"
 * icon instead of the plain one. loading is true while it runs; a failed read leaves the icons.
 */
class NewsIconsRefreshCoroutine(private val model: NewsIconsViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.loading.value = true
        try {
            model.hasNew.value = NewsRefreshCoroutine.hasNew(NewsRefreshCoroutine.loadNewsPage(model.cityExport, 0))
        } catch (e: Exception) {
        }
        model.loading.value = false
    }
}
