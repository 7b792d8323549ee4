/*
 * Fetches the region's services with a single GET to the services endpoint, unwrapped by require.
 */
package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Online services (web pages) of the current region. */
class ServiceRepository(private val api: ApiClient) {
    /**
     * The region always comes from the client; only the language can be overridden.
     */
    suspend fun loadServices(language: String = api.language): List<ServiceItem> =
        api.get<List<ServiceItem>>("services", type<List<ServiceItem>>(), mapOf("region" to api.regionId, "lang" to language)).require()
}
