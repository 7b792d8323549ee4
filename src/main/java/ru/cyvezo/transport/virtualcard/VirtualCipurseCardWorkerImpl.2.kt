package ru.cyvezo.transport.virtualcard

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.hexToBytes
import app.settings.interleave
import app.settings.toBase64
import app.settings.toHex
import app.settings.toUtf8Bytes
import com.google.gson.Gson
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {

    private var decCount: Int = 0

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class
    )
    private fun issueAuthProcessing(keyBytes: ByteArray, id: String) {
        try {
            // Earlier keys and preferences for this id are removed first. Errors are swallowed so
            // that a first issue, with nothing to delete, still goes on.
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
        val oddKey = ArrayList<Byte>()
        for ((index, byte) in keyBytes.withIndex()) {
            if (index % 2 == 0) evenKey.add(byte) else oddKey.add(byte)
        }
        val authData = interleave(evenKey.toByteArray(), oddKey.toByteArray())

        // The AUTH key is a SHA-256 digest, so it is always 32 bytes (AES-256) whatever the length
        // of keyBytes.
        val dataKeyBytes = MessageDigest.getInstance("SHA-256", "SC").run { update(authData); digest() }
        val dataKeySpec = SecretKeySpec(dataKeyBytes, "AES")

        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        // The IV is the first 16 bytes of the SHA-256 of the derived key
        val hiv = ByteArray(16)
        // The IV is taken from a hash of the derived key, so it depends only on keyBytes: issuing
        // the same material again yields the same IV.
        System.arraycopy(MessageDigest.getInstance("SHA-256", "SC").run { update(dataKeyBytes); digest() }, 0, hiv, 0, 16)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, 0).edit()
        editor.putString("virtual-card-issue-iv-$id", hiv.toBase64())
        // commit() writes synchronously, so the IV is stored before the key import below. If the
        // import throws, the IV preference stays.
        editor.commit()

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
        // This passes odd bytes first, the reverse of issueAuthProcessing. The PROCESSING and AUTH
        // keys differ only by this order, so swapping it changes every key derived here.
        val joinedKey = interleave(oddKey.toByteArray(), evenKey.toByteArray())
        // joinedKey is used as the AES key without hashing, so its length must be one AES accepts
        // or the keystore import fails. The COMMUNICATE key is its SHA-256 and is always 32 bytes.
        val processingKeySpec = SecretKeySpec(joinedKey, "AES")

        val processingKeyBytes = MessageDigest.getInstance("SHA-256", "SC").run { update(joinedKey); digest() }
        val communicateKeySpec = SecretKeySpec(processingKeyBytes, "AES")

        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        // The IV is the first 16 bytes of the SHA-256 of the derived key
        val hiv = ByteArray(16)
        System.arraycopy(MessageDigest.getInstance("SHA-256", "SC").run { update(processingKeyBytes); digest() }, 0, hiv, 0, 16)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, 0).edit()
        editor.putString("virtual-card-communicate-iv-$id", hiv.toBase64())
        editor.commit()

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
     * loadCard, saveCard and the set removals lock this instance. A cache check and fill cannot
     * then overlap saveCard's evict, regenerate and re-cache.
     */
    @Synchronized
    private fun loadCard(id: String): VirtualCard? {
        try {
            var card: VirtualCard? = null
            // A cached card is returned without touching storage. The cache is filled after a
            // successful decrypt and after saveCard.
            val cachedCard = App.getVirtualCard(id) as VirtualCard?
            if (cachedCard == null) {
                val vidHash = MessageDigest.getInstance("SHA-256", "SC")
                    .run { update(id.toUtf8Bytes()); digest() }.toHex()
                // The label is the SHA-256 hex of the vid plus "-CARD". It must match the label
                // saveCard builds, or decCard cannot find the key that encrypted the stored data.
                val label = vidHash + "-CARD"
                val logger = DeviceUtils.logger
                logger.log("HCE_EMULATOR", "LOAD CARD LABEL = $label")
                val regionalVCardGroupName =
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
                // The empty default makes a missing entry fall through to the log line and return
                // null.
                val encCardData = App.appContext.getSharedPreferences(regionalVCardGroupName, 0)
                    .getString("virtual-card-data-$vidHash", "")
                if (!encCardData.isNullOrEmpty()) {
                    try {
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

    private fun loadCardColor(id: Int): CardColor? {
        var color: CardColor? = null
        try {
            val regionalVCardGroupName =
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val string = App.appContext.getSharedPreferences(regionalVCardGroupName, 0)
                .getString("card-color-$id", "")
            // The color is stored as Gson JSON. A missing entry or bad JSON yields null.
            if (!string.isNullOrEmpty()) color = Gson().fromJson(string, CardColor::class.java)
        } catch (e: Exception) {
        }
        return color
    }

    @Synchronized
    private fun removeCardFromGlobalSet(vid: String) {
        try {
            var virtualCardSet = App.appContext
                .getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId),
                    0
                )
                .getString("virtual-card-set", null)
            // The set is stored as vids joined by "|", so a vid must not contain "|". A missing
            // entry starts an empty list.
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
                    // When the last vid leaves the global set, clear() empties the whole regional
                    // preference group, not just "virtual-card-set". Card data, IVs, fingerprints,
                    // colors and photos stored there go with it.
                    editor.clear()
                    editor.commit()
                }
            }
        } catch (e: Exception) { }
        // These clean-ups sit outside the try, so they run even when updating the global set
        // failed.
        removeCardPData(vid)
        removeFromUpdatedCardList(vid)
        removeRestoreCardInfo(vid)
        removeCardFromUserSet(vid)
    }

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
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun removePCardPhoto(vid: String) {
        val vidHash = MessageDigest.getInstance("SHA-256", "SC")
            .run { update(vid.toUtf8Bytes()); digest() }.toHex()
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, 0).edit()
        // The photo key uses the SHA-256 hex of the vid, the same naming as card data.
        editor.remove("personal-card-photo-$vidHash")
        editor.commit()
    }

    @Synchronized
    private fun saveCard(card: VirtualCard, updateOpenData: Boolean = true) {
        // The cached entry is evicted first. If the save throws partway, the next loadCard reads
        // from storage instead of a stale copy.
        App.removeVirtualCard(card.vid)
        try {
            if (card.file5F01 != null) {
                // The fingerprint is the SHA-256 hex of all file5F01 record bytes joined, or ""
                // when there is no file5F01. Errors here are ignored so the save continues.
                val keyBytes = card.file5F01.records.joinToString("") { it.toHex() }.hexToBytes()
                val digest = MessageDigest.getInstance("SHA-256", "SC")
                digest.update(keyBytes)
                val hex = digest.digest().toHex()
                saveCardFingerprint(card.vid, hex)
            } else {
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
        // Each save generates a new keystore key under this label. That replaces any earlier key
        // with the same alias, so data encrypted under the old key can no longer be read. The
        // preference is therefore rewritten with fresh ciphertext later in this same call.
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
        // The second and third constructor arguments are null, so those fields are neither
        // encrypted nor cached. number and visualInfo are kept only in the open data saved below.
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
            val openData = getCardOpenData(card.vid)
            // Open data is rewritten only when expDate or type changed. The stored number and
            // visualInfo are kept, and both become null if no open data was stored.
            if (openData?.expDate != card.expDate || openData?.type != card.type) {
                val updatedOpenData = VirtualCardOpenData(openData?.number, openData?.visualInfo, card.expDate, card.type)
                saveCardOpenData(card.vid, updatedOpenData)
            }
        }
        val cardStr = gson.toJson(encCardStore)
        val dataBytes = cardStr.toUtf8Bytes()
        // With PKCS7 the size is the input rounded up to the next full block, e.g. 100 bytes gives
        // 112 and 112 bytes gives 128.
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
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, 0).edit()
        editor.putString("virtual-card-data-$vidHash", encData.toBase64())
        editor.commit()
        // The cache holds the stripped copy, not the card passed in.
        App.putVirtualCard(card.vid, encCardStore)
    }

    private fun saveCardColor(cardColor: CardColor) {
        try {
            val colorStr = Gson().toJson(cardColor)
            val regionalVCardGroupName =
                SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, 0).edit()
            editor.putString("card-color-${cardColor.id}", colorStr)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    private fun saveCardFingerprint(vid: String, fingerprint: String) {
        val vidHash = MessageDigest.getInstance("SHA-256", "SC")
            .run { update(vid.toUtf8Bytes()); digest() }.toHex()
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val editor = App.appContext.getSharedPreferences(regionalVCardGroupName, 0).edit()
        // The stored value is 64 hex characters, or "" when the card has no file5F01.
        editor.putString("virtual-card-fingerprint-$vidHash", fingerprint)
        editor.commit()
    }

}
