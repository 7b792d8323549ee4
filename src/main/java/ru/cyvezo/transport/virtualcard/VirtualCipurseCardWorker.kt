/*
 * Declares the contract for keeping virtual cards keyed by their vid string. It covers card lists,
 * restore data, selection, status and error counters, personal data and photos, visual info,
 * profiles and colours, status descriptions, tickets and issuing. Only getCardProfile(vid) has a
 * body here; it chains getCardProfileId with the Int overload of getCardProfile. Suspend members
 * must be called from a coroutine or another suspend function.
 */
package ru.cyvezo.transport.virtualcard

import app.session.BleVCardTicket
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.api.models.card.CardStateDescription
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface VirtualCipurseCardWorker {
    fun getGlobalCardsList(): List<String>
    fun getUserCardsList(): List<String>
    fun getUpdatedCardList(): List<String>
    fun putToUpdatedCardList(vid: String)
    fun removeFromUpdatedCardList(vid: String)
    fun refreshUserCardList()

    /**
     * Restore info is stored and fetched per vid as a string, while getRestoreCardVidByNumber maps
     * a card number back to a vid.
     */
    fun getRestoreCardInfo(vid: String): String?
    fun removeRestoreCardInfo(vid: String)
    fun saveRestoreCardInfo(vid: String, result_str: String)
    fun getRestoreCardVidByNumber(cNumber: String): String?

    fun selectCard(vid: String)
    fun getSelectedCard(): VirtualCard?
    fun getSelectedCardPersoExtra(): String?
    fun checkSelectedCardValueValid(): Boolean

    fun getCardLastStatus(vid: String): Int
    fun getCardLastStatusTime(vid: String): Long
    fun updateCardLastStatus(vid: String, status: Int)
    fun updateCardLastStatusTime(vid: String)
    fun incrementInitError(vid: String): Int
    fun incrementDecError(vid: String): Int

    /**
     * There are two cardFullDataPresent overloads, one taking a vid and one taking a VirtualCard;
     * Kotlin picks between them by argument type, as it does for getCardColor and getCardProfile.
     */
    fun cardDataPresent(vid: String): Boolean
    fun cardFullDataPresent(vid: String): Boolean
    fun cardFullDataPresent(vCard: VirtualCard): Boolean
    fun removeCard(vid: String)

    /**
     * getPCardInfoDetail is also called by loadPersoExtraInto, which swallows any exception it
     * throws.
     */
    fun getPCardDataUpdated(vid: String): String?
    suspend fun getPCardPhoto(vid: String): String?
    suspend fun getPCardInfoDetail(vid: String): PCardInfoDetail?
    fun removeCardPData(vid: String)

    fun getCardVisualInfo(vid: String): VirtualCardVisualInfo
    fun findCardByNumber(cNumber: String): VirtualCardVisualInfo?
    fun updateCardVisualInfo(vid: String, vCardVisualInfo: VirtualCardVisualInfo)
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun getDataForStatus(vid: String): String?
    fun cardExpDateValid(expDate: String?): VirtualCardExpDateStatus
    fun getCardExpdate(vid: String): String?
    fun getCardNumber(vid: String): String
    fun findCardVidByNumber(cNumber: String): String?
    fun findUserCardVidByNumber(cNumber: String): String?
    fun updateCardNumber(vid: String, cardNumber: String)
    fun getCardFingerprint(vid: String): String?

    fun initCard(vid: String, pin: String): Boolean
    fun updateCardData(vid: String, tr_data_str: String): Boolean
    fun updateCardPDataAvailable(vid: String): Boolean
    fun updateCardPData(vid: String, perso_data_str: String?, perso_extra_data_str: String?): List<String>
    fun updateCardImage(vid: String, vcard_img_data: ByteArray): Boolean
    fun updateFields(cardInfoFields: List<PCardInfoField>)
    fun checkMissingFields(selected_list: List<String>): List<String>
    fun checkUnusedFields(selected_list: List<String>)
    fun getCard(vid: String): VirtualCard?

    fun getCardColor(id: Int): CardColor?
    fun updateCardColorsInfo(colors: List<CardColor>)
    /**
     * The result is a nullable list, so callers must tell null apart from an empty list.
     */
    suspend fun getCardColorsUpdateRequireIds(force: Boolean): List<Int>?
    suspend fun getCardProfiles(): List<CardProfile?>?
    suspend fun getPresentCardProfiles(): List<CardProfile?>?
    suspend fun getCardProfilesIds(force: Boolean): List<Int>?
    suspend fun getPresentCardProfilesIds(): List<Int>?
    suspend fun updateCardProfilesInfo(cardProfiles: List<CardProfile>)
    fun getCardColors(cardColorIds: List<Int>): List<CardColor?>?
    suspend fun getCardProfile(profile_id: Int): CardProfile?
    /** The profile of the card [vid] (the widgets); null when the card has none. */
    suspend fun getCardProfile(vid: String): CardProfile? = getCardProfileId(vid)?.let { getCardProfile(it) }
    /**
     * The default getCardProfile(vid) calls this first; a null here makes that overload return
     * null without calling getCardProfile(Int).
     */
    fun getCardProfileId(vid: String): Int?
    fun getCardColor(vid: String): CardColor?
    fun getCardProfileInfo(vid: String): Int
    fun getCardStateDescription(vid: String, payload: Int): CardStateDescription?
    fun saveCardStateDescription(vid: String, payload: Int, jsonResponse: String)
    fun getCardNumberInfo(cardNumber: String): CardListItem?

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class
    )
    fun issueCard(vid: String, pin: String, cardProfileId: Int? = null)
    fun updateCard(vCard: VirtualCard)
    suspend fun updateCardTicket(vCardTicket: BleVCardTicket)
    suspend fun addCardTicket(vCardTicket: BleVCardTicket)
    suspend fun getCardTickets(vid: String): List<BleVCardTicket>
    fun cardsPreload()
    fun moveCardToUserSet(vid: String)
}
