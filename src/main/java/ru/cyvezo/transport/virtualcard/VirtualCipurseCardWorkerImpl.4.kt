package ru.cyvezo.transport.virtualcard

import android.content.Context

import app.settings.AppConfig
import app.settings.AppLogger
import common.ChannelType
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.HexCodec
import app.settings.SecureSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.util.AndroidUtils

import com.google.gson.Gson

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.CardStateDescription
import ru.cyvezo.transport.api.models.card.CardStatusRequestData
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.utils.SettingsKeys
import app.session.BleVCardTicket

class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {
    lateinit var cardProfileDao: CardProfileDao
    lateinit var cardTicketDao: BleVCardTicketDao
    var decCount = 0

    override suspend fun getCardProfile(vid: Int): CardProfile? {
        try {
            // Any failure is logged and reported as null.
            return getCardProfiles(listOf(vid)).firstOrNull()
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "CWIDGET", "getCardProfile error: ${e.message}")
            return null
        }
    }

    override fun getCardProfileId(vid: String): Int? {
        return getCardOpenData(vid)?.type
    }

    override fun getCardProfileInfo(vid: String): Int {
        // Unlike getCardProfileId, this returns 0 instead of null when there is no open data.
        return getCardOpenData(vid)?.type ?: 0
    }

    override suspend fun getCardProfilesIds(allLanguages: Boolean): List<Int> {
        val ids = if (allLanguages) {
            // The same id appears once per language, hence distinct. The single-language list is
            // not deduplicated.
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
        // Ids from the DAO keep their order, and ids from present cards are appended after them.
        return result
    }

    override fun getCardStateDescription(number: String, version: Int): CardStateDescription? {
        try {
            val gson = Gson()
            // The number and version are concatenated before hashing. For example, "1234" with
            // version 5 hashes "12345".
            val hash = MessageDigest.getInstance("SHA-256", "SC")
            hash.update(HexCodec.toUtf8Bytes("$number$version"))
            val c = ChannelType.encode(hash.digest())
            val sharedPrefs = App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    AppConfig.regionId
                ), Context.MODE_PRIVATE
            )
            // Gson returns null for the empty default, so a missing state entry yields null.
            // Malformed JSON throws and also ends as null.
            return gson.fromJson(sharedPrefs.getString("virtual-card-state-$c", ""), CardStateDescription::class.java)

        } catch (e: Exception) {
            return null
        }
    }

    override suspend fun getCardTickets(number: String): List<BleVCardTicket> {
        try {
            // Tickets older than 90 days are purged before reading
            val oldestTimeStamp: Long = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90)
            cardTicketDao.deleteTicketsOlderThan(oldestTimeStamp)
        } catch (e: Exception) {
            // If the purge fails, no tickets are returned, even if reading them would succeed.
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
        // With no open data, a default of an empty string and 0 is returned.
        return getCardOpenData(vid)?.visualInfo ?: VirtualCardVisualInfo("", 0)
    }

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
            // The `!!` relies on cardDataPresent having just returned true for this vid.
            val card = loadCard(vid)!!
            AppLogger.log(DeviceUtils.logger, "MF DATA", ChannelType.hexFromBytes(card.file3F00.data))
            AppLogger.log(
                DeviceUtils.logger,
                "IMAGE DATA",
                card.file5F01?.records
                    ?.joinToString(" | ") { ChannelType.hexFromBytes(it) }
                    .toString()
            )
            AppLogger.log(
                DeviceUtils.logger,
                "IDF DATA",
                card.file5F02?.data?.let { ChannelType.hexFromBytes(it) }
                    .toString()
            )
            AppLogger.log(
                DeviceUtils.logger,
                "VRF DATA",
                card.file5F03?.data?.let { ChannelType.hexFromBytes(it) }
                    .toString()
            )

            // The digest and the nonce are both lowercased, so the request carries its hex in one
            // case.
            val mfDigest =
                AndroidUtils.digestToString("SHA-256", card.file3F00.data, "SC", "digest(...)").lowercase()
            // The records are joined as hex with no separator and then decoded, so they are
            // encoded once as a single byte array. For example, records of 3 and 5 bytes give one
            // 8-byte payload. This is null when the file or its records are absent.
            val imgData = card.file5F01?.records?.let { records ->
                ChannelType.encode(HexCodec.hexToBytes(records.joinToString("") { ChannelType.hexFromBytes(it) }))
            }
            val idfData = card.file5F02?.data?.let { ChannelType.encode(it) }
            val vrfData = card.file5F03?.data?.let { ChannelType.encode(it) }

            val nonce = getNonce().lowercase()

            val statusData = CardStatusRequestData(
                mfDigest,
                nonce,
                imgData,
                idfData,
                vrfData,
                card.token
            )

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

            // The key alias and the IV preference key both come from the same SHA-256 string of
            // the vid, so each card has its own key and IV. The cast fails with an exception when
            // no key is stored under that alias.
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("$encIv-COMMUNICATE", null) as SecretKey,
                IvParameterSpec(ivParams))

            AppLogger.log(DeviceUtils.logger, "HCE_CARD_WORKER", "DATA FOR STATUS prepared")

            // The JSON is encrypted as UTF-8 with AES/CBC and PKCS7 padding, so the output is
            // padded up to a multiple of 16 bytes. For example, 100 bytes of JSON give 112 bytes.
            val data = cipher.doFinal(HexCodec.toUtf8Bytes(
                gson.toJson(statusData).toString()))

            return ChannelType.encode(data)
        }

    }

    override fun getGlobalCardsList(): List<String> {
        // The stored set is "|"-separated, so "a|b" gives ["a", "b"]. A missing preference gives
        // an empty list.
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
            // Listing the cards also deletes the placeholder as a side effect.
            removeCard("new")
            return list.filter { it != "new" }
        }
        return list
    }

    override fun getPCardDataUpdated(vid: String): String? {
        // This returns null whenever the feature flag is off.
        return if (FeatureFlags.isProfileEnabled()) PCardInfoHelper.getPCardInfoUpdated(vid) else null
    }

    override suspend fun getPCardInfoDetail(number: String): PCardInfoDetail {
        // The helper runs on the IO dispatcher and receives this worker.
        return withContext(Dispatchers.IO) {
            getPCardInfoDetailBlock(number, this@VirtualCipurseCardWorkerImpl)
        }
    }

    override suspend fun getPCardPhoto(number: String): String {
        return withContext(Dispatchers.IO) {
            getPCardPhotoBlock(number, this@VirtualCipurseCardWorkerImpl)
        }
    }

    override suspend fun getPresentCardProfiles(): List<CardProfile> {
        // A card whose open data fails to load is skipped rather than failing the whole call.
        // Duplicate types are collapsed before the lookup.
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

}
