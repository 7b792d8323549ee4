package app.ui

import kotlinx.coroutines.CoroutineScope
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
        try {
            val items = model.cityExport.news.loadNews(0, PAGE_SIZE)
            model.news.value = items
            model.newsItems.value = items
            model.newsError.value = null
        } catch (e: Exception) {
            model.newsError.value = e
        }
        model.newsLoading.value = false
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
