package app.map.tags

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Checks that the backend answers. */
class ServerRepositoryImpl(private val api: ApiClient) {
    /** Pings the backend with param and answers its clock (ms); throws ApiException when it does not answer. */
    suspend fun checkConnection(param: Any?): Long =
        api.get<Map<String, Double>>("ping", type<Map<String, Double>>(), mapOf("p" to param)).require()["time"]?.toLong() ?: 0L
}
