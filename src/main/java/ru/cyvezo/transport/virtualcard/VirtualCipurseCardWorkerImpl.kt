/*
 * Keeps virtual transport cards on the device. Per-card data lives in one regional
 * SharedPreferences group: the encrypted body, the plain open data, fingerprint, IVs, status and
 * error counters, each keyed by the hex SHA-256 of the vid. Keystore aliases use that same hash
 * with -AUTH, -PROCESSING, -COMMUNICATE or -CARD, and tickets and profiles go through the two
 * DAOs. Issuing runs in order: issueCard derives the AUTH key and issue IV and registers the vid;
 * initCard decrypts the server's issue data with them, derives PROCESSING and COMMUNICATE and
 * saves the first card. After that, updateCardData, updateCardPData and getDataForStatus exchange
 * data encrypted with COMMUNICATE. saveCard encrypts the card under a newly generated -CARD key,
 * and loadCard decrypts it through decCard and caches it in App; number and visual info live only
 * in the open data record.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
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
import app.settings.DeviceUtils
import app.settings.HexCodec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import app.settings.hexToBytes
import app.settings.interleave
import app.settings.toBase64
import app.settings.toHex
import app.settings.toUtf8Bytes
import java.security.KeyStoreException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import app.settings.DateFormatSettings
import app.settings.SecureSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import javax.crypto.CipherInputStream
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketItemDB
import app.settings.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.AndroidUtils
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import ru.cyvezo.transport.api.models.card.CardStateDescription
import ru.cyvezo.transport.api.models.card.CardStatusRequestData
import app.session.BleVCardTicket
import kotlinx.coroutines.runBlocking
import app.di.PushBridge
import ru.cyvezo.transport.api.models.card.CardStatusIssueData
import java.util.LinkedHashMap
import ru.cyvezo.transport.api.models.card.CardStatusUpdateData
import app.settings.decodeBase64
import app.settings.toUtf8String
import org.json.JSONObject
import ru.cyvezo.transport.cache.cardprofile.CardProfileItemDB

class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {

    /**
     * Must be assigned before addCardTicket, getCardTickets or updateCardTicket runs; reading it
     * while unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var cardTicketDao: BleVCardTicketDao

    /**
     * Must be assigned before any profile method runs; getCardProfiles, getCardProfilesIds and
     * updateCardProfilesInfo all query it.
     */
    lateinit var cardProfileDao: CardProfileDao

    /**
     * Time of the last getSelectedCard call that found a stored vid; selectCard resets it to null
     * and checkSelectedCardValueValid measures against it.
     */
    private var getSelectedCardLastTime: Long? = null

    /**
     * Retry counter shared by the recursive calls of decCard; loadCard sets it back to 0 before
     * each decryption so every load gets a full budget.
     */
    private var decCount = 0

    /**
     * Appends the vid to the pipe-joined virtual-card-set list when absent, then always hands it
     * to addCardToUserSet. Ids must not contain a pipe, since the list is rebuilt by splitting on
     * it. Any exception, including one from addCardToUserSet, is swallowed.
     */
    @Synchronized
    private fun addCardToGlobalSet(s: String) {
        try {
            val appVirtualCardGlobalSetKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSet = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKey, Context.MODE_PRIVATE)
            var virtualCardSet : String? = preferencesSet.getString("virtual-card-set", null)
            // A missing key yields an empty list; a stored value is split on the pipe, so a|b
            // becomes [a, b].
            val setItem: List<String> = if (virtualCardSet == null) emptyList()
                                        else virtualCardSet.split("|")
            val cardIds = setItem.toMutableList()
            if (!cardIds.contains(s)) {
                cardIds.add(s)

                val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                )

                val cardSet = cardIds.joinToString("|")

                val set = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                val editor = set.edit()
                editor.putString("virtual-card-set", cardSet)
                // commit writes synchronously, so the global set is stored before the user set is
                // touched.
                editor.commit()
            }

            // Runs even when the vid was already in the global set, so a card present globally but
            // missing from the user set still gets added there.
            addCardToUserSet(s)
        } catch (e: Exception) {}
    }

    /**
     * Same pipe-joined update as the global set but for virtual-card-user-set; the vid is logged
     * and selected only when it was not listed yet, so re-adding an existing card leaves the
     * selection untouched.
     */
    @Synchronized
    private fun addCardToUserSet(s: String) {
        try {
            val appVirtualCardGlobalSetKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSet = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKey, Context.MODE_PRIVATE)
            var virtualCardSet : String? = preferencesSet.getString("virtual-card-user-set", null)
            val setItem: List<String> = if (virtualCardSet == null) emptyList()
                                        else virtualCardSet.split("|")
            val cardIds = setItem.toMutableList()
            if (!cardIds.contains(s)) {
                cardIds.add(s)

                val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                )

                val cardSet = cardIds.joinToString("|")

                val set = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                val editor = set.edit()
                editor.putString("virtual-card-user-set", cardSet)
                editor.commit()
                AppLogger.log(DeviceUtils.logger, "VCARD_SELECT", "2 | $s")
                // Makes the newly added card the selected one, which also clears the selection
                // timestamp.
                selectCard(s)
            }
        } catch (e: Exception) {}
    }

    /**
     * Overwrites the last byte of the MF data with a version byte chosen from i2, the same choice
     * createMF makes: 1 gives 05, values below 1 give the build's card version, anything above
     * gives 06. Callers pass the record count divided by 3, so 3 to 5 records give 05 and 6
     * records give 06. Empty data would index -1 and throw.
     */
    private fun changeMfVersion(file: BinaryFile, i2: Int): BinaryFile {
        var verBytesHex = file.data
        var strVer: String = "06"
        if (i2.compareTo(1) == 0) {
            strVer = "05"
        } else if (i2.compareTo(1) <= 0) {
            strVer = DeviceUtils.toHexByte(BuildConfig.cardVersion.toInt())
        }
        var bVersion = HexCodec.hexToBytes(strVer)
        // Only the final byte changes; every other MF byte is kept.
        verBytesHex[verBytesHex.size - 1] = bVersion.first()
        return BinaryFile(verBytesHex)
    }

    /**
     * Resets the decryption error counter and its timestamp for a vid, using the hashed keys
     * incrementDecError writes. Called after a successful load, on issue and on removal, so the
     * next failure counts from 1 again. Errors are ignored.
     */
    @Synchronized
    private fun clearDecError(virtualKey: String) {
        try {
            var keyHex = HexCodec.toUtf8Bytes(virtualKey)
            var digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(keyHex)
            keyHex = digest.digest()
            val key = HexCodec.toHex(keyHex)

            val appVirtualCardGlobalSetKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

            val preferencesSet = App.appContext.getSharedPreferences(appVirtualCardGlobalSetKey, Context.MODE_PRIVATE)
            val editor = preferencesSet.edit()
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

    /**
     * Counterpart for the init error counter and timestamp that incrementInitError writes;
     * initCard calls it once the issue data has been applied.
     */
    @Synchronized
    private fun clearInitError(virtualKey: String) {
        try {
            var keyHex = HexCodec.toUtf8Bytes(virtualKey)
            var digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(keyHex)
            keyHex = digest.digest()
            val key = HexCodec.toHex(keyHex)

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
        // The select command hex becomes the value of the 4F element; its byte length is half its
        // hex length, so a 14-digit command gives length byte 07 and a 9-byte element.
        val s2 = DeviceUtils.cardSelectCommand
        val length = s2.length / 2
        val s3 = "4F${DeviceUtils.toHexByte(length)}$s2"
        // i2 of 1 gives 05, i2 below 1 (initCard passes 0) gives the build's card version, larger
        // values give 06.
        val strVer = "4B01" + if (i2.compareTo(1) == 0) {
            "05"
        } else if (i2.compareTo(1) <= 0) {
            DeviceUtils.toHexByte(BuildConfig.cardVersion.toInt())
        } else {
            "06"
        }
        // The length byte after 4A is fixed in the literal rather than computed from s, so only an
        // s of the matching size keeps the element consistent.
        val str2 = "4A0A" + s + HexCodec.charsToHex("NVC")
        // The label element's length is computed from its own hex: half the number of hex digits
        // of the encoded label.
        val str3 = "50" + DeviceUtils.toHexByte( HexCodec.charsToHex("UM_VIRTUAL_CARD").length / 2) + HexCodec.charsToHex("UM_VIRTUAL_CARD")
        // The running lengths add up the byte sizes of the inner elements in order; the + 0 adds
        // nothing.
        val length2 = (s3.length / 2) + 0
        val length3 = (str2.length / 2) + length2
        val length4 = (str3.length / 2) + length3
        // The outer length counts the four inner elements but not the 88 tag and its own length
        // byte; inner elements of 9, 12, 17 and 3 bytes give 41, written as the hex byte 29.
        return HexCodec.hexToBytes("88${DeviceUtils.toHexByte( length4 + (strVer.length / 2))}$s3$str2$str3$strVer")
    }

    @Synchronized
    private fun decCard(s: String, s1: String, z1: Boolean = false): VirtualCard {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val gSon = Gson()
            val ecipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            val key = (keyStore.getEntry(s1, null) as KeyStore.SecretKeyEntry).secretKey
            ecipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(HexCodec.hexToBytes("00000000000000000000000000000000")))
            val stringData = HexCodec.decodeBase64(s)
            val decSize = ecipher.getOutputSize(stringData.size)
            val decData =  if (z1) { streamEncDec(stringData, ecipher) }
                           else { ecipher.doFinal(stringData) }
            // getOutputSize gives the size expected for the whole input, so a plaintext more than
            // 128 bytes away from it is treated as corrupt.
            if (abs(decData.size - decSize) > 128) throw Exception()
            val cardDec = HexCodec.toUtf8String(decData)
            return gSon.fromJson(cardDec, VirtualCard::class.java)
        } catch (e: Exception) {
            // Retries up to 10 times, switching to stream decryption from the 8th retry on.
            if (decCount < 10) {
                // decCount is a field, so retries count across the recursion: 11 attempts in all,
                // the last three streamed, before the exception escapes.
                decCount++
                return decCard(s, s1, decCount >= 8)
            }
            // Reaching this point means decCount is 10; loadCard catches the exception, queues the
            // vid in the updated list and returns null.
            throw e
        }
    }

    /**
     * Removes one keystore alias; every failure is printed and swallowed, so callers can delete
     * all four per-card aliases in a row without guarding each call.
     */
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

    /**
     * z1 picks the global set, otherwise the user set. Each listed card is fully decrypted through
     * getCard before comparing, so the cost grows with the list. Bodies written by saveCard hold a
     * null number, so only cards whose stored body carries one can match here.
     */
    private fun findCardDataByNumber(number: String, z1: Boolean = false): VirtualCard? {
        val list = if (z1) globalCardsList else userCardsList
        return list.map { getCard(it) }.find { it?.number == number }
    }

    /**
     * Compares against open data records, which getCardOpenData rebuilds from the decrypted card
     * when one is missing.
     */
    private fun findCardOpenDataByNumber(number: String, z1: Boolean = false): VirtualCardOpenData? {
        val list = if (z1) globalCardsList else userCardsList
        val mapOpenData = list.map { getCardOpenData(it) }
        return mapOpenData.find { it?.number == number }
    }

    /**
     * Tries open data first and returns the set entry itself; only when nothing matches does it
     * decrypt each card and return the vid stored in it.
     */
    private fun findCardVidByNumber(number: String, z1: Boolean = false): String? {
        val list = if (z1) globalCardsList else userCardsList
        val cardOpenData = list.map { Pair(it, getCardOpenData(it)) }.find { it.second?.number == number }
        var vid: String? = cardOpenData?.first
        if (vid != null) return vid
        return list.map { getCard(it) }.find {
            it?.number == number
        }?.vid
    }

    /**
     * Reads the plain JSON open data stored under the vid hash. When the key is missing or empty
     * it decrypts the card, builds open data from its number, visual info, expiry and type, saves
     * that record and returns it; with no card it returns null. A body written by saveCard holds a
     * null number and visual info, so a rebuilt record carries only expiry and type.
     */
    private fun getCardOpenData(s: String): VirtualCardOpenData? {
        val bytes = HexCodec.toUtf8Bytes(s)
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(bytes)
        val strDigest = HexCodec.toHex(digest.digest())
        val cardOpenDataGroupKey = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)

        val appContext = App.appContext
        val preferencesSet = appContext.getSharedPreferences(cardOpenDataGroupKey, Context.MODE_PRIVATE)
        // The empty default sends a missing key into the rebuild branch below.
        val cardOpenDataStr = preferencesSet.getString("virtual-card-opendata-$strDigest", "")

        return if(cardOpenDataStr.isNullOrEmpty()) {
            val card = loadCard(s)
            if (card != null) {
                VirtualCardOpenData(card.number, card.visualInfo, card.expDate, card.type).apply {
                    saveCardOpenData(s, this)
                }
            }
            else null
        } else {
            // The group is named here from AppConfig's region values, while saveCardOpenData
            // writes through SecureSettings; both must name the same group for the record to be
            // found.
            Gson().fromJson(cardOpenDataStr, VirtualCardOpenData::class.java)
        }
    }

    /**
     * Reads the profiles for the given ids in the saved language and region and attaches a color:
     * none for color -1, the stored CardColor's id and updated stamp when one is saved, otherwise
     * the raw id with an empty stamp. That empty stamp differs from the null a missing color
     * yields, so getCardColorsUpdateRequireIds lists such colors for download.
     */
    private suspend fun getCardProfiles(list1: List<Int>): List<CardProfile> {
        val cardProfileItems = cardProfileDao.getProfiles(list1, DeviceUtils.savedLanguage, AppConfig.regionId)
        val result = cardProfileItems.map {
            val id = it.id
            val name = it.name
            val period = it.period
            val issuePrice = it.issuePrice
            // Prices are copied as stored; -1 is what updateCardProfilesInfo stores when no price
            // is known.
            var issuePrice2: Int? = issuePrice
            val extendPrice = it.extendPrice
            var extendPrice2: Int? = extendPrice
            var color: CardProfileColor? = null
            try {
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
            // A failure while resolving the color leaves color null; the profile is still built.
            CardProfile(id, name, period, issuePrice2, extendPrice2, color)
        }

        // Adds empty profiles for requested ids that have no stored profile.
        val cardProfilesList = result.toMutableList()
        // With ids [3, 5, 7] and stored rows for 3 and 7, a profile with id 5 and period 0 is
        // added; when the counts are equal no placeholder is added.
        if (list1.size > result.size) {
            for (i in list1) {
                if (result.find { it.id == i } == null) {
                    var appVirtualCardProfile = CardProfile(id = i, period = 0)
                    cardProfilesList.add(appVirtualCardProfile)
                }
            }
        }
        return cardProfilesList
    }

    /**
     * Returns the color id linked to a profile in the stored chain list. Before the first save the
     * value is empty, Gson yields null, and assigning that to the non-null list throws, which the
     * catch turns into null; a profile without a chain also gives null.
     */
    @Synchronized
    private fun getColorId(i2: Int): Int? {
        try {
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

    /**
     * Draws a random non-negative int, takes the hash code of its decimal text with the sign bit
     * masked off, and returns the hex SHA-256 of that number's decimal text as the status request
     * nonce.
     */
    private fun getNonce(): String {
        val secureRandomNonce = SecureRandom()
        val nonce = (secureRandomNonce.nextInt(Int.MAX_VALUE).toString().hashCode() and Int.MAX_VALUE).toString()
        val nonceBytes = HexCodec.toUtf8Bytes(nonce)
        val digestNonce = MessageDigest.getInstance("SHA-256", "SC")
        digestNonce.update(nonceBytes)
        return HexCodec.toHex(digestNonce.digest())
    }

    /**
     * Starts a card's key chain from the server's auth bytes; id is the vid hash. It first deletes
     * every keystore alias and the stored blob, fingerprint and both IVs tied to that hash, so
     * nothing from an earlier issue of the same vid remains, then imports the AUTH key and saves
     * its issue IV as Base64. initCard later decrypts the issue data with this key and IV.
     */
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class
    )
    private fun issueAuthProcessing(keyBytes: ByteArray, id: String) {
        try {
            deleteVirtualCardKey(id + "-CARD")
            deleteVirtualCardKey(id + "-AUTH")
            deleteVirtualCardKey(id + "-PROCESSING")
            deleteVirtualCardKey(id + "-COMMUNICATE")

            DeviceUtils.removePreference(
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                "virtual-card-data-$id"
            )
            DeviceUtils.removePreference(
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                "virtual-card-fingerprint-$id"
            )
            DeviceUtils.removePreference(
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                "virtual-card-issue-iv-$id"
            )
            DeviceUtils.removePreference(
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                "virtual-card-communicate-iv-$id"
            )
        } catch (e: Exception) { }

        // Split the key material into the bytes at even and at odd positions
        val evenKey = ArrayList<Byte>()
        // Bytes 0A 0B 0C 0D split into 0A 0C at even positions and 0B 0D at odd positions.
        val oddKey = ArrayList<Byte>()
        for ((index, byte) in keyBytes.withIndex()) {
            if (index % 2 == 0) evenKey.add(byte) else oddKey.add(byte)
        }
        // interleave receives the even bytes first here; keyContainerProcessing passes them in the
        // opposite order.
        val authData = interleave(evenKey.toByteArray(), oddKey.toByteArray())

        // The 32-byte digest serves as an AES-256 key.
        val dataKeyBytes = MessageDigest.getInstance("SHA-256", "SC").run { update(authData); digest() }
        val dataKeySpec = SecretKeySpec(dataKeyBytes, "AES")

        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        // The IV is the first 16 bytes of the SHA-256 of the derived key
        val hiv = ByteArray(16)
        System.arraycopy(MessageDigest.getInstance("SHA-256", "SC").run { update(dataKeyBytes); digest() }, 0, hiv, 0, 16)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("virtual-card-issue-iv-$id", hiv.toBase64())
        editor.commit()

        // Imported for CBC with PKCS7 padding; randomized encryption is off because the code
        // supplies its own IV, which the Android keystore otherwise refuses for encryption.
        KeyStore.getInstance("AndroidKeyStore").run {
            load(null)
            setEntry(
                id + "-AUTH",
                KeyStore.SecretKeyEntry(dataKeySpec),
                KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
        }
    }

    /**
     * Derives two keys from the key container that initCard receives: PROCESSING is the reordered
     * bytes used directly, COMMUNICATE is their SHA-256. Both go into the Android keystore under
     * the vid hash, and the COMMUNICATE IV is saved as Base64. Unlike issueAuthProcessing nothing
     * is deleted first; setEntry on an existing alias overrides it.
     */
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class
    )
    private fun keyContainerProcessing(keyBytes: ByteArray, id: String) {
        // Split the key material into the bytes at even and at odd positions
        val evenKey = ArrayList<Byte>()
        val oddKey = ArrayList<Byte>()
        for ((index, byte) in keyBytes.withIndex()) {
            if (index % 2 == 0) evenKey.add(byte) else oddKey.add(byte)
        }
        // Odd-position bytes go first here, the reverse of issueAuthProcessing.
        val joinedKey = interleave(oddKey.toByteArray(), evenKey.toByteArray())
        // These bytes are the AES key as they are, so their count must be a valid AES size of 16,
        // 24 or 32.
        val processingKeySpec = SecretKeySpec(joinedKey, "AES")

        val processingKeyBytes = MessageDigest.getInstance("SHA-256", "SC").run { update(joinedKey); digest() }
        // COMMUNICATE protects everything exchanged after issue: status requests, card updates and
        // personal data.
        val communicateKeySpec = SecretKeySpec(processingKeyBytes, "AES")

        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        // The IV is the first 16 bytes of the SHA-256 of the derived key
        val hiv = ByteArray(16)
        System.arraycopy(MessageDigest.getInstance("SHA-256", "SC").run { update(processingKeyBytes); digest() }, 0, hiv, 0, 16)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("virtual-card-communicate-iv-$id", hiv.toBase64())
        editor.commit()

        // PROCESSING is imported without padding, so it only processes whole 16-byte blocks;
        // COMMUNICATE uses PKCS7.
        KeyStore.getInstance("AndroidKeyStore").run {
            load(null)
            setEntry(
                id + "-PROCESSING",
                KeyStore.SecretKeyEntry(processingKeySpec),
                KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            setEntry(
                id + "-COMMUNICATE",
                KeyStore.SecretKeyEntry(communicateKeySpec),
                KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setRandomizedEncryptionRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
        }

    }

    /**
     * Returns the card from App's card cache, or decrypts the blob stored under the vid hash with
     * its -CARD key and caches the result. A successful decryption also clears the vid's
     * decryption error counter. A failed decryption queues the vid with putToUpdatedCardList and
     * returns null; a missing blob or any other error also gives null, so callers must handle
     * null.
     */
    @Synchronized
    private fun loadCard(id: String): VirtualCard? {
        try {
            var card: VirtualCard? = null
            val cachedCard = App.getVirtualCard(id) as VirtualCard?
            if (cachedCard == null) {
                val vidHash = MessageDigest.getInstance("SHA-256", "SC")
                    .run { update(id.toUtf8Bytes()); digest() }.toHex()
                val label = vidHash + "-CARD"
                val logger = DeviceUtils.logger
                logger.log("HCE_EMULATOR", "LOAD CARD LABEL = $label")
                val regionalVCardGroupName =
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
                val encCardData = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                    .getString("virtual-card-data-$vidHash", "")
                if (!encCardData.isNullOrEmpty()) {
                    try {
                        // decCard counts its retries in this field, so it must start from zero for
                        // each load.
                        decCount = 0
                        card = decCard(encCardData, label)
                        clearDecError(id)
                        App.putVirtualCard(id, card)
                    } catch (e: Exception) {
                        putToUpdatedCardList(id)
                        return null
                    }
                } else logger.log("HCE_EMULATOR", "LOAD CARD ENCCARD NOT FOUND")
                return card
            }
            return cachedCard
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Reads a CardColor saved by saveCardColor under its numeric id; a missing key or unreadable
     * JSON gives null.
     */
    private fun loadCardColor(id: Int): CardColor? {
        var color: CardColor? = null
        try {
            val regionalVCardGroupName =
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val string = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                .getString("card-color-$id", "")
            if (!string.isNullOrEmpty()) color = Gson().fromJson(string, CardColor::class.java)
        } catch (e: Exception) {
        }
        return color
    }

    /**
     * Takes the vid out of virtual-card-set, then, whether or not it was listed, removes its
     * personal data, its entry in the updated list, its restore record and its entry in the user
     * set. Mode 0 is Context.MODE_PRIVATE.
     */
    @Synchronized
    private fun removeCardFromGlobalSet(vid: String) {
        try {
            var virtualCardSet = App.appContext
                .getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                    0
                )
                .getString("virtual-card-set", null)
            val set = (if (virtualCardSet != null) virtualCardSet.split("|") else emptyList()).toMutableList()
            if (set.contains(vid)) {
                set.remove(vid)
                if (!set.isEmpty()) {
                    val joined = set.joinToString("|")
                    val editor = App.appContext
                        .getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                            0
                        )
                        .edit()
                    editor.putString("virtual-card-set", joined)
                    editor.commit()
                } else {
                    val editor = App.appContext
                        .getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                            0
                        )
                        .edit()
                    editor.clear()
                    editor.commit()
                }
            }
        } catch (e: Exception) { }
        // These calls sit outside the try, so an exception from one of them reaches removeCard,
        // which catches it and skips the rest of this chain.
        removeCardPData(vid)
        removeFromUpdatedCardList(vid)
        removeRestoreCardInfo(vid)
        removeCardFromUserSet(vid)
    }

    /**
     * Same removal for virtual-card-user-set; when the last vid goes only that key is removed, so
     * getUserCardsList reads it back as an empty list.
     */
    @Synchronized
    private fun removeCardFromUserSet(vid: String) {
        try {
            var virtualCardSet = App.appContext
                .getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                    0
                )
                .getString("virtual-card-user-set", null)
            val set = (if (virtualCardSet != null) virtualCardSet.split("|") else emptyList()).toMutableList()
            if (set.contains(vid)) {
                set.remove(vid)
                if (!set.isEmpty()) {
                    val joined = set.joinToString("|")
                    val editor = App.appContext
                        .getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                            0
                        )
                        .edit()
                    editor.putString("virtual-card-user-set", joined)
                    editor.commit()
                } else {
                    val editor = App.appContext
                        .getSharedPreferences(
                            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                            0
                        )
                        .edit()
                    editor.remove("virtual-card-user-set")
                    editor.commit()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Deletes the encrypted photo that updatePCardPhoto stores under the vid hash; the group name
     * here comes from AppConfig, while the writer uses SecureSettings.
     */
    private fun removePCardPhoto(vid: String) {
        val vidHash = MessageDigest.getInstance("SHA-256", "SC")
            .run { update(vid.toUtf8Bytes()); digest() }.toHex()
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE).edit()
        editor.remove("personal-card-photo-$vidHash")
        editor.commit()
    }

    /**
     * Persists a card: drops it from App's cache, records a fingerprint of its 5F01 records,
     * writes open data, then encrypts a copy without number and visual info under a newly
     * generated -CARD key and stores it as Base64. updateOpenData true rewrites open data from the
     * card; false keeps the stored number and visual info and updates only expiry and type when
     * they changed. Keystore and cipher setup errors are not caught and reach the caller.
     */
    @Synchronized
    private fun saveCard(card: VirtualCard, updateOpenData: Boolean = true) {
        App.removeVirtualCard(card.vid)
        try {
            if (card.file5F01 != null) {
                // Joining each record's hex and decoding it back gives the records' bytes back to
                // back, so the fingerprint is the SHA-256 over all record bytes in order.
                val keyBytes = card.file5F01.records.joinToString("") { it.toHex() }.hexToBytes()
                val digest = MessageDigest.getInstance("SHA-256", "SC")
                digest.update(keyBytes)
                val hex = digest.digest().toHex()
                saveCardFingerprint(card.vid, hex)
            } else {
                // A card without 5F01 gets an empty fingerprint, which getCardFingerprint returns
                // as it is.
                saveCardFingerprint(card.vid, "")
            }
        } catch (e: Exception) {}
        val logger = DeviceUtils.logger
        logger.log("SAVE_CARD_NUMBER", "VID = ${card.vid}")
        logger.log("HCE_EMULATOR", "SAVE CARD")
        logger.log("HCE_EMULATOR", "SAVE CARD CREATE PREFIX")
        val vidHash = MessageDigest.getInstance("SHA-256", "SC")
            .run { update(card.vid.toUtf8Bytes()); digest() }.toHex()
        val label = vidHash + "-CARD"
        logger.log("HCE_EMULATOR", "SAVE CARD INIT KEYSTORE")
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // A new AES-128 key is generated under this alias on every save, so the blob written below
        // must be encrypted with this key and not with an earlier one.
        val keySpec = KeyGenParameterSpec.Builder(
            label,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setRandomizedEncryptionRequired(false)
            .setKeySize(128)
            .build()
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        logger.log("HCE_EMULATOR", "SAVE CARD KEY GENERATOR INIT")
        keyGenerator.init(keySpec)
        logger.log("HCE_EMULATOR", "SAVE CARD KEY GENERATE")
        keyGenerator.generateKey()
        val gson = Gson()
        logger.log("HCE_EMULATOR", "SAVE CARD CIPHER INIT")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val secretKey = (keyStore.getEntry(label, null) as KeyStore.SecretKeyEntry).secretKey
        cipher.init(
            Cipher.ENCRYPT_MODE,
            secretKey,
            IvParameterSpec("00000000000000000000000000000000".hexToBytes())
        )
        logger.log("HCE_EMULATOR", "SAVE CARD CIPHER FINAL")
        // Number and visual info stay null in the encrypted copy; they are kept only in the open
        // data record.
        val encCardStore = VirtualCard(
            card.vid,
            null,
            null,
            card.expDate,
            card.file3F00,
            card.file5F01,
            card.file5F02,
            card.file5F03,
            card.token,
            card.type
        )
        if (updateOpenData) {
            val openData = VirtualCardOpenData(
                card.number,
                card.visualInfo,
                card.expDate,
                card.type
            )
            saveCardOpenData(card.vid, openData)
        } else {
            // getCardOpenData can rebuild a missing record from the previously stored body before
            // it is compared.
            val openData = getCardOpenData(card.vid)
            // A null record also counts as different, so a fresh record with only expiry and type
            // is written.
            if (openData?.expDate != card.expDate || openData?.type != card.type) {
                val updatedOpenData = VirtualCardOpenData(openData?.number, openData?.visualInfo, card.expDate, card.type)
                saveCardOpenData(card.vid, updatedOpenData)
            }
        }
        val cardStr = gson.toJson(encCardStore)
        val dataBytes = cardStr.toUtf8Bytes()
        // Taken before doFinal so the result size can be checked against it.
        val outputSize = cipher.getOutputSize(dataBytes.size)
        var encData: ByteArray
        try {
            encData = cipher.doFinal(dataBytes)
            // Fall back to streamed encryption when the one-shot result has an unexpected size
            if (abs(encData.size - outputSize) > 128) {
                val secretKey = (keyStore.getEntry(label, null) as KeyStore.SecretKeyEntry).secretKey
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    secretKey,
                    IvParameterSpec("00000000000000000000000000000000".hexToBytes())
                )
                encData = streamEncDec(dataBytes, cipher)
            }
        } catch (e: Exception) {
            // Any exception from the one-shot encryption also falls back to streaming, after the
            // cipher is initialised again with the same key and IV.
            val secretKey = (keyStore.getEntry(label, null) as KeyStore.SecretKeyEntry).secretKey
            cipher.init(
                Cipher.ENCRYPT_MODE,
                secretKey,
                IvParameterSpec("00000000000000000000000000000000".hexToBytes())
            )
            encData = streamEncDec(dataBytes, cipher)
        }
        DeviceUtils.logger.log("HCE_EMULATOR", "SAVE CARD SAVE PREF")
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("virtual-card-data-$vidHash", encData.toBase64())
        editor.commit()
        // The cache receives the copy without number and visual info, the same shape loadCard
        // decrypts.
        App.putVirtualCard(card.vid, encCardStore)
    }

    /**
     * Stores the color as JSON keyed by its id, replacing any earlier entry for that id; errors
     * are ignored.
     */
    private fun saveCardColor(cardColor: CardColor) {
        try {
            val colorStr = Gson().toJson(cardColor)
            val regionalVCardGroupName =
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE).edit()
            editor.putString("card-color-${cardColor.id}", colorStr)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Keyed by the vid hash; getCardFingerprint reads the same key.
     */
    private fun saveCardFingerprint(vid: String, fingerprint: String) {
        val vidHash = MessageDigest.getInstance("SHA-256", "SC")
            .run { update(vid.toUtf8Bytes()); digest() }.toHex()
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("virtual-card-fingerprint-$vidHash", fingerprint)
        editor.commit()
    }

    /**
     * Writes the whole open data record under the vid hash, so callers that change one field first
     * rebuild the record from the stored one.
     */
    private fun saveCardOpenData(vid: String, openData: VirtualCardOpenData) {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(HexCodec.toUtf8Bytes(vid))
        val cardKey = HexCodec.toHex(digest.digest())
        val openDataJson = Gson().toJson(openData)

        val editor = App.appContext.getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(
                SecureSettings.regionGroup,
                SecureSettings.regionId,
            ),
            Context.MODE_PRIVATE
        ).edit()
        editor.putString("virtual-card-opendata-$cardKey", openDataJson)
        editor.commit()
    }

    // Passes the whole input through the cipher and returns the result
    internal fun streamEncDec(data: ByteArray, cipher :Cipher): ByteArray {
        // CipherInputStream feeds the data through the cipher as it is read and finishes the
        // cipher at end of input, so the caller must pass a cipher freshly initialised for this
        // data.
        val cipherInputStream = CipherInputStream(ByteArrayInputStream(data), cipher)
        val writeStream = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val bytesRead = cipherInputStream.read(buffer)
            // read returns -1 once the input and the cipher's final block are drained.
            if (bytesRead < 0) {
                break
            }
            writeStream.write(buffer, 0, bytesRead)
        }
        return writeStream.toByteArray()
    }

    /**
     * Stores the already encrypted Base64 photo under the vid hash; updateCardPData encrypts it
     * before calling.
     */
    private fun updatePCardPhoto(vid: String, photo: String) {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(HexCodec.toUtf8Bytes(vid))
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
        // An unreadable stored list counts as empty, so the new chains are then saved alone.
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
            // Gson reads the empty value before the first save as null.
            val newList = ArrayList(colorChains)
            for (chain in currentList.orEmpty()) {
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

    /**
     * Drops tickets older than 90 days, then inserts the new one with the region from
     * SecureSettings; a null ticket is stored as an empty string. Each DAO call swallows its own
     * errors, so a failed purge does not stop the insert.
     */
    override suspend fun addCardTicket(bleTicket: BleVCardTicket) {
        try{
            cardTicketDao.deleteTicketsOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90))
        }catch (e: Exception){}
        try {
            cardTicketDao.insertTicket(BleVCardTicketItemDB(
                bleTicket.number,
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

    /**
     * Only checks that the encrypted blob key exists under the vid hash; nothing is decrypted, so
     * an unreadable blob still gives true.
     */
    override fun cardDataPresent(vid: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(HexCodec.toUtf8Bytes(vid))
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

    /**
     * Classifies an expiry string: null, empty or one of the three literal values means no limit;
     * a time already reached is EXPIRED; more than 7 days left is AVAILABLE; 7 days or less is
     * LIMITED. An expiry 3 days ahead gives LIMITED and one 10 days ahead gives AVAILABLE.
     */
    override fun cardExpDateValid(expDatetime: String?): VirtualCardExpDateStatus {
        try {
            if (!expDatetime.isNullOrEmpty()) {
                if (expDatetime == "00000000000000" || expDatetime == "19700101000000" || expDatetime=="0") {
                    return VirtualCardExpDateStatus.NO_LIMIT
                }
                val sdf = SimpleDateFormat(DateFormatSettings.sourceFormat())
                var stop = -1L
                try {
                    // An unparseable string leaves stop at -1, which is always in the past, so
                    // such input reports EXPIRED rather than NO_LIMIT.
                    stop = sdf.parse(expDatetime).time
                } catch (e: ParseException) {
                }
                val cur = System.currentTimeMillis()
                if (cur >= stop) return VirtualCardExpDateStatus.EXPIRED
                if (stop - cur > TimeUnit.DAYS.toMillis(7)) return VirtualCardExpDateStatus.AVAILABLE
                return VirtualCardExpDateStatus.LIMITED
            }
            return VirtualCardExpDateStatus.NO_LIMIT
        } catch (e: Exception) {
            // Any other failure, such as an invalid pattern from the format settings, reports
            // NO_LIMIT.
            return VirtualCardExpDateStatus.NO_LIMIT
        }
    }

    /**
     * True only when the blob exists and decrypts, and the card has a non-empty expiry, at least
     * three 5F01 records and non-empty 5F02 and 5F03 data. A null card or file raises
     * NullPointerException through !!, which the catch turns into false.
     */
    override fun cardFullDataPresent(vid: String): Boolean {
        try {
            if (!cardDataPresent(vid)) return false
            val card = loadCard(vid)!!
            if (card.expDate.isNullOrEmpty()) return false
            if (card.file5F01!!.records.size < 3) return false
            if (card.file5F02!!.data.isEmpty()) return false
            if (card.file5F03!!.data.isEmpty()) return false
            return true
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Decrypts every user card once so later getCard calls are served from App's cache; a failure
     * skips only that card.
     */
    override fun cardsPreload() {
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

    /**
     * True only within 1.5 seconds of the last getSelectedCard that found a selected vid; abs also
     * accepts a stored time up to 1.5 seconds ahead. After selectCard it stays false until
     * getSelectedCard runs again.
     */
    override fun checkSelectedCardValueValid(): Boolean {
        return try {
            if (getSelectedCardLastTime == null) return false
            val curtime = System.currentTimeMillis()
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

    /**
     * Searches the user set's open data first and falls back to decrypting each card; no match
     * gives an empty name with color 0.
     */
    override fun findCardByNumber(number: String): VirtualCardVisualInfo {
        val res = findCardOpenDataByNumber(number)
        if (res == null) {
            val cardData = findCardDataByNumber(number)
            return cardData?.visualInfo ?: VirtualCardVisualInfo("", 0)
        }
        return res.visualInfo ?: VirtualCardVisualInfo("", 0)
    }

    /**
     * Searches only the user set; any failure gives null.
     */
    override fun findUserCardVidByNumber(number: String): String? {
        try {
            return findCardVidByNumber(number, false)
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Served from cache or decrypted through loadCard, so null also covers a blob that failed to
     * decrypt.
     */
    override fun getCard(vid: String): VirtualCard? {
        return loadCard(vid)
    }

    override fun getCardColor(id: Int): CardColor? {
        return loadCardColor(id)
    }

    /**
     * Keeps the order of ids and skips every id without a stored color.
     */
    override fun getCardColors(ids: List<Int>): List<CardColor> {
        val result = mutableListOf<CardColor>()
        ids.forEach { id ->
            val lc = getCardColor(id)
            if (lc != null) result.add(lc)
        }
        return result
    }

    /**
     * Collects color ids whose stored CardColor is missing or carries a different updated stamp
     * than the profile's; presentOnly limits the check to profiles of cards on the device. A
     * profile with color 4 stamped B while stored color 4 is stamped A puts 4 in the result, and
     * so does a missing color 4.
     */
    override suspend fun getCardColorsUpdateRequireIds(presentOnly: Boolean):List<Int> {
        AppLogger.log(DeviceUtils.logger, "CARDPROFILES", "getCardColorsUpdateRequireIds")
        val result = mutableListOf<Int>()
        val profiles = if (!presentOnly) getCardProfiles() else getPresentCardProfiles()
        AppLogger.log(DeviceUtils.logger, "CARDPROFILES", "profiles "+profiles)
        profiles.forEach { cardProfile->
            val cardColor = cardProfile.color
            if(cardColor!=null){
                val presentColor = getCardColor(cardColor.id)
                if(presentColor?.updated != cardColor.updated){
                    result.add(cardColor.id)
                }
            }
        }
        AppLogger.log(DeviceUtils.logger, "CARDPROFILES", "res "+result)
        return result
    }

    /**
     * Empty when there is no open data or it has no expiry.
     */
    override fun getCardExpdate(vid: String): String {
        val openData = getCardOpenData(vid)
        if (openData != null) return openData.expDate ?: ""
        return ""
    }

    /**
     * Returns the stored fingerprint, an empty string when none was saved, and null only when
     * hashing or reading fails.
     */
    override fun getCardFingerprint(vid: String): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(HexCodec.toUtf8Bytes(vid))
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

    /**
     * -1 means no status was ever stored for this vid; updateCardPDataAvailable requires 200.
     */
    override fun getCardLastStatus(vid: String): Int {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(HexCodec.toUtf8Bytes(vid))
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

    /**
     * 0 when no status time was stored.
     */
    override fun getCardLastStatusTime(vid: String): Long {
        val digest = MessageDigest.getInstance("SHA-256", "SC")
        digest.update(HexCodec.toUtf8Bytes(vid))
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

    /**
     * A missing record gives an empty number and a null expiry.
     */
    override fun getCardNumberInfo(vid: String): CardListItem {
        val openData = getCardOpenData(vid)
        val number = openData?.number ?: ""
        val expdate = openData?.expDate
        return CardListItem(number, expdate)
    }

    /**
     * Goes through getCardProfiles with one id, so a profile missing from the DAO still comes back
     * as a placeholder with period 0.
     */
    override suspend fun getCardProfile(vid: Int): CardProfile? {
        try {
            return getCardProfiles(listOf(vid)).firstOrNull()
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "CWIDGET", "getCardProfile error: ${e.message}")
            return null
        }
    }

    /**
     * null without open data, whereas getCardProfileInfo below gives 0 in that case.
     */
    override fun getCardProfileId(vid: String): Int? {
        return getCardOpenData(vid)?.type
    }

    override fun getCardProfileInfo(vid: String): Int {
        return getCardOpenData(vid)?.type ?: 0
    }

    /**
     * allLanguages reads the region's profiles in every language and removes repeated ids;
     * otherwise only the saved language is read.
     */
    override suspend fun getCardProfilesIds(allLanguages: Boolean): List<Int> {
        val ids = if (allLanguages) {
            cardProfileDao.getProfiles(AppConfig.regionId).map { it.id }.distinct()
        } else {
            cardProfileDao.getProfiles(DeviceUtils.savedLanguage, AppConfig.regionId).map { it.id }
        }
        val presentIds = getPresentCardProfilesIds()
        // Profiles of cards already on the device are added even if the DAO did not return them
        val result = ArrayList(ids)
        for (id in presentIds) {
            if (!ids.contains(id)) {
                result.add(id)
            }
        }
        return result
    }

    /**
     * The key is the hash of number and version joined as text: number 123 with version 4 hashes
     * 1234, matching what saveCardStateDescription writes for sector 4. A missing key makes Gson
     * return null, which is passed on.
     */
    override fun getCardStateDescription(number: String, version: Int): CardStateDescription? {
        try {
            val gson = Gson()
            val hash = MessageDigest.getInstance("SHA-256", "SC")
            hash.update(HexCodec.toUtf8Bytes("$number$version"))
            val c = HexCodec.toHex(hash.digest())
            val sharedPrefs = App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    AppConfig.regionId
                ), Context.MODE_PRIVATE
            )
            return gson.fromJson(sharedPrefs.getString("virtual-card-state-$c", ""), CardStateDescription::class.java)

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * If the purge fails the method returns an empty list without reading; otherwise it maps the
     * region's stored tickets for the number back to BleVCardTicket.
     */
    override suspend fun getCardTickets(number: String): List<BleVCardTicket> {
        try {
            // Tickets older than 90 days are purged before reading
            val oldestTimeStamp: Long = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90)
            cardTicketDao.deleteTicketsOlderThan(oldestTimeStamp)
        } catch (e: Exception) {
            return emptyList()
        }

        try {
            return cardTicketDao.getTickets(AppConfig.regionId, number).map {
                BleVCardTicket(
                    it.number,
                    it.card,
                    it.time,
                    it.device,
                    it.route,
                    it.vehicleNumber,
                    it.vehicleType,
                    it.ticket
                )
            }

        } catch (e: Exception) {
            return emptyList()
        }
    }

    override fun getCardVisualInfo(vid: String): VirtualCardVisualInfo {
        return getCardOpenData(vid)?.visualInfo ?: VirtualCardVisualInfo("", 0)
    }

    /**
     * Builds the encrypted status request for a card: the SHA-256 of the MF data, a fresh nonce,
     * the hex of the 5F01 records, the 5F02 and 5F03 data and the token go into
     * CardStatusRequestData, whose JSON is encrypted with the COMMUNICATE key and stored IV and
     * returned as hex. Returns null when no blob is stored; a blob that fails to decrypt makes
     * loadCard return null and the !! throws NullPointerException to the caller.
     */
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
    override fun getDataForStatus(vid: String): String? {
        if (!cardDataPresent(vid)) {
            return null
        } else {
            val card = loadCard(vid)!!
            AppLogger.log(DeviceUtils.logger, "MF DATA", HexCodec.toHex(card.file3F00.data))
            AppLogger.log(
                DeviceUtils.logger,
                "IMAGE DATA",
                card.file5F01?.records
                    ?.joinToString(" | ") { HexCodec.toHex(it) }
                    .toString()
            )
            AppLogger.log(
                DeviceUtils.logger,
                "IDF DATA",
                card.file5F02?.data?.let { HexCodec.toHex(it) }
                    .toString()
            )
            AppLogger.log(
                DeviceUtils.logger,
                "VRF DATA",
                card.file5F03?.data?.let { HexCodec.toHex(it) }
                    .toString()
            )

            val mfDigest =
                AndroidUtils.digestToString("SHA-256", card.file3F00.data, "SC", "digest(...)").lowercase()
            val imgData = card.file5F01?.records?.let { records ->
                HexCodec.toHex(HexCodec.hexToBytes(records.joinToString("") { HexCodec.toHex(it) }))
            }
            val idfData = card.file5F02?.data?.let { HexCodec.toHex(it) }
            val vrfData = card.file5F03?.data?.let { HexCodec.toHex(it) }

            val nonce = getNonce().lowercase()

            val statusData = CardStatusRequestData(
                mfDigest,
                nonce,
                imgData,
                idfData,
                vrfData,
                card.token
            )

            // This string names both the IV preference and the keystore alias; the entries written
            // by keyContainerProcessing are found only if it equals the hex vid hash used there.
            val encIv = AndroidUtils.digestToString("SHA-256", HexCodec.toUtf8Bytes(vid), "SC", "digest(...)")
            val gson = Gson()

            val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            val ivPrefName = SettingsKeys.getRegionalVCardGroupName(
                SecureSettings.regionGroup,
                AppConfig.regionId
            )
            val ivKey = "virtual-card-communicate-iv-$encIv"
            val ivData = AndroidUtils.getStringPref(ivPrefName, 0, ivKey, "")

            val ivParams =
                HexCodec.decodeBase64(if (ivData != null) ivData else "")

            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("$encIv-COMMUNICATE", null) as SecretKey,
                IvParameterSpec(ivParams))

            AppLogger.log(DeviceUtils.logger, "HCE_CARD_WORKER", "DATA FOR STATUS prepared")

            val data = cipher.doFinal(HexCodec.toUtf8Bytes(
                gson.toJson(statusData).toString()))

            return HexCodec.toHex(data)
        }

    }

    override fun getGlobalCardsList(): List<String> {
        // A missing key gives an empty list; the stored value is split on the pipe into vids.
        val cards = AndroidUtils.getStringPref(
            SettingsKeys.getRegionalVCardGroupName(
                SecureSettings.regionGroup,
                AppConfig.regionId
            ),
            Context.MODE_PRIVATE,
            "virtual-card-set",
            null
        )?.split("|") ?: emptyList()
        val list = ArrayList(cards)
        // A leftover "new" placeholder card is removed and left out of the result
        if (list.contains("new")) {
            // removeCard also takes the placeholder out of both stored sets, so later reads no
            // longer see it.
            removeCard("new")
            return list.filter { it != "new" }
        }
        return list
    }

    /**
     * null while the profile feature flag is off.
     */
    override fun getPCardDataUpdated(vid: String): String? {
        return if (FeatureFlags.isProfileEnabled()) PCardInfoHelper.getPCardInfoUpdated(vid) else null
    }

    /**
     * The lookup runs on the IO dispatcher while the caller suspends.
     */
    override suspend fun getPCardInfoDetail(number: String): PCardInfoDetail? {
        return withContext(Dispatchers.IO) {
            getPCardInfoDetailBlock(number, this@VirtualCipurseCardWorkerImpl)
        }
    }

    override suspend fun getPCardPhoto(number: String): String? {
        return withContext(Dispatchers.IO) {
            getPCardPhotoBlock(number, this@VirtualCipurseCardWorkerImpl)
        }
    }

    /**
     * Profile ids come from the types in the user cards' open data, with nulls and repeats
     * dropped, and then go through getCardProfiles.
     */
    override suspend fun getPresentCardProfiles(): List<CardProfile> {
        return getCardProfiles(getUserCardsList().mapNotNull {
            try {
                getCardOpenData(it)?.type
            } catch (e: Exception) {
                null
            }
        }.distinct())
    }

    override suspend fun getPresentCardProfilesIds(): List<Int> {
        return getUserCardsList().mapNotNull {
            try {
                getCardOpenData(it)?.type
            } catch (e: Exception) {
                null
            }
        }.distinct()
    }

    /**
     * Returns the number saved for the vid in the restore map, which is keyed by the vid hash. An
     * empty stored value reads as null from Gson and fails the non-null assignment, so the method
     * logs an error and returns null.
     */
    override fun getRestoreCardInfo(vid: String): String? {
        AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "GET VID=" + vid)
        try {
            val bytes = HexCodec.toUtf8Bytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            val vidHash = HexCodec.toHex(digest)
            val restoreData: HashMap<String, String> = Gson().fromJson(
                App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-restore-set", ""),
                object : TypeToken<HashMap<String, String>>() {}.type
            )
            return restoreData[vidHash]
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "GET ERROR")
            return null
        }
    }

    /**
     * Returns the first key whose number matches; keys are vid hashes, not vids. HashMap order is
     * unspecified, so with several matches any one of them may come back.
     */
    override fun getRestoreCardVidByNumber(number: String): String? {
        try {
            val restoreData: HashMap<String, String> = Gson().fromJson(
                App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-restore-set", ""),
                object : TypeToken<HashMap<String, String>>() {}.type
            )
            val linkedHashMap = LinkedHashMap<String, String>()
            for (entry in restoreData.entries) {
                if (entry.value == number) {
                    linkedHashMap.put(entry.key, entry.value)
                }
            }
            val keySet = linkedHashMap.keys
            return keySet.firstOrNull()
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "GET ERROR")
            return null
        }
    }

    /**
     * Reads the selected vid and returns its card through getCard. The timestamp is set before
     * decryption, so checkSelectedCardValueValid can be true even when the card came back null.
     */
    override fun getSelectedCard(): VirtualCard? {
        try {
            AppLogger.log(DeviceUtils.logger, "HCE_EMULATOR", "GET SELECTED CARD")
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-selected", "")
            AppLogger.log(DeviceUtils.logger, "HCE_EMULATOR", "GET SELECTED CARD VID = " + string)
            if (string == null || string.length == 0) {
                return null
            }
            this.getSelectedCardLastTime = System.currentTimeMillis()
            return getCard(string)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Loads the selected card's personal data inside runBlocking, which blocks the calling thread
     * until getCardPData returns, and returns its extra field.
     */
    override fun getSelectedCardPersoExtra(): String? {
        try {
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-selected", "")
            if (string == null || string.length == 0) {
                return null
            }
            var pCardInfoDetail: PCardInfoDetail? = null
            runBlocking {
                pCardInfoDetail = getCardPData(string)
            }
            val detail = pCardInfoDetail
            if (detail != null) {
                return detail.extra
            }
            return null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Holds vids queued by loadCard after a failed decryption or added through
     * putToUpdatedCardList; updateCardLastStatusTime and card removal take them out.
     */
    @Synchronized
    override fun getUpdatedCardList(): List<String> {
        try {
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-updated", null)
            return if (string != null) string.split("|") else emptyList()
        } catch (e: Exception) {
            return emptyList()
        }
    }

    /**
     * Reads the user set and, as a side effect, deletes through removeCard each vid with the
     * activate_ prefix and the new placeholder, so calling it can remove cards. The result is the
     * stored list without those entries.
     */
    override fun getUserCardsList(): List<String> {
        val list = emptyList<String>()
        try {
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-user-set", null)
            var mutableList = (if (string != null) string.split("|") else list).toMutableList()
            // Removes entries carrying the "activate_" prefix, then the "new" placeholder
            while (true) {
                // removeCard rewrites the stored sets, so the local list is filtered to match
                // instead of being read again.
                val obj = mutableList.firstOrNull { it.startsWith("activate_") } ?: break
                try {
                    removeCard(obj)
                    mutableList = mutableList.filter { it != obj }.toMutableList()
                } catch (e: Exception) {
                }
            }
            if (mutableList.contains("new")) {
                removeCard("new")
                return mutableList.filter { it != "new" }
            }
            return mutableList
        } catch (e: Exception) {
            return list
        }
    }

    /**
     * Counts decryption errors for a user card, at most one per 30 minutes, and returns the count.
     * Vids outside the user set give 0, and a pending vid gets its current count back unchanged.
     * First error at minute 0 gives 1, another at minute 10 still returns 1, one at minute 31
     * gives 2 if the vid is no longer pending.
     */
    @Synchronized
    override fun incrementDecError(vid: String): Int {
        try {
            if (!getUserCardsList().contains(vid)) {
                return 0
            }
            val bytes = HexCodec.toUtf8Bytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            val vidHash = HexCodec.toHex(digest)

            val groupName = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val key = StringBuilder("virtual-dec-errors-").append(vidHash).toString()
            val prefs1 = App.appContext.getSharedPreferences(groupName, Context.MODE_PRIVATE)
            var decErrors = prefs1.getInt(key, 0)

            val groupName2 = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val key2 = StringBuilder("virtual-dec-errors-time-").append(vidHash).toString()
            val prefs2 = App.appContext.getSharedPreferences(groupName2, Context.MODE_PRIVATE)
            val prevErrorTime = prefs2.getLong(key2, 0L)

            // The pending mark is set by an earlier increment and blocks further counting while it
            // stays.
            if (App.isPending(vid)) {
                return decErrors
            }
            val currentTimeMillis = System.currentTimeMillis()
            // An error is counted at most once every 30 minutes
            if (currentTimeMillis - prevErrorTime >= TimeUnit.MINUTES.toMillis(30L)) {
                val incremented = decErrors + 1

                val prefs3 = App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0)
                val editor1 = prefs3.edit()
                val putInt = editor1.putInt("virtual-dec-errors-$vidHash", incremented)
                putInt.commit()

                val prefs4 = App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0)
                val editor2 = prefs4.edit()
                val putLong = editor2.putLong("virtual-dec-errors-time-$vidHash", currentTimeMillis)
                putLong.commit()

                // Marks the vid pending so later calls return without counting.
                App.addPendingVid(vid)

                decErrors = incremented
            }
            return decErrors
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Same 30-minute counting for init errors, but without the pending check, so the count rises
     * again after 30 minutes even while the vid is pending; it still marks the vid pending.
     */
    @Synchronized
    override fun incrementInitError(vid: String): Int {
        try {
            if (!getUserCardsList().contains(vid)) {
                return 0
            }
            val bytes = HexCodec.toUtf8Bytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            val vidHash = HexCodec.toHex(digest)

            val prefsGroup = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val errKey = "virtual-init-errors-$vidHash"
            val initPrefs = App.appContext.getSharedPreferences(prefsGroup, Context.MODE_PRIVATE)
            var initErrors = initPrefs.getInt(errKey, 0)

            val timeKey = "virtual-init-errors-time-$vidHash"
            val timePrefs = App.appContext.getSharedPreferences(prefsGroup, Context.MODE_PRIVATE)
            val prevErrorTime = timePrefs.getLong(timeKey, 0L)

            val nowMs = System.currentTimeMillis()
            // An error is counted at most once every 30 minutes
            if (nowMs - prevErrorTime >= TimeUnit.MINUTES.toMillis(30L)) {
                val incremented = initErrors + 1

                val banPrefs = App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0)
                val banEditor = banPrefs.edit()
                banEditor.putInt("virtual-init-errors-$vidHash", incremented).commit()

                val timeUpdatePrefs = App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0)
                val timeUpdateEditor = timeUpdatePrefs.edit()
                timeUpdateEditor.putLong("virtual-init-errors-time-$vidHash", nowMs).commit()

                App.addPendingVid(vid)

                initErrors = incremented
            }
            return initErrors
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Applies the server's issue data to a card started by issueCard: decrypts the Base64 data
     * with the vid's AUTH key and issue IV, reads the uid and key container, derives PROCESSING
     * and COMMUNICATE, builds the MF and saves a card holding only the vid and MF. It then drops
     * the restore record and init errors. Any failure returns false, including a vid without an
     * AUTH key from issueCard.
     */
    @Synchronized
    override fun initCard(vid: String, data: String): Boolean {
        try {
            AppLogger.log(DeviceUtils.logger, "DATA_VCARD", data)
            val bytes = HexCodec.toUtf8Bytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            val vidHash = HexCodec.toHex(digest)

            val kStore = KeyStore.getInstance("AndroidKeyStore")
            kStore.load(null)

            val gson = Gson()
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            val prefsGroupIssue = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val issueIvKey = "virtual-card-issue-iv-$vidHash"
            val issuePrefs = App.appContext.getSharedPreferences(prefsGroupIssue, Context.MODE_PRIVATE)
            val ivBase64 = issuePrefs.getString(issueIvKey, "")
            val iv = HexCodec.decodeBase64(ivBase64 ?: "")

            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH DATA IV", HexCodec.toHex(iv))

            val authKeyAlias = "$vidHash-AUTH"
            val authKey = kStore.getKey(authKeyAlias, null) as SecretKey
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, authKey, IvParameterSpec(iv))

            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH", "START DECRYPT")
            val encryptedBytes = HexCodec.decodeBase64(data)
            val decrypted = cipher.doFinal(encryptedBytes)
            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH", "FINAL DECRYPT")
            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH DATA", "${decrypted.size} bytes")

            val json = HexCodec.toUtf8String(decrypted)
            val issueData = gson.fromJson(json, CardStatusIssueData::class.java)

            val containerBytes = HexCodec.decodeBase64(issueData.key)
            keyContainerProcessing(containerBytes, vidHash)

            // Passing 0 selects the build's card version as the MF version byte.
            val mf = createMF(issueData.uid, 0)
            val newCard = VirtualCard(vid, mf = BinaryFile(mf))
            // updateOpenData false keeps the number and visual info of the open data issueCard
            // saved.
            saveCard(newCard, false)
            removeRestoreCardInfo(vid)
            clearInitError(vid)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * First issuing step: clears old decryption errors, wipes and rederives the AUTH key and issue
     * IV from the hex auth data, registers the vid in the global and user sets (selecting it when
     * new), then saves open data with an empty name, a random color from 1 to 8 and the given
     * slot, 0 when null. Keystore and digest errors propagate; the open data step swallows its
     * own.
     */
    @Synchronized
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class)
    override fun issueCard(vid: String, authData: String, integer: Int?) {
        val bytes = HexCodec.toUtf8Bytes(vid)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(bytes)
        val digest = messageDigest.digest()
        val vidHash = HexCodec.toHex(digest)

        AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH DATA", "${authData.length} chars")
        clearDecError(vid)
        issueAuthProcessing(HexCodec.hexToBytes(authData), vidHash)
        addCardToGlobalSet(vid)

        try {
            val visualText = (1..8).random()

            val visualInfo = VirtualCardVisualInfo("", visualText)
            val visualSlot = integer ?: 0

            saveCardOpenData(vid, VirtualCardOpenData(visualInfo = visualInfo, visualSlot = visualSlot))
        } catch (e: Exception) {
        }
    }

    /**
     * Adds the vid to the user set and selects it when it was not there; the global set is left
     * alone.
     */
    @Synchronized
    override fun moveCardToUserSet(vid: String) {
        addCardToUserSet(vid)
    }

    /**
     * Appends the vid to the pipe-joined updated list unless it is already there; errors are
     * ignored.
     */
    @Synchronized
    override fun putToUpdatedCardList(vid: String) {
        try {
            val prefsGroup = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val key = "virtual-card-updated"
            val prefs = App.appContext.getSharedPreferences(prefsGroup, Context.MODE_PRIVATE)

            val existingJoined = prefs.getString(key, null)
            val existingList = if (existingJoined != null) existingJoined.split("|") else emptyList()

            val list = ArrayList(existingList)
            if (!list.contains(vid)) {
                list.add(vid)
                val updatedJoined = list.joinToString("|")
                val edit = prefs.edit()
                val putString = edit.putString(key, updatedJoined)
                putString.commit()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Removes what is tied to a vid: error counters, blob, open data, fingerprint, both IVs,
     * status entries, set memberships and the records removeCardFromGlobalSet clears, then the
     * shortcut and the four keystore aliases, and finally asks widgets to refresh. Failures in the
     * preference part are swallowed, and the shortcut, key and widget steps still run.
     */
    override fun removeCard(vid: String) {
        val bytes = HexCodec.toUtf8Bytes(vid)
        val digestInstance = MessageDigest.getInstance("SHA-256", "SC")
        digestInstance.update(bytes)
        val digest = digestInstance.digest()
        val vidHash = HexCodec.toHex(digest)
        try {
            clearDecError(vid)
            DeviceUtils.removePreference(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), "virtual-card-data-$vidHash")
            DeviceUtils.removePreference(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), "virtual-card-opendata-$vidHash")
            DeviceUtils.removePreference(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), "virtual-card-fingerprint-$vidHash")
            DeviceUtils.removePreference(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), "virtual-card-issue-iv-$vidHash")
            DeviceUtils.removePreference(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), "virtual-card-communicate-iv-$vidHash")
            DeviceUtils.removePreference(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), "virtual-card-status-$vidHash")
            DeviceUtils.removePreference(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), "virtual-card-status-time-$vidHash")
            removeCardFromGlobalSet(vid)
        } catch (e: Exception) {
        }

        VirtualCardShortcutHelper.removeFromShortcuts(vid)
        deleteVirtualCardKey("$vidHash-CARD")
        deleteVirtualCardKey("$vidHash-AUTH")
        deleteVirtualCardKey("$vidHash-PROCESSING")
        deleteVirtualCardKey("$vidHash-COMMUNICATE")
        PushBridge.sendWidgetUpdates()
    }

    override fun removeCardPData(vid: String) {
        PCardInfoHelper.removePCardInfo(vid)
    }

    /**
     * Rewrites the updated list without the vid; nothing is written when it was not listed.
     */
    @Synchronized
    override fun removeFromUpdatedCardList(vid: String) {
        try {
            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )

            val sharedPreferences = App.appContext.getSharedPreferences(
                rgnGr,
                Context.MODE_PRIVATE
            )

            val updatedCardListStr = sharedPreferences.getString("virtual-card-updated", null)
            val updatedCardList = ArrayList(updatedCardListStr?.split("|") ?: listOf())
            if (updatedCardList.contains(vid)) {
                updatedCardList.remove(vid)
                val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                )
                val updatedCardListStr = updatedCardList.joinToString(separator = "|")
                val editor = App.appContext.getSharedPreferences(
                    rgnGr,
                    Context.MODE_PRIVATE
                ).edit()
                editor.putString("virtual-card-updated", updatedCardListStr)
                editor.commit()
            }
        } catch (_: Exception) {}
    }

    /**
     * Loads the restore map, treating missing or unreadable JSON as empty, removes the vid hash's
     * entry and writes the map back even when nothing was removed.
     */
    override fun removeRestoreCardInfo(vid: String) {
        AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "REMOVE VID=$vid")
        try {
            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uid = HexCodec.toHex(digest.digest())

            var restoreData: HashMap<String, String>
            try {
                val gson = Gson()
                val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                )

                val restoreDataJson = App.appContext.getSharedPreferences(rgnGr, Context.MODE_PRIVATE)
                    .getString("virtual-card-restore-set", "")

                // Gson returns null for an empty string, so fall back to an empty map
                restoreData = gson.fromJson<HashMap<String, String>>(
                    restoreDataJson,
                    object : TypeToken<HashMap<String, String>>() {}.type
                ) ?: hashMapOf()
            } catch (_: Exception) {
                restoreData = hashMapOf()
            }
            restoreData.remove(uid)
            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )

            val serializedRestoreData = Gson().toJson(restoreData).toString()
            val editor = App.appContext.getSharedPreferences(
                rgnGr,
                Context.MODE_PRIVATE
            ).edit()
            editor.putString("virtual-card-restore-set", serializedRestoreData)
            editor.commit()
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "REMOVE ERROR")
        }
    }

    /**
     * Stores the sector's configured name with the description under the hash of number and sector
     * joined as text. If no configured sector matches, first throws and nothing is saved.
     */
    override fun saveCardStateDescription(number: String, sector: Int, description: String) {
        try {
            val gson = Gson()
            val stringBytes = HexCodec.toUtf8Bytes("$number$sector")
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val readableDigest = HexCodec.toHex(digest.digest())

            val sectorName = FeatureFlags.getCardSectors().first { it.sector == sector }.name

            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )

            val json = gson.toJson(CardStateDescription(sectorName, description))

            val editor = App.appContext.getSharedPreferences(
                rgnGr,
                Context.MODE_PRIVATE
            ).edit()
            editor.putString("virtual-card-state-$readableDigest", json)
            editor.commit()
        } catch (_: Exception) {}
    }

    /**
     * Maps the vid hash to the number, replacing any earlier number for that vid;
     * getRestoreCardVidByNumber later searches this map by value.
     */
    override fun saveRestoreCardInfo(vid: String, number: String) {
        AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "SAVE VID=$vid NUMBER=$number")
        try {
            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uid = HexCodec.toHex(digest.digest())

            var restoreData: HashMap<String, String>
            try {
                val gson = Gson()
                val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                )

                val restoreDataJson = App.appContext.getSharedPreferences(rgnGr, Context.MODE_PRIVATE)
                    .getString("virtual-card-restore-set", "")

                // Gson returns null for an empty string, so fall back to an empty map
                restoreData = gson.fromJson<HashMap<String, String>>(
                    restoreDataJson,
                    object : TypeToken<HashMap<String, String>>() {}.type
                ) ?: hashMapOf()
            } catch (_: Exception) {
                restoreData = hashMapOf()
            }
            restoreData[uid] = number
            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )

            val serializedRestoreData = Gson().toJson(restoreData).toString()
            val editor = App.appContext.getSharedPreferences(
                rgnGr,
                Context.MODE_PRIVATE
            ).edit()
            editor.putString("virtual-card-restore-set", serializedRestoreData)
            editor.commit()
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "SAVE ERROR")
        }
    }

    /**
     * Stores the vid as selected and clears the selection timestamp, even when the write failed.
     */
    override fun selectCard(vid: String) {
        try {
            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )

            val editor = App.appContext.getSharedPreferences(
                rgnGr,
                Context.MODE_PRIVATE
            ).edit()

            editor.putString("virtual-card-selected", vid)
            editor.commit()
        } catch (_: Exception) {}

        getSelectedCardLastTime = null
    }

    /**
     * Saves without rewriting number and visual info in open data; only expiry and type follow the
     * card.
     */
    override fun updateCard(card: VirtualCard) {
        saveCard(card, false)
    }

    /**
     * saveCardColor swallows its own errors, so one bad color does not stop the rest.
     */
    override fun updateCardColorsInfo(info: List<CardColor>) {
        try {
            for (color in info) {
                saveCardColor(color)
            }
        } catch (_: Exception) {}
    }

    /**
     * Applies a server card update: decrypts the Base64 data with the COMMUNICATE key and IV, cuts
     * the optional Base64 image into 16-byte 5F01 records and saves a card whose expiry and type
     * come from the update, keeping the old MF, records, 5F02, 5F03 and token wherever the update
     * lacks them. If the card cannot be loaded, only the open data's expiry and type change. Both
     * paths return true; any failure returns false.
     */
    @Synchronized
    override fun updateCardData(vid: String, data: String): Boolean {
        try {
            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uid = HexCodec.toHex(digest.digest())

            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val gson = Gson()

            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )

            val ivStr = App.appContext.getSharedPreferences(rgnGr, Context.MODE_PRIVATE)
                .getString("virtual-card-communicate-iv-$uid", "") ?: ""

            val iv = IvParameterSpec(HexCodec.decodeBase64(ivStr))
            val key = keyStore.getKey("$uid-COMMUNICATE", null) as SecretKey

            cipher.init(Cipher.DECRYPT_MODE, key, iv)

            val encryptedData = cipher.doFinal(HexCodec.decodeBase64(data))
            val cardData = gson.fromJson(HexCodec.toUtf8String(encryptedData), CardStatusUpdateData::class.java)

            val mifareImage = ArrayList<ByteArray>()

            val mifareImageBytes = cardData?.image?.let { HexCodec.decodeBase64(it) }

            if (mifareImageBytes != null) {
                // Only whole 16-byte blocks are taken: a 100-byte image gives 6 records and its
                // last 4 bytes are dropped.
                while (mifareImage.size < mifareImageBytes.size / 16) {
                    mifareImage.add(
                        mifareImageBytes.copyOfRange(
                            mifareImage.size * 16,
                            (mifareImage.size + 1) * 16
                        )
                    )
                }
            }

            val card = loadCard(vid)
            val cardOpenData = getCardOpenData(vid)
            // A card without open data gets an empty name and a random color from 1 to 8.
            val visualInfo = cardOpenData?.visualInfo ?: try {
                VirtualCardVisualInfo(
                    name = "",
                    color = (1..8).random()
                )
            } catch (_: Exception) {
                null
            }

            return if (card != null) {
                // This call uses the default updateOpenData true, so open data is rewritten from
                // the card built here. With a new image the MF version follows the record count: 3
                // records pass 1 to changeMfVersion and give 05.
                saveCard(card = VirtualCard(
                    vid = card.vid,
                    number = cardOpenData?.number,
                    visualInfo = visualInfo,
                    expDate = cardData.expdate,
                    file3F00 = if (mifareImage.isEmpty()) card.file3F00 else changeMfVersion(card.file3F00, mifareImage.size / 3),
                    file5F01 = if (mifareImage.isEmpty()) card.file5F01 else LinearRecordFile(mifareImage),
                    file5F02 = if (cardData.idf == null || cardData.idf.isEmpty()) card.file5F02 else BinaryFile(
                        HexCodec.decodeBase64(cardData.idf)
                    ),
                    file5F03 = if (cardData.vrf == null || cardData.vrf.isEmpty()) card.file5F03 else ValueRecordFile(
                        HexCodec.decodeBase64(cardData.vrf)
                    ),
                    token = if (cardData.token == null || cardData.token.isEmpty()) card.token else cardData.token,
                    type = cardData.type
                ))
                true
            } else {
                if (cardOpenData != null) {
                    saveCardOpenData(
                        vid = vid,
                        openData = VirtualCardOpenData(
                            number = cardOpenData.number,
                            visualInfo = cardOpenData.visualInfo,
                            expDate = cardData.expdate,
                            type = cardData.type
                        )
                    )
                }
                true
            }
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Replaces a card's 5F01 records with a raw image cut into 16-byte blocks; the MF version
     * changes only when the record count differs from the current one. Everything else comes from
     * the stored card and its open data, and open data is rewritten by saveCard. Returns false
     * when the card cannot be loaded, has no 5F01 file or anything fails.
     */
    override fun updateCardImage(vid: String, image: ByteArray): Boolean {
        try {
            val card = loadCard(vid)
            val cardOpenData = getCardOpenData(vid)
            val mifareImage = ArrayList<ByteArray>()
            while (mifareImage.size < image.size / 16) {
                mifareImage.add(
                    image.copyOfRange(
                        mifareImage.size * 16,
                        (mifareImage.size + 1) * 16
                    )
                )
            }

            return if (card != null) {
                saveCard(card = VirtualCard(
                    vid = card.vid,
                    number = cardOpenData?.number,
                    visualInfo = cardOpenData?.visualInfo,
                    expDate = card.expDate,
                    file3F00 = if (card.file5F01!!.records.size == mifareImage.size || mifareImage.isEmpty()) card.file3F00 else changeMfVersion(card.file3F00, mifareImage.size / 3),
                    file5F01 = if (mifareImage.isEmpty()) card.file5F01 else LinearRecordFile(mifareImage),
                    file5F02 = card.file5F02,
                    file5F03 = card.file5F03,
                    token = card.token,
                    type = card.type
                ))
                true
            } else {
                false
            }
        } catch (_: Exception) {}
        return false
    }

    /**
     * The key comes from AndroidUtils.digestToString, while getCardLastStatus reads the hex vid
     * hash; both must produce the same string for the status to be found.
     */
    override fun updateCardLastStatus(vid: String, status: Int) {
        val uid = AndroidUtils.digestToString("SHA-256", HexCodec.toUtf8Bytes(vid), "SC", "digest(...)")

        val rgnGr = SettingsKeys.getRegionalVCardGroupName(
            AppConfig.regionGroup,
            AppConfig.regionId
        )

        AndroidUtils.putPref(0, status, rgnGr, "virtual-card-status-$uid")
    }

    /**
     * Stamps the current time and takes the vid out of the updated list, so a vid stamped here is
     * no longer queued.
     */
    override fun updateCardLastStatusTime(vid: String) {
        try {
            removeFromUpdatedCardList(vid)

            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uuid = HexCodec.toHex(digest.digest())

            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )
            val editor = App.appContext.getSharedPreferences(
                rgnGr,
                Context.MODE_PRIVATE
            ).edit()
            editor.putLong("virtual-card-status-time-$uuid", System.currentTimeMillis())
            editor.commit()
        } catch (_: Exception) {}
    }

    /**
     * Changes only the number; nothing is written when open data neither exists nor can be
     * rebuilt.
     */
    override fun updateCardNumber(vid: String, number: String) {
        val cardOpenData = getCardOpenData(vid)
        if (cardOpenData != null) {
            saveCardOpenData(
                vid = vid,
                openData = VirtualCardOpenData(
                    number = number,
                    visualInfo = cardOpenData.visualInfo,
                    expDate = cardOpenData.expDate,
                    type = cardOpenData.type
                )
            )
        }
    }

    /**
     * Re-encrypts a card's personal data: decrypts the Base64 payload with the COMMUNICATE key,
     * keeps perso expdate and extra when non-empty, moves a field photo into its own encrypted
     * entry, encrypts the rest with the same key and IV and saves it with kLastUpdated through
     * PCardInfoHelper. Returns the changed field names, never including photo. A null payload
     * removes the stored data and returns an empty list, as does any failure.
     */
    @Synchronized
    override fun updateCardPData(vid: String, kEncodedPCardData: String?, kLastUpdated: String?): List<String> {

        if (kEncodedPCardData == null) {
            PCardInfoHelper.removePCardInfo(vid)
            return listOf()
        }

        try {

            DeviceUtils.logger.log("PCardInfo", "$vid load 1")

            var pCardBody: String? = null
            var vDate: String? = null
            var changedFields: List<String> = listOf()

            val vidBytes = vid.toUtf8Bytes()

            val keyDigest = MessageDigest.getInstance("SHA-256", "SC")
            keyDigest.update(vidBytes)
            var digestBytes = keyDigest.digest()

            val key = digestBytes.toHex()

            val ks: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)

            // Three ciphers share one key and IV: ci decrypts the payload, ciEncPhoto encrypts the
            // photo and ciEnc the saved JSON, so each keeps its own state between steps.
            var ci: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            val iv = (App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), Context.MODE_PRIVATE)
                .getString("virtual-card-communicate-iv-$key", "") ?: "").decodeBase64()

            ci.init(Cipher.DECRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))

            var ciEnc: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            ciEnc.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))

            var ciEncPhoto: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            ciEncPhoto.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))

            DeviceUtils.logger.log("PCardInfo", "$vid load 2")

            val kbytes = kEncodedPCardData.decodeBase64()

            var json: JSONObject

            try {
                DeviceUtils.logger.log("PCardInfo", "$vid load 2.1")

                val inLength = ci.getOutputSize(kbytes.size)
                val tt = ci.doFinal(kbytes)

                // a result far off the expected size is treated as a failed one-shot decryption
                if (Math.abs(tt.size - inLength) > 128) {
                    throw Exception()
                }

                // A size mismatch, a padding error or unparseable JSON all fall to the streamed
                // retry below with a freshly initialised cipher.
                json = JSONObject(tt.toUtf8String())
            } catch (ex: Exception) {

                DeviceUtils.logger.log("PCardInfo", "$vid load 2.2")

                ci.init(Cipher.DECRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                json = JSONObject(streamEncDec(kbytes, ci).toUtf8String())

            }

            DeviceUtils.logger.log("PCardInfo", "$vid load 3")

            DeviceUtils.logger.log("PCardInfo", "$vid load 4")

            if (json.has("perso")) {
                DeviceUtils.logger.log("PCardInfo", "$vid load 5")
                val jsonPerso = json.getJSONObject("perso")
                // getString throws on a missing key, so a perso object without expdate or extra
                // yields null for that value.
                vDate = try { jsonPerso.getString("expdate") } catch (e: Exception) { null }
                DeviceUtils.logger.log("PCardInfo", "$vid load 6")
                pCardBody = try { jsonPerso.getString("extra") } catch (e: Exception) { null }
                DeviceUtils.logger.log("PCardInfo", "$vid load 7")
            }

            DeviceUtils.logger.log("PCardInfo", "$vid load 8")
            DeviceUtils.logger.log("PCardInfo", "$vid load 9")
            DeviceUtils.logger.log("PCardInfo", "$vid load 10")

            var jsonChangeField: JSONObject? = null
            if (json.has("field")) {
                jsonChangeField = json.getJSONObject("field")
                if (jsonChangeField.has("photo")) {

                    // A photo value that cannot be read as a string becomes empty and takes the
                    // removal branch.
                    val pcardPhoto : String? = try { jsonChangeField.getString("photo") } catch (e: Exception) { "" }

                    if (pcardPhoto != null && pcardPhoto.isNotEmpty()) {

                        // The photo arrives as Base64, is encrypted with ciEncPhoto and is stored
                        // again as Base64.
                        val photoBytes = pcardPhoto.decodeBase64()
                        val inLength = ciEncPhoto.getOutputSize(photoBytes.size)

                        var tt = try {
                            ciEncPhoto.doFinal(photoBytes)
                        } catch (e: Exception) {
                            ciEncPhoto.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                            streamEncDec(photoBytes, ciEncPhoto)
                        }

                        // retry with a fresh cipher when the result is empty or far off the expected size
                        if (Math.abs(tt.size - inLength) > 128 || tt.size == 0) {
                            val ciEncPhoto2: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                            ciEncPhoto2.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                            tt = streamEncDec(photoBytes, ciEncPhoto2)
                        }

                        updatePCardPhoto(vid, tt.toBase64())
                    } else {
                        removePCardPhoto(vid)
                    }

                    // Dropped from the field object so the photo is neither saved with the rest
                    // nor reported as a changed field.
                    jsonChangeField.remove("photo")
                }

            }


            DeviceUtils.logger.log("PCardInfo", "$vid load 11")


            DeviceUtils.logger.log("PCardInfo", "$vid update 1")

            val jsonPCardSave = JSONObject()


            // The perso object is written only when expdate or extra is non-empty and holds just
            // the non-empty ones; an empty expdate with extra x saves perso as {extra: x}.
            if ((vDate != null && vDate.isNotEmpty()) || (pCardBody != null && pCardBody.isNotEmpty())) {

                DeviceUtils.logger.log("PCardInfo", "$vid update 2")

                val jsonPSave = JSONObject()

                if (vDate != null && vDate.isNotEmpty()) {
                    DeviceUtils.logger.log("PCardInfo", "$vid update 3")
                    jsonPSave.put("expdate", vDate)
                }

                DeviceUtils.logger.log("PCardInfo", "$vid update 4")


                if (pCardBody != null && pCardBody.isNotEmpty()) {
                    DeviceUtils.logger.log("PCardInfo", "$vid update 5")
                    jsonPSave.put("extra", pCardBody)

                }

                DeviceUtils.logger.log("PCardInfo", "$vid update 6")

                jsonPCardSave.put("perso", jsonPSave)

            }

            DeviceUtils.logger.log("PCardInfo", "$vid update 7")

            if (jsonChangeField != null) {
                DeviceUtils.logger.log("PCardInfo", "$vid update 8")
                jsonPCardSave.put("field", jsonChangeField)
            }

            DeviceUtils.logger.log("PCardInfo", "$vid update 9")

            // The rebuilt JSON holds at most perso and field; any other top-level key of the
            // payload is not kept.
            val vv = jsonPCardSave.toString().toUtf8Bytes()


            val inLength = ciEnc.getOutputSize(vv.size)
            var tt = try {
                ciEnc.doFinal(vv)
            } catch (e: Exception) {
                ciEnc.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                streamEncDec(vv, ciEnc)
            }

            // Same check as for the photo, applied to the saved JSON.
            if (Math.abs(tt.size - inLength) > 128 || tt.size == 0) {
                val ciEnc2: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                ciEnc2.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                tt = streamEncDec(vv, ciEnc2)
            }


            val jdataCard = tt.toBase64()

            DeviceUtils.logger.log("PCardInfo", "$vid update 10")

            PCardInfoHelper.savePCardInfo(vid, PCardInfo(jdataCard, kLastUpdated))

            DeviceUtils.logger.log("PCardInfo", "$vid update 11")


            // Keys left in field after the photo was removed: field with photo and name returns
            // [name].
            if (jsonChangeField != null) {
                jsonChangeField.keys()?.let{
                    changedFields = it.asSequence().toList()
                }
            }

            return changedFields
        }
        catch (ex: Exception) {
            DeviceUtils.logger.log("PCardInfo", "$vid update error\n $ex \n${ex.message} \n${ex.stackTrace}")
            for (trace in ex.stackTrace) {
                DeviceUtils.logger.log("PCardInfo", "${trace.fileName}/${trace.className}/${trace.methodName}/${trace.lineNumber}")
            }
        }

        return listOf()
    }

    /**
     * Personal data is requested only for a card whose last status is 200 and whose blob is
     * stored.
     */
    override fun updateCardPDataAvailable(vid: String): Boolean =
        getCardLastStatus(vid) == 200 && cardDataPresent(vid)

    // Ticket

    override suspend fun updateCardTicket(bleTicket: BleVCardTicket) {
        // Purges tickets older than 90 days, then updates with the region from AppConfig;
        // addCardTicket stores SecureSettings' region, so both must name the same region for the
        // same rows to be addressed.
        try {
            // delete old tickets
            var oldTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90)
            cardTicketDao.deleteTicketsOlderThan(oldTime)
        } catch(e: Exception) {
        }
        try {
            cardTicketDao.updateTicket(
                bleTicket.number,
                bleTicket.card,
                bleTicket.device,
                bleTicket.route,
                AppConfig.regionId,
                bleTicket.vehicleNumber,
                bleTicket.vehicleType,
                bleTicket.ticket ?: "",
                bleTicket.time
            )
        } catch (e: Exception) {
        }
    }

    // PCardInfo

    override fun updateCardVisualInfo(vid: String, visualInfo: VirtualCardVisualInfo) {
        // Replaces only the visual info; nothing is written without open data.
        val cardOpenData = getCardOpenData(vid)
        if (cardOpenData != null) {
            val cardOpenDataU = VirtualCardOpenData(
                number = cardOpenData.number,
                visualInfo = visualInfo,
                expDate = cardOpenData.expDate,
                type = cardOpenData.type
            )
            saveCardOpenData(vid, cardOpenDataU)
        }

    }

    override fun updateFields(fields: List<PCardInfoField>) {
        PCardInfoHelper.updateFields(fields)
    }

    // Card Profiles / Colors

    @Synchronized
    override fun getCardColor(vid: String): CardColor? {
        // Resolves the vid to its open data type, the type to a color id through the stored
        // profile chains, and that id to a stored CardColor; a missing link at any step gives
        // null.
        return try {
            val cardOpenData = getCardOpenData(vid)!!
            val colorId = getColorId(cardOpenData.type)
            if (colorId != null) {
                getCardColor(colorId)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Same completeness rules as the vid overload without the storage check; a missing file gives
     * false through the caught NullPointerException.
     */
    override fun cardFullDataPresent(card: VirtualCard): Boolean {
        return try {
            !card.expDate.isNullOrEmpty() &&
                card.file5F01!!.records.size >= 3 &&
                card.file5F02!!.data.isNotEmpty() &&
                card.file5F03!!.data.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Searches the global set, unlike findUserCardVidByNumber.
     */
    override fun findCardVidByNumber(number: String): String? {
        return try {
            findCardVidByNumber(number, true)
        } catch (_: Exception) {
            null
        }
    }

    // stored profiles plus present profiles that are not stored yet
    override suspend fun getCardProfiles(): List<CardProfile> {
        // getCardProfilesIds(false) already includes the present profiles' ids, so the loop below
        // adds a present profile only when that lookup did not return it.
        val presentProfiles = getPresentCardProfiles()
        val profiles = getCardProfiles(getCardProfilesIds(false))
        val result = ArrayList<CardProfile>(profiles)
        for (profile in presentProfiles) {
            val stored = profiles.firstOrNull {
                it.id == profile.id
            }
            if (stored == null) {
                result.add(profile)
            }
        }
        return result
    }

    /**
     * Replaces the stored profiles for the given ids in the saved language and region. Each
     * incoming profile keeps its own name and prices when set and otherwise takes them from the
     * stored row, falling back to an empty name and -1 prices; color always comes from the
     * incoming profile. Old rows are deleted, the merged list is inserted with repeated ids
     * dropped, and profile-to-color chains are merged into the stored list.
     */
    override suspend fun updateCardProfilesInfo(cardProfiles: List<CardProfile>) {
        val logger = DeviceUtils.logger
        AppLogger.log(logger, "CARDPROFILES", "updateCardProfilesInfo")
        AppLogger.log(logger, "CARDPROFILES", "profile for update $cardProfiles")

        // update depending on present profile state (do not overwrite name, if new is empty)
        val ids = cardProfiles.map { it.id }
        val presentProfiles = cardProfileDao.getProfiles(ids, DeviceUtils.savedLanguage, AppConfig.regionId)
        AppLogger.log(logger, "CARDPROFILES", "present profile for update $presentProfiles")

        val newProfiles = mutableListOf<CardProfile>()
        for (profile in cardProfiles) {
            val presentProfile = presentProfiles.firstOrNull {
                it.id == profile.id
            }
            val id = profile.id
            val name = if (!profile.name.isNullOrEmpty()) {
                profile.name
            } else {
                presentProfile?.name ?: ""
            }
            val period = profile.period
            val issuePrice = profile.issuePrice ?: presentProfile?.issuePrice ?: -1
            val extendPrice = profile.extendPrice ?: presentProfile?.extendPrice ?:-1
            val color = profile.color
            newProfiles.add(
                CardProfile(id, name, period, issuePrice, extendPrice, color)
            )
        }
        AppLogger.log(logger, "CARDPROFILES", "new profile for update $newProfiles")

        // remove all present profiles
        val removeIds = presentProfiles.map { it.id }
        for (id in removeIds) {
            // Deletes repeatedly until the DAO returns no rows, so duplicate rows for one id are
            // all removed.
            while (cardProfileDao.getProfile(id, DeviceUtils.savedLanguage, AppConfig.regionId).isNotEmpty()) {
                cardProfileDao.removeProfile(id, DeviceUtils.savedLanguage, AppConfig.regionId)
            }
        }
        // getCardProfiles here runs the full profile query and the user card scan, which can
        // remove activate_ and placeholder cards, only to build this log line.
        AppLogger.log(logger, "CARDPROFILES", "present profile for update after remove ${getCardProfiles()}")

        // update with all new profiles
        val set = mutableSetOf<Int>()
        // set.add returns false for an id already seen, so only the first profile per id is
        // inserted: ids [2, 5, 2] insert 2 and 5.
        val newProfiles2 = newProfiles.filter { set.add(it.id) }
        val newProfilesDb = newProfiles2.map {
            CardProfileItemDB(
                it.id,
                it.name ?: "",
                it.period,
                it.issuePrice ?: -1,
                it.extendPrice ?: -1,
                it.color?.id ?: -1,
                DeviceUtils.savedLanguage,
                AppConfig.regionId
            )
        }
        cardProfileDao.insertProfiles(newProfilesDb)
        // Built from the unfiltered list; a profile without a color adds no chain, so the stored
        // chain for that profile stays in the merged list.
        val profiles_2 = newProfiles.filter {
            it.color != null
        }.map {
            CardProfileColorChain(it.id, it.color!!.id)
        }
        updateProfileColorsIdsList(profiles_2)
        AppLogger.log(logger, "CARDPROFILES", "present profile for update after insert ${getCardProfiles()}")
    }

    override fun refreshUserCardList() {
    }

    /**
     * Both helpers render status bytes as hex through HexCodec.
     */
    companion object {
        private fun statusBytesToText(it: ByteArray) = HexCodec.toHex(it)

        private fun statusBytesToTextAlt(it: ByteArray) = HexCodec.toHex(it)
    }
}
