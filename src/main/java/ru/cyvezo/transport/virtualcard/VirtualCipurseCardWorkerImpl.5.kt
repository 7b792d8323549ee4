package ru.cyvezo.transport.virtualcard

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.ByteEncoding
import app.settings.DeviceUtils
import app.settings.HexCodec
import kotlinx.coroutines.runBlocking
import app.di.PushBridge
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.card.CardStatusIssueData
import ru.cyvezo.transport.utils.SettingsKeys
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Keeps virtual card state in the regional SharedPreferences group and in AndroidKeyStore.
 * Per-card preference keys and key aliases hold the encoded SHA-256 of the vid, never the vid
 * itself. The vid is an input to that hash, so every method must derive it the same way.
 */
class VirtualCipurseCardWorkerImpl : VirtualCipurseCardWorker {
    private var getSelectedCardLastTime: Long? = null

    override fun getRestoreCardInfo(vid: String): String? {
        AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "GET VID=" + vid)
        try {
            val bytes = HexCodec.toUtf8Bytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            val vidHash = ByteEncoding.encode(digest)
            // Gson yields null for the empty default. Assigning that to the non-null type throws,
            // so a missing restore set ends in the catch and returns null.
            val restoreData: HashMap<String, String> = Gson().fromJson(
                App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-restore-set", ""),
                object : TypeToken<HashMap<String, String>>() {}.type
            )
            // Restore-set keys are vid hashes, and its values are card numbers.
            return restoreData[vidHash]
        } catch (e: Exception) {
            AppLogger.log(DeviceUtils.logger, "RESTORE NUMBER", "GET ERROR")
            return null
        }
    }

    override fun getRestoreCardVidByNumber(number: String): String? {
        try {
            val restoreData: HashMap<String, String> = Gson().fromJson(
                App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-restore-set", ""),
                object : TypeToken<HashMap<String, String>>() {}.type
            )
            // This is a reverse lookup by value. It returns the first matching key, which is a
            // hash in the same form getRestoreCardInfo looks up. HashMap order is unspecified, so
            // with duplicate numbers any of the matching keys may be returned.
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

    override fun getSelectedCard(): VirtualCard? {
        try {
            AppLogger.log(DeviceUtils.logger, "HCE_EMULATOR", "GET SELECTED CARD")
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-selected", "")
            AppLogger.log(DeviceUtils.logger, "HCE_EMULATOR", "GET SELECTED CARD VID = " + string)
            if (string == null || string.length == 0) {
                return null
            }
            // The time is set before getCard runs, so it is updated even when getCard fails.
            this.getSelectedCardLastTime = System.currentTimeMillis()
            return getCard(string)
        } catch (e: Exception) {
            return null
        }
    }

    override fun getSelectedCardPersoExtra(): String? {
        try {
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-selected", "")
            if (string == null || string.length == 0) {
                return null
            }
            var pCardInfoDetail: PCardInfoDetail? = null
            // This blocks the calling thread until getCardPData completes.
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

    @Synchronized
    override fun getUpdatedCardList(): List<String> {
        try {
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-updated", null)
            // Entries are joined with "|". A stored empty string yields one empty entry, not an
            // empty list.
            return if (string != null) string.split("|") else emptyList()
        } catch (e: Exception) {
            return emptyList()
        }
    }

    override fun getUserCardsList(): List<String> {
        val list = emptyList<String>()
        try {
            val string = App.appContext.getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0).getString("virtual-card-user-set", null)
            var mutableList = (if (string != null) string.split("|") else list).toMutableList()
            // Removes entries carrying the "activate_" prefix, then the "new" placeholder
            while (true) {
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

    @Synchronized
    override fun incrementDecError(vid: String): Int {
        try {
            // getUserCardsList can itself remove "activate_" and "new" cards before this check.
            // Vids outside the user set get 0 and nothing is stored.
            if (!getUserCardsList().contains(vid)) {
                return 0
            }
            val bytes = HexCodec.toUtf8Bytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            val vidHash = ByteEncoding.encode(digest)

            val groupName = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val key = StringBuilder("virtual-dec-errors-").append(vidHash).toString()
            val prefs1 = App.appContext.getSharedPreferences(groupName, 0)
            var decErrors = prefs1.getInt(key, 0)

            val groupName2 = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val key2 = StringBuilder("virtual-dec-errors-time-").append(vidHash).toString()
            val prefs2 = App.appContext.getSharedPreferences(groupName2, 0)
            val prevErrorTime = prefs2.getLong(key2, 0L)

            // A pending vid returns the stored count unchanged. Every counted error marks the vid
            // pending, so later calls do not count until the pending mark is cleared.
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
                // Count and time are written by two separate synchronous commits. If the second
                // one fails, the count has grown but the window has not moved.
                putInt.commit()

                val prefs4 = App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId), 0)
                val editor2 = prefs4.edit()
                val putLong = editor2.putLong("virtual-dec-errors-time-$vidHash", currentTimeMillis)
                putLong.commit()

                App.addPendingVid(vid)

                decErrors = incremented
            }
            return decErrors
        } catch (e: Exception) {
            return 0
        }
    }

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
            val vidHash = ByteEncoding.encode(digest)

            val prefsGroup = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val errKey = "virtual-init-errors-$vidHash"
            val initPrefs = App.appContext.getSharedPreferences(prefsGroup, 0)
            var initErrors = initPrefs.getInt(errKey, 0)

            val timeKey = "virtual-init-errors-time-$vidHash"
            val timePrefs = App.appContext.getSharedPreferences(prefsGroup, 0)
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

    @Synchronized
    override fun initCard(vid: String, data: String): Boolean {
        try {
            AppLogger.log(DeviceUtils.logger, "DATA_VCARD", data)
            val bytes = HexCodec.toUtf8Bytes(vid)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(bytes)
            val digest = messageDigest.digest()
            val vidHash = ByteEncoding.encode(digest)

            val kStore = KeyStore.getInstance("AndroidKeyStore")
            // AndroidKeyStore must be loaded before getKey. A null parameter is the normal form
            // for this store.
            kStore.load(null)

            val gson = Gson()
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

            val prefsGroupIssue = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val issueIvKey = "virtual-card-issue-iv-$vidHash"
            val issuePrefs = App.appContext.getSharedPreferences(prefsGroupIssue, 0)
            // A missing IV decodes to an empty array. IvParameterSpec rejects that for CBC, which
            // makes the method return false.
            val ivBase64 = issuePrefs.getString(issueIvKey, "")
            val iv = HexCodec.decodeBase64(ivBase64 ?: "")

            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH DATA IV", ByteEncoding.encode(iv))

            val authKeyAlias = "$vidHash-AUTH"
            // A missing alias makes getKey return null. The cast then throws, and the method
            // returns false.
            val authKey = kStore.getKey(authKeyAlias, null) as SecretKey
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, authKey, IvParameterSpec(iv))

            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH", "START DECRYPT")
            val encryptedBytes = HexCodec.decodeBase64(data)
            val decrypted = cipher.doFinal(encryptedBytes)
            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH", "FINAL DECRYPT")
            AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH DATA", "${decrypted.size} bytes")

            val json = ByteEncoding.toText(decrypted)
            val issueData = gson.fromJson(json, CardStatusIssueData::class.java)

            val containerBytes = HexCodec.decodeBase64(issueData.key)
            // The key container is processed before the card is saved. If a later step throws, the
            // method returns false, but the container processing has already run.
            keyContainerProcessing(containerBytes, vidHash)

            val mf = createMF(issueData.uid, 0)
            val newCard = VirtualCard(vid, mf = BinaryFile(mf))
            saveCard(newCard, false)
            // Restore info and the init-error count are cleared only after the card is saved.
            removeRestoreCardInfo(vidHash)
            clearInitError(vid)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    @Synchronized
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, CertificateException::class)
    override fun issueCard(vid: String, authData: String, integer: Int?) {
        val bytes = HexCodec.toUtf8Bytes(vid)
        val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
        messageDigest.update(bytes)
        val digest = messageDigest.digest()
        val vidHash = ByteEncoding.encode(digest)

        AppLogger.log(DeviceUtils.logger, "VCARD_ISSUE_AUTH DATA", authData)
        // Decryption errors are cleared before auth processing. If issueAuthProcessing throws, the
        // exception reaches the caller and the card is not added to the global set.
        clearDecError(vid)
        issueAuthProcessing(HexCodec.hexToBytes(authData), vidHash)
        addCardToGlobalSet(vid)

        try {
            // This is a random value from 1 to 8 inclusive.
            val visualText = (1..8).random()

            val visualInfo = VirtualCardVisualInfo("", visualText)
            // A null slot is stored as 0.
            val visualSlot = integer ?: 0

            // A failure while saving open data is swallowed, so the card stays issued.
            saveCardOpenData(vid, VirtualCardOpenData(visualInfo = visualInfo, visualSlot = visualSlot))
        } catch (e: Exception) {
        }
    }

    @Synchronized
    override fun moveCardToUserSet(vid: String) {
        addCardToUserSet(vid)
    }

    @Synchronized
    override fun putToUpdatedCardList(vid: String) {
        try {
            val prefsGroup = SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
            val key = "virtual-card-updated"
            val prefs = App.appContext.getSharedPreferences(prefsGroup, 0)

            val existingJoined = prefs.getString(key, null)
            val existingList = if (existingJoined != null) existingJoined.split("|") else emptyList()

            val list = ArrayList(existingList)
            // Vids are kept unique. Nothing is written when the vid is already listed.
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

    override fun removeCard(vid: String) {
        // The digest is computed outside the try, so a provider failure reaches the caller before
        // anything is removed.
        val bytes = HexCodec.toUtf8Bytes(vid)
        val digestInstance = MessageDigest.getInstance("SHA-256", "SC")
        digestInstance.update(bytes)
        val digest = digestInstance.digest()
        val vidHash = ByteEncoding.encode(digest)
        // If one removal throws, the rest of this block is skipped, including
        // removeCardFromGlobalSet. Shortcut and key deletion below still run.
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
        // Each card owns four aliases, one for each suffix.
        deleteVirtualCardKey("$vidHash-CARD")
        deleteVirtualCardKey("$vidHash-AUTH")
        deleteVirtualCardKey("$vidHash-PROCESSING")
        deleteVirtualCardKey("$vidHash-COMMUNICATE")
        PushBridge.sendWidgetUpdates()
    }

    override fun removeCardPData(vid: String) {
        PCardInfoHelper.removePCardInfo(vid)
    }
}
