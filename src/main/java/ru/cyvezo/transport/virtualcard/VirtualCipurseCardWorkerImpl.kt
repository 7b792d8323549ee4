package ru.cyvezo.transport.virtualcard

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.iter.j_2
import java.io.IOException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import kotlin.math.abs
import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.api.models.card.CardProfileColor
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.utils.SettingsKeys
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.ByteEncoding
import app.settings.DeviceUtils
import app.settings.HexCodec

class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {

    lateinit var cardTicketDao: BleVCardTicketDao

    lateinit var cardProfileDao: CardProfileDao

    private var getSelectedCardLastTime: Long? = null

    private var decCount = 0

    /**
     * Adds the id to the pipe-joined "virtual-card-set" list for the current region, then always
     * passes it on to the user set, even when the global set already held it. Ids containing "|"
     * would split into several entries on the next read.
     */
    @Synchronized
    private fun addCardToGlobalSet(s: String) {
        try {
            val appVirtualCardGlobalSetKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSet = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKey, Context.MODE_PRIVATE)
            var virtualCardSet : String? = preferencesSet.getString("virtual-card-set", null)
            val setItem: List<String> = if (virtualCardSet == null) emptyList()
                                        else virtualCardSet.split("|")
            val str1 = setItem.toMutableList()
            if (!str1.contains(s)) {
                str1.add(s)

                val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                )

                val value1 = str1.joinToString("|")

                val set = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                val editor = set.edit()
                editor.putString("virtual-card-set", value1)
                // commit() writes synchronously, so the next read of the set within this lock sees
                // the new entry.
                editor.commit()
            }

            // Runs inside this lock; re-entering the @Synchronized user-set method on the same
            // instance does not block.
            addCardToUserSet(s)
        } catch (e: Exception) {}
    }

    @Synchronized
    private fun addCardToUserSet(s: String) {
        try {
            val appVirtualCardGlobalSetKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSet = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKey, Context.MODE_PRIVATE)
            var virtualCardSet : String? = preferencesSet.getString("virtual-card-user-set", null)
            val setItem: List<String> = if (virtualCardSet == null) emptyList()
                                        else virtualCardSet.split("|")
            val str1 = setItem.toMutableList()
            if (!str1.contains(s)) {
                str1.add(s)

                val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                )

                val value1 = str1.joinToString("|")

                val set = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                val editor = set.edit()
                editor.putString("virtual-card-user-set", value1)
                editor.commit()
                AppLogger.log(DeviceUtils.logger, "VCARD_SELECT", "2 | $s")
                // Only an id that was new to the user set gets selected; re-adding a known id
                // changes nothing.
                selectCard(s)
            }
        } catch (e: Exception) {}
    }

    /**
     * Changes the last byte of file.data in place, since verBytesHex is the same array, so the
     * caller's file changes too. Empty data throws on index -1. Version rule matches createMF: i2
     * == 1 gives 05, i2 > 1 gives 06, i2 < 1 uses the build card version.
     */
    private fun changeMfVersion(file: BinaryFile, i2: Int): BinaryFile {
        var verBytesHex = file.data
        var strVer: String = "06"
        if (i2.compareTo(1) == 0) {
            strVer = "05"
        } else if (i2.compareTo(1) <= 0) {
            strVer = DeviceUtils.toHexByte(j_2.U(BuildConfig.cardVersion))
        }
        var bVersion = HexCodec.hexToBytes(strVer)
        verBytesHex[verBytesHex.size - 1] = bVersion.first()
        return BinaryFile(verBytesHex)
    }

    @Synchronized
    private fun clearDecError(virtualKey: String) {
        try {
            // Preference keys use the SHA-256 hex of the key string, so the raw key never appears
            // as a key name.
            var keyHex = HexCodec.stringToBytes(virtualKey)
            var digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(keyHex)
            keyHex = digest.digest()
            val key = ByteEncoding.bytesToHex(keyHex)

            val appVirtualCardGlobalSetKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSet = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKey, Context.MODE_PRIVATE)
            val editor = preferencesSet.edit()
            // Both the counter entry and its timestamp entry are removed, so no stale time
            // outlives its count.
            editor.remove("virtual-dec-errors-$key")
            editor.commit()

            val appVirtualCardGlobalSetKeyTime = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSetTime = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKeyTime, Context.MODE_PRIVATE)
            val editorTime = preferencesSetTime.edit()
            editorTime.remove("virtual-dec-errors-time-$key")
            editorTime.commit()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    private fun clearInitError(virtualKey: String) {
        try {
            var keyHex = HexCodec.stringToBytes(virtualKey)
            var digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(keyHex)
            keyHex = digest.digest()
            val key = ByteEncoding.bytesToHex(keyHex)

            val appVirtualCardGlobalSetKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSet = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKey, Context.MODE_PRIVATE)
            val editor = preferencesSet.edit()
            editor.remove("virtual-init-errors-$key")
            editor.commit()

            val appVirtualCardGlobalSetKeyTime = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSetTime = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKeyTime, Context.MODE_PRIVATE)
            val editorTime = preferencesSetTime.edit()
            editorTime.remove("virtual-init-errors-time-$key")
            editorTime.commit()
        } catch (e: Exception) {
        }
    }

    // Builds the MF data as a tag 88 TLV holding the AID, card data, label and version.
    private fun createMF(s: String, i2: Int): ByteArray {
        val s2 = DeviceUtils.cardSelectCommand
        val length = s2.length / 2
        // AID TLV: tag 4F, one length byte in bytes (hex chars / 2), then the value.
        val s3 = "4F${DeviceUtils.toHexByte(length)}$s2"
        val strVer = "4B01" + if (i2.compareTo(1) == 0) {
            "05"
        } else if (i2.compareTo(1) <= 0) {
            DeviceUtils.toHexByte(j_2.U(BuildConfig.cardVersion))
        } else {
            "06"
        }
        // The fixed length 0A covers s plus the three bytes of "NVC", so s must be 14 hex digits
        // for the TLV to be consistent.
        val str2 = "4A0A" + s + HexCodec.charsToHex("NVC")
        // "UM_VIRTUAL_CARD" is 15 characters, giving 5 0F followed by 15 bytes, 17 bytes in all.
        val str3 = "50" + DeviceUtils.toHexByte( HexCodec.charsToHex("UM_VIRTUAL_CARD").length / 2) + HexCodec.charsToHex("UM_VIRTUAL_CARD")
        val length2 = (s3.length / 2) + 0
        val length3 = (str2.length / 2) + length2
        val length4 = (str3.length / 2) + length3
        // Example with a 7-byte AID: 9 + 12 + 17 + 3 = 41 bytes, so the outer length byte is 29.
        return HexCodec.hexToBytes("88${DeviceUtils.toHexByte( length4 + (strVer.length / 2))}$s3$str2$str3$strVer")
    }

    @Synchronized
    private fun decCard(s: String, s1: String, z1: Boolean = false): VirtualCard {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val gSon = Gson()
            val ecipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // The cast throws if the alias is missing or does not hold a secret key; that
            // exception also goes through the retry path.
            val key = (keyStore.getEntry(s1, null) as KeyStore.SecretKeyEntry).secretKey
            ecipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(HexCodec.hexToBytes("00000000000000000000000000000000")))
            val stringData = HexCodec.decodeBase64(s)
            val decSize = ecipher.getOutputSize(stringData.size)
            val decData =  if (z1) { streamEncDec(stringData, ecipher) }
                           else { ecipher.doFinal(stringData) }
            // A result differing from the predicted output size by more than 128 bytes is treated
            // as a failed decryption and retried.
            if (abs(decData.size - decSize) > 128) throw Exception()
            val cardDec = ByteEncoding.bytesToString(decData)
            return gSon.fromJson(cardDec, VirtualCard::class.java)
        } catch (e: Exception) {
            // Retries up to 10 times, switching to stream decryption from the 8th retry on.
            if (decCount < 10) {
                // decCount is an instance field, so retries already used by earlier calls count
                // toward the limit of 10.
                decCount++
                return decCard(s, s1, decCount >= 8)
            }
            throw e
        }
    }

    private fun deleteVirtualCardKey(s: String) {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            keyStore.deleteEntry(s)
        } catch (e: java.security.KeyStoreException) {
            e.printStackTrace()
        } catch (e: java.security.cert.CertificateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun findCardDataByNumber(number: String, z1: Boolean = false): VirtualCard? {
        // z1 selects the global list; otherwise the user list is searched.
        val list = if (z1) globalCardsList else userCardsList
        return list.map { getCard(it) }.find { it?.number == number }
    }

    private fun findCardOpenDataByNumber(number: String, z1: Boolean = false): VirtualCardOpenData? {
        val list = if (z1) globalCardsList else userCardsList
        val mapOpenData = list.map { getCardOpenData(it) }
        return mapOpenData.find { it?.number == number }
    }

    private fun findCardVidByNumber(number: String, z1: Boolean = false): String? {
        val list = if (z1) globalCardsList else userCardsList
        // The cheaper cached open data is tried first; only on a miss is every card fully loaded.
        // The matching list entry itself is returned as the vid.
        val cardOpenData = list.map { Pair(it, getCardOpenData(it)) }.find { it.second?.number == number }
        var vid: String? = cardOpenData?.first
        if (vid != null) return vid
        return list.map { getCard(it) }.find {
            it?.number == number
        }?.vid
    }

    private fun getCardOpenData(s: String): VirtualCardOpenData? {
        val bytes = HexCodec.stringToBytes(s)
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(bytes)
        val strDigest = ByteEncoding.bytesToHex(digest.digest())
        val cardOpenDataGroupKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

        val appContext = App.appContext
        val preferencesSet = appContext.getSharedPreferences(cardOpenDataGroupKey, Context.MODE_PRIVATE)
        val cardOpenDataStr = preferencesSet.getString("virtual-card-opendata-$strDigest", "")

        // A missing or empty cached entry causes a full load, and the open data is then cached
        // under the same digest. Null is returned only when the card cannot be loaded.
        return if(cardOpenDataStr.isNullOrEmpty()) {
            val card = loadCard(s)
            if (card != null) {
                VirtualCardOpenData(card.number, card.visualInfo, card.expDate, card.type).apply {
                    saveCardOpenData(s, this)
                }
            }
            else null
        } else {
            Gson().fromJson(cardOpenDataStr, VirtualCardOpenData::class.java)
        }
    }

    private suspend fun getCardProfiles(list1: List<Int>): List<CardProfile> {
        val cardProfileItems = cardProfileDao.getProfiles(list1, DeviceUtils.savedLanguage, AppConfig.regionId)
        val result = cardProfileItems.map {
            val id = it.id
            val name = it.name
            val period = it.period
            val issuePrice = it.issuePrice
            var issuePrice2: Int? = issuePrice
            val extendPrice = it.extendPrice
            var extendPrice2: Int? = extendPrice
            var color: CardProfileColor? = null
            try {
                // Color -1 means no color. When getCardColor finds nothing, the raw id is kept
                // with an empty updated value. Any exception leaves color null.
                color = if (it.color == -1) {
                    null
                }
                else {
                    val cardColorItem = it.color
                    val color = getCardColor(cardColorItem)
                    if (color != null) {
                        val id2 = color.id
                        CardProfileColor(id = id2, updated = color.updated)
                    }
                    else {
                        CardProfileColor(id = it.color, updated = "")
                    }
                }
            } catch (e: Exception) {
            }
            CardProfile(id, name, period, issuePrice2, extendPrice2, color)
        }

        // Adds empty profiles for requested ids that have no stored profile.
        val cardProfilesList = result.toMutableList()
        if (list1.size < result.size) {
            for (i in list1) {
                if (result.find { it.id == i } == null) {
                    var appVirtualCardProfile = CardProfile(id = i, period = 0)
                    cardProfilesList.add(appVirtualCardProfile)
                }
            }
        }
        return cardProfilesList
    }

    @Synchronized
    private fun getColorId(i2: Int): Int? {
        try {
            // A missing or empty stored list gives no usable list, so it ends in the catch and
            // returns null rather than throwing.
            val list: MutableList<CardProfileColorChain> = Gson().fromJson(
                run {
                    val cardProfileColorDataGroupKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
                    App.appContext.getSharedPreferences(cardProfileColorDataGroupKey, Context.MODE_PRIVATE)
                        .getString("card-profile-color-list", "")
                },
                object : TypeToken<MutableList<CardProfileColorChain>>() {}.type,
            )
            return list.firstOrNull { it.profile == i2 }?.color
        } catch (e: Exception) {
            return null
        }
    }

    private fun getNonce(): String {
        val secureRandomNonce = SecureRandom()
        // Masking with Int.MAX_VALUE keeps the hash non-negative, so the decimal string never has
        // a minus sign. The result is always 64 hex characters.
        val nonce = (secureRandomNonce.nextInt(Int.MAX_VALUE).toString().hashCode() and Int.MAX_VALUE).toString()
        val noceHash = HexCodec.stringToBytes(nonce)
        val digestNonce = MessageDigest.getInstance("SHA-256", "SC")
        digestNonce.update(noceHash)
        val hex = ByteEncoding.bytesToHex(digestNonce.digest())
        return hex
    }

    companion object {
        /**
         * Both helpers give the same hex text for status bytes.
         */
        private fun statusBytesToText(it: ByteArray) = ByteEncoding.bytesToHex(it)

        private fun statusBytesToTextAlt(it: ByteArray) = ByteEncoding.bytesToHex(it)
    }
}
