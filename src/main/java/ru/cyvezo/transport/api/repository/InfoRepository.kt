package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.info.InfoPage
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type
import java.util.concurrent.ConcurrentHashMap

/**
 * The region's information: load fetches it and answers its HTML page, convert answers the last
 * page loaded; [lastInfo] is the last answer, with the documents and offer links.
 */
class InfoRepository(private val api: ApiClient) {
    private val pages = ConcurrentHashMap<String, String>()

    var lastInfo: InfoPage? = null
        private set

    suspend fun load(language: String = api.language): String {
        val pageKey = key(language)
        val info = api.get<InfoPage>("info", type<InfoPage>(), mapOf("region" to api.regionId, "lang" to language)).require()
        lastInfo = info
        val html = info.html ?: ""
        pages[pageKey] = html
        return html
    }

    /** The page loaded for this language and the current region, or "" before any load. */
    fun convert(language: String): String = pages[key(language)] ?: ""

    private fun key(language: String) = "${api.regionId}/$language"
}
