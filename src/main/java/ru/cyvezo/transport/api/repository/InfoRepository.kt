package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.info.InfoPage
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type
import java.util.concurrent.ConcurrentHashMap

/** The region's HTML information page: load fetches it, convert answers the last one loaded. */
class InfoRepository(private val api: ApiClient) {
    private val pages = ConcurrentHashMap<String, String>()

    suspend fun load(language: String = api.language): String {
        val html = api.get<InfoPage>("info", type<InfoPage>(), mapOf("region" to api.regionId, "lang" to language)).require().html ?: ""
        pages[key(language)] = html
        return html
    }

    /** The page loaded for this language and the current region, or "" before any load. */
    fun convert(language: String): String = pages[key(language)] ?: ""

    private fun key(language: String) = "${api.regionId}/$language"
}
