package ru.cyvezo.transport.api.repository

import ru.cyvezo.transport.api.ApiClient
import ru.cyvezo.transport.api.models.card.CardColorItem
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardIssueResult
import ru.cyvezo.transport.api.models.card.CardProfileItem
import ru.cyvezo.transport.api.models.card.VirtualCardStatus
import ru.cyvezo.transport.api.models.card.VirtualCardUser
import ru.cyvezo.transport.api.require
import ru.cyvezo.transport.api.requireOk
import ru.cyvezo.transport.api.type
import ru.cyvezo.transport.virtualcard.CardStorage

/** Entry to the virtual-card backend; service() answers the one service object. */
class VirtualCards(api: ApiClient, cardStorage: () -> CardStorage?) {
    private val service = VirtualCardService(api, cardStorage)

    fun service(): VirtualCardService = service
}

/**
 * Virtual cards of the signed-in user: status checks, profiles and colours, issue, removal and
 * restore. Status answers are also written to the card storage (last status and its time), which
 * the tap-to-pay checks read.
 */
class VirtualCardService(
    private val api: ApiClient,
    private val cardStorage: () -> CardStorage?
) {
    /** The user's virtual-card status and the vids issued to the user. */
    suspend fun checkUser(): VirtualCardUser =
        api.get<VirtualCardUser>("vcards/user", type<VirtualCardUser>()).require()

    /** Current status of each listed card; each is also stored with the time of this check. */
    suspend fun checkCards(vids: List<String>): List<VirtualCardStatus> {
        val statuses = api.post<List<VirtualCardStatus>>("vcards/status", mapOf("cards" to vids), type<List<VirtualCardStatus>>()).require()
        cardStorage()?.let { storage ->
            for (status in statuses) {
                try {
                    storage.updateCardLastStatus(status.vid, status.status)
                    storage.updateCardLastStatusTime(status.vid)
                } catch (_: Exception) {
                    // A card the storage does not hold keeps no status.
                }
            }
        }
        return statuses
    }

    /** Profiles that can be issued in the current region. */
    suspend fun getProfiles(language: String = api.language): List<CardProfileItem> =
        api.get<List<CardProfileItem>>("vcards/profiles", type<List<CardProfileItem>>(), mapOf("region" to api.regionId, "lang" to language)).require()

    /** Card colours, all of them or only the given ids. */
    suspend fun getColors(ids: List<Int>? = null): List<CardColorItem> =
        api.get<List<CardColorItem>>("vcards/colors", type<List<CardColorItem>>(), mapOf("ids" to ids)).require()

    /** One colour; an unknown id throws ApiException(7). */
    suspend fun getCardColor(id: Int): CardColorItem =
        api.get<CardColorItem>("vcards/colors/$id", type<CardColorItem>()).require()

    /**
     * Starts issuing a card of the profile in the colour, for the named holder, with the personal data
     * its profile asks for (label -> value). The answer's url is the payment page of the issue price
     * (a free profile is issued at once).
     */
    suspend fun issueCard(
        profileId: Int, colorId: Int?, firstName: String?, lastName: String?, fields: Map<String, String> = emptyMap()
    ): CardIssueOperation =
        api.post<CardIssueOperation>(
            "vcards/issue",
            mapOf(
                "profile" to profileId, "color" to colorId, "first_name" to firstName,
                "last_name" to lastName, "region" to api.regionId, "fields" to fields
            ),
            type<CardIssueOperation>()
        ).require()

    /** State of an issue: status 1 until paid, then 200 with the new card. */
    suspend fun getIssue(operationId: String): CardIssueResult =
        api.get<CardIssueResult>("vcards/issue/$operationId", type<CardIssueResult>()).require()

    /** Removes the card from the user's cards; it can be restored by its number. */
    suspend fun removeCard(vid: String) {
        api.delete<Any>("vcards/$vid", type<Any>()).requireOk()
    }

    /** Gives a removed card back to the user by its printed number. */
    suspend fun restoreCard(number: String): VirtualCardStatus =
        api.post<VirtualCardStatus>("vcards/restore", mapOf("number" to number.filter { !it.isWhitespace() }), type<VirtualCardStatus>()).require()
}
