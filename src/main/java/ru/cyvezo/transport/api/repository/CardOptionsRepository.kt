package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.card.CardOptions
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Per-sector options of a card. */
class CardOptionsRepository(private val api: ApiClient) {
    /**
     * Options of the card's sectors keyed by the sector number as text; type is the card kind (0 for a
     * physical card), sector limits the answer to one sector.
     */
    suspend fun getCardOptions(type: Int, sector: Int?, number: String): HashMap<String, CardOptions> =
        HashMap(
            api.get<Map<String, CardOptions>>(
                "cards/${number.filter { !it.isWhitespace() }}/options", type<Map<String, CardOptions>>(),
                mapOf("type" to type, "sector" to sector)
            ).require()
        )
}
