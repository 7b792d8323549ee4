package ru.cyvezo.transport.virtualcard

import android.content.Context

import app.settings.AppLogger
import app.settings.ByteEncoding
import app.settings.DateFormatSettings
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.SecureSettings

import session.BleTicket

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import kotlin.math.abs

import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketItemDB
import ru.cyvezo.transport.utils.SettingsKeys

class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {
    lateinit var cardTicketDao: BleVCardTicketDao
    private var getSelectedCardLastTime: Long? = null

    private fun saveCardOpenData(vid: String, openData: VirtualCardOpenData) {
        // Preferences are keyed by the hex SHA-256 of vid, so the raw vid never appears in a key
        // name. The same derivation is repeated in every per-card accessor and must stay identical
        // there.
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(ByteEncoding.toBytes(vid))
        val cardKey = HexCodec.toHex(digest.digest())
        val openDataJson = Gson().toJson(openData)

        // The preference file depends on the current region group and id. After a region change,
        // cards saved under the old region are not found.
        val editor = App.appContext.getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(
                SecureSettings.regionGroup,
                SecureSettings.regionId,
            ),
            Context.MODE_PRIVATE
        ).edit()
        editor.putString("virtual-card-opendata-$cardKey", openDataJson)
        // commit() writes synchronously before returning, and its success flag is ignored.
        editor.commit()
    }

    // Passes the whole input through the cipher and returns the result
    private fun streamEncDec(data: ByteArray, cipher :Cipher): ByteArray {
        // CipherInputStream finishes the cipher at end of stream, so the final padded block is
        // included in the output. The 8192-byte buffer only sets the chunk size.
        val cipherInputStream = CipherInputStream(ByteArrayInputStream(data), cipher)
        val writeStream = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val bytesRead = cipherInputStream.read(buffer)
            if (bytesRead < 0) {
                break
            }
            writeStream.write(buffer, 0, bytesRead)
        }
        return writeStream.toByteArray()
    }

    private fun updatePCardPhoto(vid: String, photo: String) {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(ByteEncoding.toBytes(vid))
        val cardKey = HexCodec.toHex(digest.digest())

        val editor = App.appContext.getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(
                SecureSettings.regionGroup,
                SecureSettings.regionId,
            ),
            Context.MODE_PRIVATE
        ).edit()
        editor.putString("personal-card-photo-$cardKey", photo)
        editor.commit()
    }

    // Merges the new chains with the stored ones; stored chains are kept only for profiles missing from the new list
    @Synchronized
    private fun updateProfileColorsIdsList(colorChains: List<CardProfileColorChain>) {
        try {
            val gson = Gson()
            val currentList = try {
                gson.fromJson<List<CardProfileColorChain>>(
                    App.appContext.getSharedPreferences(
                        SettingsKeys.getRegionalVCardGroupName(
                            SecureSettings.regionGroup,
                            SecureSettings.regionId,
                        ),
                        Context.MODE_PRIVATE
                    ).getString("card-profile-color-list", ""),
                    object : TypeToken<List<CardProfileColorChain>>() {}.type
                )
            } catch (e: Exception) {
                emptyList()
            }
            // New chains go first, so they win over stored chains with the same profile. A stored
            // chain is appended only when its profile is absent from the new list.
            val newList = ArrayList(colorChains)
            for (chain in currentList) {
                if (newList.find { it.profile == chain.profile } == null) {
                    newList.add(chain)
                }
            }
            val groupName = SettingsKeys.getRegionalVCardGroupName(
                SecureSettings.regionGroup,
                SecureSettings.regionId,
            )
            val listJson = gson.toJson(newList)
            val editor = App.appContext.getSharedPreferences(groupName, Context.MODE_PRIVATE).edit()
            editor.putString("card-profile-color-list", listJson)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    override suspend fun addCardTicket(bleTicket: BleTicket) {
        try{
            // Tickets older than 90 days are pruned before each insert. A failed prune does not
            // block the insert, and a failed insert is dropped silently.
            cardTicketDao.deleteTicketsOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90))
        }catch (e: Exception){}
        try {
            cardTicketDao.insertTicket(BleVCardTicketItemDB(
                bleTicket.id,
                bleTicket.card,
                bleTicket.time,
                bleTicket.device,
                bleTicket.route,
                bleTicket.vehicleNumber,
                bleTicket.vehicleType,
                bleTicket.ticket ?: "",
                SecureSettings.regionId
            ))
        }catch (e: Exception){}
    }

    override fun cardDataPresent(vid: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(ByteEncoding.toBytes(vid))
        val cardKey = HexCodec.toHex(digest.digest())
        val res =
            App.appContext
                .getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(
                        SecureSettings.regionGroup,
                        SecureSettings.regionId,
                    ),
                    Context.MODE_PRIVATE
                ).contains("virtual-card-data-$cardKey")
        AppLogger.log(DeviceUtils.logger, "HCE_CARD_WORKER", "cardDataPresent $res")
        return res
    }

    override fun cardExpDateValid(expDatetime: String?): VirtualCardExpDateStatus {
        try {
            if (!expDatetime.isNullOrEmpty()) {
                // The all-zero timestamp, the epoch start and "0" all mean the card has no expiry.
                // Null or empty input also returns NO_LIMIT further down, as does any exception
                // other than a parse failure.
                if (expDatetime == "00000000000000" || expDatetime == "19700101000000" || expDatetime=="0") {
                    return VirtualCardExpDateStatus.NO_LIMIT
                }
                val sdf = SimpleDateFormat(DateFormatSettings.sourceFormat())
                // If parsing fails, stop stays -1, so the check below always reports EXPIRED for
                // an unreadable date.
                var stop = -1L
                try {
                    stop = sdf.parse(expDatetime).time
                } catch (e: ParseException) {
                }
                val cur = System.currentTimeMillis()
                if (cur >= stop) return VirtualCardExpDateStatus.EXPIRED
                // More than 7 days left gives AVAILABLE and 7 days or less gives LIMITED. For
                // example, 3 days left is LIMITED and 10 days left is AVAILABLE.
                if (stop - cur > TimeUnit.DAYS.toMillis(7)) return VirtualCardExpDateStatus.AVAILABLE
                return VirtualCardExpDateStatus.LIMITED
            }
            return VirtualCardExpDateStatus.NO_LIMIT
        } catch (e: Exception) {
            return VirtualCardExpDateStatus.NO_LIMIT
        }
    }

    override fun cardFullDataPresent(vid: String): Boolean {
        try {
            if (!cardDataPresent(vid)) return false
            val card = loadCard(vid)!!
            if (card.expDate.isNullOrEmpty()) return false
            // 5F01 needs at least 3 records. A null file throws at the !! and ends up returning
            // false through the catch.
            if (card.file5F01!!.records.size < 3) return false
            if (card.file5F02!!.data.isEmpty()) return false
            if (card.file5F03!!.data.isEmpty()) return false
            return true
        } catch (e: Exception) {
        }
        return false
    }

    override fun cardsPreload() {
        // A card that fails to load is skipped so the rest still preload.
        getUserCardsList().forEach {
            try {
                loadCard(it)
            } catch (e: Exception) {
            }
        }
    }

    override fun checkMissingFields(fieldsLabels: List<String>): List<String> {
        return PCardInfoHelper.checkMissingFields(fieldsLabels)
    }

    override fun checkSelectedCardValueValid(): Boolean {
        return try {
            if (getSelectedCardLastTime == null) return false
            val curtime = System.currentTimeMillis()
            // abs() means a timestamp up to 1500 ms in the future also counts as recent. This
            // covers a clock that stepped backwards since the last read.
            val difftime = abs(curtime - getSelectedCardLastTime!!)
            if (difftime > 1500L) return false
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun checkUnusedFields(fieldsLabels: List<String>) {
        PCardInfoHelper.checkUnusedFields(fieldsLabels)
    }

    override fun findCardByNumber(number: String): VirtualCardVisualInfo {
        val res = findCardOpenDataByNumber(number)
        if (res == null) {
            val cardData = findCardDataByNumber(number)
            // Open data is preferred and full card data is the fallback. When neither is found, an
            // empty placeholder is returned instead of null.
            val vvi = cardData?.visualInfo ?: VirtualCardVisualInfo("", 0)
            return vvi
        }
        val vvi = res.visualInfo ?: VirtualCardVisualInfo("", 0)
        return vvi
    }

    override fun findUserCardVidByNumber(number: String): String? {
        try {
            return findCardVidByNumber(number)
        } catch (e: Exception) {
        }
        return null
    }

    override fun getCard(vid: String): VirtualCard? {
        return loadCard(vid)
    }

    override fun getCardColor(id: Int): CardColor? {
        return loadCardColor(id)
    }

    override fun getCardColors(ids: List<Int>): List<CardColor> {
        val result = mutableListOf<CardColor>()
        ids.forEach { id ->
            val lc = getCardColor(id)
            // Ids without a stored color are skipped, so the result can be shorter than ids and
            // its positions need not match.
            if (lc != null) result.add(lc)
        }
        return result
    }

    override suspend fun getCardColorsUpdateRequireIds(presentOnly: Boolean):List<Int> {
        AppLogger.log(DeviceUtils.logger, "CARDPROFILES", "getCardColorsUpdateRequireIds")
        val result = mutableListOf<Int>()
        val profiles = if (!presentOnly) getCardProfiles() else getPresentCardProfiles()
        AppLogger.log(DeviceUtils.logger, "CARDPROFILES", "profiles "+profiles)
        profiles.forEach { cardProfile->
            val cardColor = cardProfile.color
            if(cardColor!=null){
                val presentColor = getCardColor(cardColor.id)
                // An id is flagged when no color is stored locally, because null never equals the
                // stamp, or when the stored updated stamp differs.
                if(presentColor?.updated != cardColor.updated){
                    result.add(cardColor.id)
                }
            }
        }
        AppLogger.log(DeviceUtils.logger, "CARDPROFILES", "res "+result)
        return result
    }

    override fun getCardExpdate(vid: String): String {
        val openData = getCardOpenData(vid)
        if (openData != null) return openData.expDate ?: ""
        return ""
    }

    override fun getCardFingerprint(vid: String): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(ByteEncoding.toBytes(vid))
            val cardKey = HexCodec.toHex(digest.digest())
            App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    SecureSettings.regionId
                ),
                Context.MODE_PRIVATE
            )
                .getString("virtual-card-fingerprint-$cardKey", "")
        } catch (e: Exception) {
            null
        }
    }

    override fun getCardLastStatus(vid: String): Int {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(ByteEncoding.toBytes(vid))
        val cardKey = HexCodec.toHex(digest.digest())
        return App.appContext
            .getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    SecureSettings.regionId,
                ),
                Context.MODE_PRIVATE
            ).getInt("virtual-card-status-$cardKey", -1)
    }

    override fun getCardLastStatusTime(vid: String): Long {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(ByteEncoding.toBytes(vid))
        val cardKey = HexCodec.toHex(digest.digest())
        return App.appContext
            .getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    SecureSettings.regionId,
                ),
                Context.MODE_PRIVATE
            ).getLong("virtual-card-status-time-$cardKey", 0)
    }

    override fun getCardNumber(vid: String): String {
        val openData = getCardOpenData(vid)
        if (openData != null)
            return openData.number ?: ""
        return ""
    }

    override fun getCardNumberInfo(vid: String): CardListItem {
        val openData = getCardOpenData(vid)
        val number = openData?.number ?: ""
        val expdate = openData?.expDate
        return CardListItem(number, expdate)
    }
}
