package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.faq.FaqItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Questions and answers of the current region, ordered by weight. */
class FaqRepository(private val api: ApiClient) {
    suspend fun loadFaq(language: String = api.language): List<FaqItem> =
        api.get<List<FaqItem>>("faq", type<List<FaqItem>>(), mapOf("region" to api.regionId, "lang" to language)).require()
}
