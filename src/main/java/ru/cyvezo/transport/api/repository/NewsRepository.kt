package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** News of the current region. */
class NewsRepository(private val api: ApiClient) {
    /** One page (0-based) of news, pinned first then newest first, without descriptions. */
    suspend fun loadNews(page: Int, size: Int, language: String = api.language): List<NewsInfo> =
        api.get<List<NewsInfo>>(
            "news", type<List<NewsInfo>>(),
            mapOf("region" to api.regionId, "lang" to language, "page" to page, "size" to size)
        ).require()

    /** One news item with its description; an unknown id throws ApiException(7). */
    suspend fun getNews(id: Int, language: String = api.language): NewsInfo =
        api.get<NewsInfo>("news/$id", type<NewsInfo>(), mapOf("lang" to language)).require()
}
