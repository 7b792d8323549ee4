package ru.cyvezo.transport.api.repository

import android.util.Base64
import app.map.tags.FeedbackRepository
import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.feedback.FeedbackCardItem
import ru.cyvezo.transport.api.models.trip.TripItem
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.type

/** Card checks by number or chip, ride history and the feedback form. */
class CardRepository(val api: ApiClient) : FeedbackRepository {

    /**
     * Checks the card in the current region: one result per sector the card has, keyed by the sector
     * number as text, or only the given sector. An unknown number throws ApiException(7).
     */
    suspend fun checkCard(number: String, sector: Int? = null): HashMap<String, CardCheckResult> {
        val response: ApiResponse<Map<String, CardCheckResult>> = api.get(
            "cards/${digits(number)}", type<Map<String, CardCheckResult>>(),
            mapOf("region" to api.regionId, "sector" to sector)
        )
        return HashMap(response.require())
    }

    /** Checks the card whose chip has the identifier [uid] (hex), as checkCard does for a number. */
    suspend fun checkCardByTag(uid: String, sector: Int? = null): HashMap<String, CardCheckResult> {
        val response: ApiResponse<Map<String, CardCheckResult>> = api.get(
            "cards/tag/$uid", type<Map<String, CardCheckResult>>(),
            mapOf("region" to api.regionId, "sector" to sector)
        )
        return HashMap(response.require())
    }

    /** Rides made with the card, newest first, at most limit of them when given. */
    suspend fun getTrips(number: String, limit: Int? = null): List<TripItem> =
        api.get<List<TripItem>>("cards/${digits(number)}/trips", type<List<TripItem>>(), mapOf("limit" to limit)).require()

    override suspend fun sendFeedback(text: String, topic: String, email: String?, card: String?, attachment: ByteArray?): Int {
        val body = mapOf(
            "text" to text,
            "topic" to topic,
            "email" to email,
            "card" to card,
            "region" to api.regionId,
            "attachment" to attachment?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        )
        val answer: Map<String, Double> = api.post<Map<String, Double>>("feedback", body, type<Map<String, Double>>()).require()
        return answer["id"]?.toInt() ?: 0
    }

    /** The signed-in user's cards to pick from in the feedback form. */
    suspend fun getFeedbackCards(): List<FeedbackCardItem> =
        api.get<List<FeedbackCardItem>>("feedback/cards", type<List<FeedbackCardItem>>()).require()

    private fun digits(number: String) = number.filter { !it.isWhitespace() }
}
