package ru.cyvezo.transport.virtualcard

import app.settings.AppConfig
import app.settings.ByteEncoding
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.HexCodec
import app.settings.FeatureFlags

import android.content.Context

import app.util.AndroidUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.CardStateDescription
import ru.cyvezo.transport.api.models.card.CardStatusUpdateData
import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao
import ru.cyvezo.transport.utils.SettingsKeys

class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {

    private var getSelectedCardLastTime: Long? = null

    var decCount: Int = 0

    lateinit var cardProfileDao: CardProfileDao
    lateinit var cardTicketDao: BleVCardTicketDao

    /**
     * Synchronized so that the read, filter and write of the list cannot interleave on this
     * instance.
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
            // A missing entry gives an empty list. `remove` drops only the first match, so a vid
            // stored twice stays listed once.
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
                // `commit` writes synchronously, so the list is on disk before the lock is
                // released.
                editor.commit()
            }
        } catch (_: Exception) {}
    }

    override fun removeRestoreCardInfo(vid: String) {
        AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "REMOVE VID=$vid")
        try {
            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uid = ByteEncoding.toBase64String(digest.digest())

            // Any parse failure starts from an empty map. The write below then replaces every
            // stored entry with the result.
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
            // Entries are keyed by the hashed vid, so removal must use the same digest as
            // `saveRestoreCardInfo`.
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

    override fun saveCardStateDescription(number: String, sector: Int, description: String) {
        try {
            val gson = Gson()
            val stringBytes = HexCodec.toUtf8Bytes("$number$sector")
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            // Unlike the vid-based keys, this digest is hex-encoded, giving 64 characters in the
            // preference key.
            val readableDigest = ByteEncoding.toHexString(digest.digest())

            // `first` throws when no configured sector matches. That exception is caught, so
            // nothing is saved.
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

    override fun saveRestoreCardInfo(vid: String, number: String) {
        AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "SAVE VID=$vid NUMBER=$number")
        try {
            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uid = ByteEncoding.toBase64String(digest.digest())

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
            // An existing entry for the same vid is overwritten with the new number.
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

        // Cleared on every call, even when the preference write above failed.
        getSelectedCardLastTime = null
    }

    override fun updateCard(card: VirtualCard) {
        saveCard(card, false)
    }

    override fun updateCardColorsInfo(info: List<CardColor>) {
        try {
            // The loop sits inside one try block, so the first colour that throws stops the
            // remaining ones from being saved.
            for (color in info) {
                saveCardColor(color)
            }
        } catch (_: Exception) {}
    }

    /**
     * Synchronized so that two updates for the same card cannot read and save the stored card at
     * the same time.
     */
    @Synchronized
    override fun updateCardData(vid: String, data: String): Boolean {
        try {
            // The key is the Base64 form of SHA-256 over the vid: 32 bytes, written as 44
            // characters. The restore set, IV, key alias and status-time entries all use this same
            // derivation.
            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uid = ByteEncoding.toBase64String(digest.digest())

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

            // The IV is stored per card under the hashed vid. It must be the one that was used
            // when this card's data was encrypted, or the padding check in `doFinal` fails.
            val iv = IvParameterSpec(HexCodec.decodeBase64(ivStr))
            // The cast throws if no key exists under this alias. That lands in the catch block,
            // and the method returns false without changing anything.
            val key = keyStore.getKey("$uid-COMMUNICATE", null) as SecretKey

            cipher.init(Cipher.DECRYPT_MODE, key, iv)

            // `data` is Base64 ciphertext, and the plaintext is UTF-8 JSON. Any wrong key, IV or
            // padding throws here, and the method returns false.
            val encryptedData = cipher.doFinal(HexCodec.decodeBase64(data))
            val cardData = gson.fromJson(ByteEncoding.toUtf8String(encryptedData), CardStatusUpdateData::class.java)

            // Each block holds one 16-byte record for the linear record file.
            val mifareImage = ArrayList<ByteArray>()

            val mifareImageBytes = cardData?.image?.let { HexCodec.decodeBase64(it) }

            if (mifareImageBytes != null) {
                // Splits the image into 16-byte blocks and drops any trailing bytes. A 50-byte
                // image gives 3 blocks covering bytes 0..47, and the last 2 bytes are lost.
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
            // Without stored open data, a colour from 1 to 8 inclusive is picked at random.
            // Repeated calls can therefore give different colours.
            val visualInfo = cardOpenData?.visualInfo ?: try {
                VirtualCardVisualInfo(
                    design = "",
                    color = (1..8).random()
                )
            } catch (_: Exception) {
                null
            }

            return if (card != null) {
                // Fields that come back empty or absent from the server keep the stored card's
                // values. Expiry date and type are always replaced.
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
                // When no card is stored, only the expiry date and type in the open data are
                // refreshed. The result is true even when neither a card nor open data exists.
                if (cardOpenData != null) {
                    saveCardOpenData(
                        vid = vid,
                        data = VirtualCardOpenData(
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

    override fun updateCardImage(vid: String, image: ByteArray): Boolean {
        try {
            val card = loadCard(vid)
            val cardOpenData = getCardOpenData(vid)
            val mifareImage = ArrayList<ByteArray>()
            // Same 16-byte split as in `updateCardData`. An image shorter than 16 bytes yields no
            // blocks, and the stored file is kept.
            while (mifareImage.size < image.size / 16) {
                mifareImage.add(
                    image.copyOfRange(
                        mifareImage.size * 16,
                        (mifareImage.size + 1) * 16
                    )
                )
            }

            return if (card != null) {
                // The `!!` throws when the stored card has no 5F01 file. That exception is caught,
                // so the method returns false. The 3F00 version is changed only when the block
                // count differs from the stored record count.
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
        // Reached only when an exception was thrown above.
        return false
    }

    override fun updateCardLastStatus(vid: String, status: Int) {
        val uid = AndroidUtils.digestToString("SHA-256", HexCodec.toUtf8Bytes(vid), "SC", "digest(...)")

        val rgnGr = SettingsKeys.getRegionalVCardGroupName(
            AppConfig.regionGroup,
            AppConfig.regionId
        )

        org.spongycastle.crypto.digests.a_2.p(0, status, rgnGr, "virtual-card-status-$uid")
    }

    override fun updateCardLastStatusTime(vid: String) {
        try {
            // The vid leaves the updated list before the time is stamped. If the stamp fails, the
            // vid still stays removed.
            removeFromUpdatedCardList(vid)

            val stringBytes = HexCodec.toUtf8Bytes(vid)
            val digest = MessageDigest.getInstance("SHA-256", "SC")
            digest.update(stringBytes)
            val uuid = ByteEncoding.toBase64String(digest.digest())

            val rgnGr = SettingsKeys.getRegionalVCardGroupName(
                AppConfig.regionGroup,
                AppConfig.regionId
            )
            val editor = App.appContext.getSharedPreferences(
                rgnGr,
                Context.MODE_PRIVATE
            ).edit()
            // Wall-clock milliseconds, so the stored value follows changes to the device clock.
            editor.putLong("virtual-card-status-time-$uuid", System.currentTimeMillis())
            editor.commit()
        } catch (_: Exception) {}
    }

    override fun updateCardNumber(vid: String, number: String) {
        val cardOpenData = getCardOpenData(vid)
        // Without existing open data the new number is dropped and nothing is stored.
        if (cardOpenData != null) {
            saveCardOpenData(
                vid = vid,
                data = VirtualCardOpenData(
                    number = number,
                    visualInfo = cardOpenData.visualInfo,
                    expDate = cardOpenData.expDate,
                    type = cardOpenData.type
                )
            )
        }
    }
}
