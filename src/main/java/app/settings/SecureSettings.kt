/*
 * Keeps the signed-in account's settings and secret key in SharedPreferences and mirrors them in
 * SettingsState, alongside helpers for card-number masking, dates, text drawing and
 * region-specific resource lookup. Global values live in the "settings" file, and per-account
 * values live in the file named by SettingsKeys.getRegionalSettingsGroupName for the current
 * region group. The secret key is stored AES/CBC encrypted under a SHA-256 digest of the device id
 * bytes. With a PIN, the key is first wrapped again under a key derived from the decrypted
 * ctrl-magic value. SettingsState reflects storage only after load or loadRegionalSettings has
 * run, and restoreAuthentication puts the plain key into SettingsUtils.cachedKey for
 * encryptWithStaticKey.
 */
package app.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log

import androidx.core.content.res.ResourcesCompat
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessaging

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.regex.Pattern

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import ru.cyvezo.transport.App
import ru.cyvezo.transport.ResourceRegions
import ru.cyvezo.transport.utils.SettingsKeys
import ru.rustore.sdk.pushclient.RuStorePushClient
import app.util.AndroidUtils

object SecureSettings {
    /**
     * Returns the plain secret key, or null on any exception. Without a PIN it makes one AES/CBC
     * pass, keyed by SHA-256 of the device id bytes. With a PIN it removes that same device layer
     * first and then a second layer keyed from the ctrl-magic plaintext. This reverses what
     * storeSecretKey writes, and also the extra layer that setPinSecure(true) adds before it.
     */
    fun decryptStoredKey(): ByteArray? {
        try {
            // The stored value is read again on every call and overwrites the in-memory copy, so
            // memory follows the file after each decryption.
            SettingsState.encryptedKey = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("key", "")

            // The branch follows SettingsState.pinSecure in memory, not the "pin-secure"
            // preference; load and setPinSecure keep the two in step.
            if (SettingsState.pinSecure) {
                // With a PIN the stored key is wrapped twice: by the device key and by the key kept in ctrl-magic
                val secondDecrypted = SettingsUtils.decryptAes(
                    HexCodec.decodeBase64(SettingsState.encryptedKey!!),
                    SettingsUtils.sha256(SettingsUtils.getDeviceIdBytes()),
                    SettingsUtils.deriveIv(SettingsUtils.sha256(SettingsUtils.getDeviceIdBytes())),
                )

                // This is the inner layer. ctrl-magic is decrypted with SHA-256 of
                // hexToBytes(App.getMagic()), and the SHA-256 of that plaintext becomes the AES
                // key. deriveIv of that key gives the IV, which is the same derivation
                // setPinSecure uses when it encrypts.
                return SettingsUtils.decryptAes(
                    secondDecrypted,
                    SettingsUtils.sha256(
                        SettingsUtils.decryptAes(
                            HexCodec.decodeBase64(SettingsState.ctrlMagic!!),
                            SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic())),
                            SettingsUtils.deriveIv(SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic()))),
                        ),
                    ),
                    SettingsUtils.deriveIv(
                        SettingsUtils.sha256(
                            SettingsUtils.decryptAes(
                                HexCodec.decodeBase64(SettingsState.ctrlMagic!!),
                                SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic())),
                                SettingsUtils.deriveIv(SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic()))),
                            ),
                        ),
                    ),
                )
            }

            // This path repeats the derivation in storeSecretKey step for step; the two must stay
            // identical or keys written by one cannot be read by the other.
            val encrypted = HexCodec.decodeBase64(SettingsState.encryptedKey!!)
            val deviceKey = MessageDigest.getInstance("SHA-256", "SC").run {
                update(SettingsUtils.getDeviceIdBytes())
                digest()
            }
            // This holds the same SHA-256 of the device id bytes as deviceKey; only its own hash
            // is used, to build the IV.
            val deviceKeyDigest = MessageDigest.getInstance("SHA-256", "SC").run {
                update(SettingsUtils.getDeviceIdBytes())
                digest()
            }
            // The IV is the first 16 bytes of SHA-256(SHA-256(device id bytes)), so one device
            // always gets the same key and IV. For example, bytes 0 to 15 of the 32-byte digest
            // are copied.
            val iv = ByteArray(16)
            val ivSource = MessageDigest.getInstance("SHA-256", "SC").run {
                update(deviceKeyDigest)
                digest()
            }
            System.arraycopy(ivSource, 0, iv, 0, 16)

            // A wrong key or damaged data typically throws here on padding, and the catch below
            // turns that into null.
            return Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(deviceKey, "AES"), IvParameterSpec(iv))
                doFinal(encrypted)
            }
        } catch (e: Exception) {
            // Every failure ends here as null. That includes bad base64, another device's id, or a
            // null ctrlMagic in the PIN branch. The exception itself is not logged.
            DeviceUtils.logger.log(SettingsState.TAG, "Secret key decryption failed!.")
            return null
        }
    }

    /**
     * Signs the user out. It always resets the in-memory profile and removes this region's profile
     * keys. The global key, region and PIN entries, every region file and all WorkManager work are
     * cleared only if no region still has an account or deleteFavorite is true. After that it
     * unsubscribes the push topic and clears the topic, news, review and banner data.
     */
    fun clearUserData(deleteFavorite: Boolean) {
        SettingsState.userId = 0
        SettingsState.encryptedKey = null
        SettingsState.email = null
        SettingsState.regionId = 0
        SettingsState.city = 0
        DeviceUtils.removePreference("settings", "deeplink-operation")

        // SettingsState.regionGroup is not reset, so these removals and the later ones target the
        // file of the region that was current.
        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "id")
        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "email")
        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "city")

        SettingsState.firstName = ""
        SettingsState.lastName = ""

        SettingsState.emailNotification = true
        SettingsState.emailNews = true

        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "first_name")
        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "last_name")
        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "prf-email-notification")
        DeviceUtils.removePreference("settings", "first-launch")
        DeviceUtils.removePreference("settings", "unregistered-mode")
        SettingsState.unregisteredMode = false
        SettingsState.firstLaunch = true
        SettingsState.pinSecure = false
        // This runs after this region's "id" was removed, so only accounts in other regions keep
        // the global key. For example, with accounts in two regions, signing out of one leaves
        // "key" and "pin-secure" in place.
        if (!hasAnyRegionAccount() || deleteFavorite) {
            // Errors while wiping are swallowed so that sign-out still reaches the push and review
            // cleanup below.
            try {
                DeviceUtils.removePreference("settings", "key")
                DeviceUtils.removePreference("settings", "region")
                DeviceUtils.removePreference("settings", "region-group")
                DeviceUtils.removePreference("settings", "pin-secure")
                DeviceUtils.removePreference("settings", "biometric-secure")
                DeviceUtils.removePreference("settings", "pin-phrase")
                DeviceUtils.removePreference("settings", "new_news_threshold")
                DeviceUtils.removePreference("settings", "virtual-card-last-background-check")
                DeviceUtils.removePreference("settings", "virtual-card-last-background-warning")
                DeviceUtils.removePreference("settings", "virtual-card-background-warning-required")
                DeviceUtils.removePreference("settings", "virtual-card-background-warning-required-counter")
                for (regionGroup in SettingsState.regionGroups) {
                    val editor = App.appContext
                        .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(regionGroup), Context.MODE_PRIVATE)
                        .edit()
                    editor.clear()
                    editor.commit()
                }
                // This cancels all of the app's WorkManager work, not only work tied to this user.
                WorkManager.getInstance(App.appContext).cancelAllWork()
            } catch (e: Exception) {
            }
        }
        SettingsKeys.clearUserVCardData()
        // The topic is read before the topic keys are removed further down, so this block must
        // stay ahead of those removals. RuStore builds use the "-rustore" key.
        try {
            val topic =
                if (App.isRuStore()) {
                    App.appContext.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), Context.MODE_PRIVATE)
                        .getString("topic-notification-rustore", "")
                } else {
                    App.appContext.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), Context.MODE_PRIVATE)
                        .getString("topic-notification", "")
                }
            // Unsubscribing happens only when a topic was saved and push news was not switched
            // off; a missing "prf-push-news" counts as on.
            if (!topic.isNullOrEmpty() && App.appContext
                .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), Context.MODE_PRIVATE)
                .getBoolean("prf-push-news", true)
            ) {
                if (App.isRuStore()) {
                    // This reads through the regionGroup property, which reloads the group from
                    // "settings" when memory holds 0.
                    val topicRustore = App.appContext
                        .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(regionGroup), Context.MODE_PRIVATE)
                        .getString("topic-notification-rustore", "")

                    RuStorePushClient.unsubscribeFromTopic(topicRustore!!)
                } else {
                    FirebaseMessaging
                        .getInstance()
                        .unsubscribeFromTopic(
                            App.appContext.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), Context.MODE_PRIVATE)
                                .getString("topic-notification", "")!!,
                        )
                }
            }
        } catch (e: Exception) {
        }

        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "topic-notification")
        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "topic-notification-rustore")

        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "prf-push-news")
        DeviceUtils.removePreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "prf-email-news")

        try {
            // Marking the review state as not loaded goes together with wiping "review_status", so
            // it is read again from the empty file.
            SettingsUtils.reviewStateLoaded = false
            val editor = App.appContext.getSharedPreferences("review_status", Context.MODE_PRIVATE).edit()
            editor.clear()
            editor.commit()
            val editor2 = App.appContext.getSharedPreferences("advbanner_status", Context.MODE_PRIVATE).edit()
            editor2.clear()
            editor2.commit()
        } catch (e: Exception) {
        }
    }

    // Type 3 numbers are grouped by four characters and shortened only above 19 characters
    fun formatMaskedByType(source: String?, type: Int, decrypt: Boolean): String =
        if (type == 3) {
            // A null or empty source gives "".
            if (!(source != null && (source.length != 0))) ""
            else if (!(source.length > 19)) {
                // "...." matches any four characters. Appending a space after each group and
                // trimming gives, for example, "1234567890123456" → "1234 5678 9012 3456", and a
                // 19-character value → "1234 5678 9012 3456 789".
                Pattern.compile("....")
                    .matcher(source)
                    .replaceAll("\$0 ")
                    .trim()
            }
            else if (decrypt) {
                // Above 19 characters with decrypt set, the first 4 and last 10 characters are
                // kept. For example, "ABCDEFGHIJKLMNOPQRST" becomes "ABCD…KLMNOPQRST". Without
                // decrypt, the value is returned unchanged.
                val firstPart = source.take(4)
                val lastPart = source.takeLast(10)

                "$firstPart…$lastPart"
            }
            else source
        } else {
            // Every type other than 3 follows the formatMasked length rules.
            formatMasked(source, decrypt)
        }

    /**
     * Parsed in the default time zone. Returns -1 when the text does not match
     * DateFormatSettings.sourceFormat().
     */
    fun parseDateToMillis(date: String): Long =
        with(SimpleDateFormat(DateFormatSettings.sourceFormat())) {
            try {
                // A new SimpleDateFormat is built per call, so no format instance is shared
                // between threads.
                parse(date)!!.time
            } catch (e: ParseException) {
                -1L
            }
        }

    /**
     * The input is read as UTC and written in the device's default zone. For example, "12:00" with
     * "HH:mm" in a UTC+3 zone gives "15:00". A bad pattern or unparsable text gives "".
     */
    fun reformatDate(date: String, inputDatePattern: String, outputDatePattern: String): String =
        try {
            SimpleDateFormat(inputDatePattern).let { from ->
                SimpleDateFormat(outputDatePattern).let { to ->
                    from.timeZone = TimeZone.getTimeZone("UTC")
                    to.timeZone = TimeZone.getDefault()

                    to.format(from.parse(date)!!)
                }
            }
        } catch (e: Exception) {
            ""
        }

    /**
     * A negative city is treated as unset. setCity(0, false) then persists 0, because 0 differs
     * from the negative value, and it also drops the cached language and digest.
     */
    fun getCity(): Int {
        if (SettingsState.city < 0) {
            setCity(0, false)
        }
        return SettingsState.city
    }

    /**
     * Returns the code of the first CardType, in declaration order, whose pattern matches the
     * whole pan, not just a part of it. A null, empty or unmatched pan gives 0.
     */
    fun getTypeByPattern(pan: String?): Int {
        var result = 0

        if (pan != null && pan.isNotEmpty()) {
            CardType.values().firstOrNull { it.pattern.matcher(pan).matches() }?.let { result = it.code }
        }

        return result
    }

    /**
     * The name resolves through getResourceIdentifier with the current region. An unknown name
     * yields identifier 0, and getDimensionPixelSize then throws Resources.NotFoundException.
     */
    fun getDimensionPixelByName(name: String): Int =
        App
            .appContext
            .resources
            .getDimensionPixelSize(getResourceIdentifier(name, "dimen", null))

    /**
     * Returns the resource id of the region's colour, not the resolved colour value.
     */
    fun getVirtualCardBannerColor(): Int =
        getResourceIdentifier("virtualCardBannerNameColor", "color", null)

    fun getMonthName(month: Int): String =
        try {
            // The month is padded to two digits, parsed with "MM" and formatted as a stand-alone
            // month name in the default locale. For example, 3 becomes "03" and then "March" under
            // an English locale. Any parse error gives "".
            SimpleDateFormat("LLLL").format(SimpleDateFormat("MM").parse(if (month <= 9) "0$month" else month.toString())!!)
        } catch (e: Exception) {
            ""
        }

    /**
     * Resolves the array the same way as getDimensionPixelByName; a missing name throws
     * Resources.NotFoundException from getIntArray.
     */
    fun getIntArrayByName(name: String): IntArray =
        App
            .appContext
            .resources
            .getIntArray(getResourceIdentifier(name, "array", null))

    /**
     * Writes the outer device layer over key and saves it as base64 under "key", in memory and in
     * "settings". setPinSecure passes bytes that already carry the ctrl-magic layer. On failure it
     * only logs, so neither memory nor the file changes.
     */
    fun storeSecretKey(key: ByteArray) {
        try {
            val deviceKey = MessageDigest.getInstance("SHA-256", "SC").run {
                update(SettingsUtils.getDeviceIdBytes())
                digest()
            }
            val deviceKeyDigest = MessageDigest.getInstance("SHA-256", "SC").run {
                update(SettingsUtils.getDeviceIdBytes())
                digest()
            }
            val iv = ByteArray(16)
            val ivSource = MessageDigest.getInstance("SHA-256", "SC").run {
                update(deviceKeyDigest)
                digest()
            }
            System.arraycopy(ivSource, 0, iv, 0, 16)
            val storedEncryptedKey = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(deviceKey, "AES"), IvParameterSpec(iv))
                doFinal(key)
            }

            val encoded = HexCodec.toBase64String(storedEncryptedKey)
            SettingsState.encryptedKey = encoded

            val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putString("key", encoded)
            // commit writes synchronously, so decryptStoredKey, which re-reads "key", sees the new
            // value at once.
            editor.commit()
        } catch (e: Exception) {
            Log.d(SettingsState.TAG, "Secret key encryption failed.", e)
        }
    }

    /**
     * Encrypts value under SHA-256(hexToBytes(App.getMagic())), with the IV taken from the first
     * 16 bytes of that key's hash. This is the same derivation decryptStoredKey and setPinSecure
     * use to read ctrl-magic back.
     */
    fun storeCtrlMagic(value: ByteArray) {
        try {
            val magicKey = MessageDigest.getInstance("SHA-256", "SC").run {
                update(HexCodec.hexToBytes(App.getMagic()))
                digest()
            }
            val magicKeyDigest = MessageDigest.getInstance("SHA-256", "SC").run {
                update(HexCodec.hexToBytes(App.getMagic()))
                digest()
            }
            val iv = ByteArray(16)
            val ivSource = MessageDigest.getInstance("SHA-256", "SC").run {
                update(magicKeyDigest)
                digest()
            }
            System.arraycopy(ivSource, 0, iv, 0, 16)
            val encrypted = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(magicKey, "AES"), IvParameterSpec(iv))
                doFinal(value)
            }

            SettingsState.ctrlMagic = HexCodec.toBase64String(encrypted)
            val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            // The preference holds the ciphertext followed by App.getMagic(), while memory holds
            // only the ciphertext; load strips the suffix when it reads the preference back.
            editor.putString("ctrl-magic", "${SettingsState.ctrlMagic}${App.getMagic()}")
            editor.commit()
        } catch (e: Exception) {
            Log.d(SettingsState.TAG, "Secret key encryption failed.", e)
        }
    }

    /**
     * Reads the per-account values from the file of SettingsState.regionGroup, so the group must
     * be set first, as load does. first-launch and unregistered-mode come from the global
     * "settings" file instead. Setting loaded to true lets restoreAuthentication skip load on
     * later calls.
     */
    fun loadRegionalSettings() {
        SettingsState.userId = SettingsUtils.getIntPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "id")

        SettingsState.firstLaunch = SettingsUtils.getBooleanPreference("settings", "first-launch", true)

        SettingsState.email = SettingsUtils.getStringPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "email")
        SettingsState.city = SettingsUtils.getIntPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "city")
        SettingsState.firstName = SettingsUtils.getStringPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "first_name")
        SettingsState.lastName = SettingsUtils.getStringPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "last_name")
        SettingsState.emailNotification = SettingsUtils.getBooleanPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "prf-email-notification", true)
        SettingsState.emailNews = SettingsUtils.getBooleanPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "prf-email-news", true)
        SettingsState.pushNews = SettingsUtils.getBooleanPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "prf-push-news", true)
        SettingsState.unregisteredMode = SettingsUtils.getBooleanPreference("settings", "unregistered-mode", false)
        SettingsState.loaded = true
    }

    fun isAuthorized(): Boolean {
        // Signed in requires all three: a positive userId, a non-null stored key and a non-empty
        // email. setLoggedIn(false) fails the first check by zeroing userId.
        if (SettingsState.userId > 0 && SettingsState.encryptedKey != null) {
            val email = SettingsState.email
            if (email != null && email != "") {
                return true
            }
        }
        return false
    }

    /**
     * The cached plain key is used directly as the AES key, and the IV is the first 16 bytes of
     * its SHA-256, so equal input always gives equal output. If the key is not in memory, the !!
     * throws NullPointerException; restoreAuthentication or setAuthenticationKey must run first.
     */
    fun encryptWithStaticKey(data: ByteArray): ByteArray {
        val cachedKey = SettingsUtils.cachedKey!!
        val iv = ByteArray(16)
        val keyDigest = MessageDigest.getInstance("SHA-256", "SC").run {
            update(cachedKey)
            digest()
        }
        System.arraycopy(keyDigest, 0, iv, 0, 16)
        return Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(cachedKey, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }
    }

    /**
     * Same scheme as encryptWithStaticKey, but keyed by DeviceUtils.cachedDigest. setCity clears
     * that digest, so it must be set again before this is called after a city change.
     */
    fun encryptWithSessionKey(data: ByteArray): ByteArray {
        val cachedDigest = DeviceUtils.cachedDigest!!
        val iv = ByteArray(16)
        val keyDigest = MessageDigest.getInstance("SHA-256", "SC").run {
            update(cachedDigest)
            digest()
        }
        System.arraycopy(keyDigest, 0, iv, 0, 16)
        return Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(cachedDigest, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }
    }

    @Synchronized
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decryptWithSessionKey(data: ByteArray): ByteArray {
        val cachedDigest = DeviceUtils.cachedDigest!!
        val iv = ByteArray(16)
        val keyDigest = MessageDigest.getInstance("SHA-256", "SC").run {
            update(cachedDigest)
            digest()
        }
        System.arraycopy(keyDigest, 0, iv, 0, 16)
        return Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(cachedDigest, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }
    }

    /**
     * The token is kept only in memory and is not written to preferences; getPushToken reads it
     * back.
     */
    fun setPushToken(id: String) {
        DeviceUtils.logger.log("SET_PUSH_TOKEN", id)

        SettingsState.pushToken = id
    }

    /**
     * A null or empty value gives "". Up to 12 characters, the value is grouped by threes, so
     * "1234567" becomes "123 456 7". From 13 to 16 characters it is unchanged. Above 16 with
     * decrypt, it becomes the first 3, "…" and the last 10, so "ABCDEFGHIJKLMNOPQ" becomes
     * "ABC…HIJKLMNOPQ".
     */
    fun formatMasked(value: String?, decrypt: Boolean): String =
        if (!(value != null && (value.length != 0))) ""
        else if (value.length > 12) {
            if (value.length > 16 && decrypt) {
                val firstPart = value.take(3)
                val lastPart = value.takeLast(10)

                "$firstPart…$lastPart"
            }
            else value
        }
        else {
            // Short numbers are split into groups of three characters
            Pattern.compile("...")
                .matcher(value)
                .replaceAll("\$0 ")
                .trim()
        }

    /**
     * With decrypt false, long values are never shortened, only short ones grouped.
     */
    fun formatDefault(value: String?): String =
        formatMasked(value, false)

    /**
     * The lookup uses the given context's package and resources, while the region still comes from
     * SettingsState.regionId.
     */
    fun getStringResId(context: Context, name: String): Int =
        getResourceIdentifier(name, "string", null, context = context)

    /**
     * Reads the "pin-secure" preference, not the in-memory flag. If the flag is set but this
     * region's stored id is not above zero and no region has an account, the PIN entries are
     * removed and false is returned. SettingsState.pinSecure is left as it was.
     */
    fun isPinSecure(): Boolean {
        val value = SettingsUtils.getBooleanPreference("settings", "pin-secure", false)

        DeviceUtils.logger.log("PIN", "getPINFLAG")
        if (value && (SettingsUtils.getIntPreference(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), "id") <= 0 && !hasAnyRegionAccount())) {
            // checkUserIdStored is called here only for the log, but it may load
            // SettingsState.userId from storage as a side effect.
            DeviceUtils.logger.log("PIN", "flag value $value | ${checkUserIdStored()} | return false")

            DeviceUtils.removePreference("settings", "pin-secure")
            DeviceUtils.removePreference("settings", "biometric-secure")
            DeviceUtils.removePreference("settings", "biometric-secure")
            DeviceUtils.removePreference("settings", "pin-phrase")
            DeviceUtils.removePreference("settings", "pin-attempts")

            return false
        }
        DeviceUtils.logger.log("PIN", "flag value $value")

        return value
    }

    fun isUnregisteredWithoutKey(): Boolean {
        // True only in unregistered mode when no key is held in memory, either null or empty.
        if (SettingsState.unregisteredMode) {
            val encryptedKey = SettingsState.encryptedKey
            if (encryptedKey == null || encryptedKey.length == 0) {
                return true
            }
        }
        return false
    }

    /**
     * A positive in-memory id is enough. Otherwise the group is read straight from "settings", not
     * from memory, and that file's "id" is stored into SettingsState.userId even when it is 0.
     * After an exception, only an id already set in memory can still give true.
     */
    fun checkUserIdStored(): Boolean {
        try {
            if (SettingsState.userId > 0) return true

            val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(
                App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("region-group", 0),
            )
            SettingsState.userId = App.appContext.getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE)
                .getInt("id", 0)
            if (SettingsState.userId > 0) {
                return true
            }
        } catch (e: Exception) {
            if (SettingsState.userId > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Setting it changes only the value in memory; callers write "region-group" to "settings"
     * themselves.
     */
    @JvmStatic
    var regionGroup: Int
        get() {
            // A 0 in memory means the group has not been read yet. If the stored group is also 0,
            // every access reads storage again.
            if (SettingsState.regionGroup == 0) {
                SettingsState.regionGroup = AndroidUtils.getPref(0, 0, "settings", "region-group")
            }

            return SettingsState.regionGroup
        }
        set(value) {
            SettingsState.regionGroup = value
        }

    /**
     * The region id kept in "settings" as "region", read the same way as regionGroup: a 0 in
     * memory is looked up again. Setting it changes only the value in memory.
     */
    @JvmStatic
    var regionId: Int
        get() {
            if (SettingsState.regionId == 0) {
                SettingsState.regionId = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getInt("region", 0)
            }
            return SettingsState.regionId
        }
        set(value) {
            SettingsState.regionId = value
        }

    /**
     * Reads the global values from "settings" (region group and region, the stored key, the
     * ctrl-magic ciphertext and the PIN flag) and then the values of that region group.
     */
    fun load() {
        val settings = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The group and region are read before loadRegionalSettings, which needs the group to
        // choose its file.
        SettingsState.regionGroup = settings.getInt("region-group", 0)
        SettingsState.regionId = settings.getInt("region", 0)
        // Absent means no key, so isAuthorized answers false; the empty default of
        // decryptStoredKey is not used here.
        SettingsState.encryptedKey = settings.getString("key", null)
        // storeCtrlMagic keeps App.getMagic() after the ciphertext; only the ciphertext is held.
        SettingsState.ctrlMagic = settings.getString("ctrl-magic", null)?.let { stored ->
            val magic = App.getMagic()
            // If the stored value is ciphertext followed by the magic, removing magic.length
            // characters from the end leaves the ciphertext alone. A value without that suffix is
            // kept whole.
            if (stored.endsWith(magic)) stored.substring(0, stored.length - magic.length) else stored
        }
        // This in-memory flag decides which branch decryptStoredKey takes.
        SettingsState.pinSecure = settings.getBoolean("pin-secure", false)
        loadRegionalSettings()
    }

    /** Signed in: a user id, a stored key and an e-mail (see isAuthorized). */
    fun isLoggedIn(): Boolean = isAuthorized()

    /**
     * false drops the user id held in memory, so the app counts as signed out until the regional
     * settings are loaded again; the stored account is kept. true loads them again.
     */
    fun setLoggedIn(flag: Boolean) {
        if (flag) {
            loadRegionalSettings()
        } else {
            SettingsState.userId = 0
        }
    }

    /** True while the plain secret key is held in memory. */
    fun isAuthenticationPresent(): Boolean = SettingsUtils.cachedKey != null

    /**
     * Loads the settings if they are not loaded and, without a PIN, decrypts the stored key into
     * memory. With a PIN the key can only be set by setAuthenticationKey once the PIN is known.
     */
    fun restoreAuthentication() {
        if (!SettingsState.loaded) {
            load()
        }
        // isPinSecure may clear stale PIN entries first. Because decryptStoredKey returns null on
        // failure, cachedKey can end up null, and isAuthenticationPresent then reports false.
        if (!isPinSecure()) {
            SettingsUtils.cachedKey = decryptStoredKey()
        }
    }

    /** Holds the plain secret key in memory; null drops it. */
    fun setAuthenticationKey(key: ByteArray?) {
        SettingsUtils.cachedKey = key
    }

    fun isEmailNotificationEnabled(): Boolean = SettingsState.emailNotification

    fun isEmailNewsEnabled(): Boolean = SettingsState.emailNews

    fun isVirtualCardPriorityPay(): Boolean =
        try {
            // This is read from the file on every call and not mirrored in SettingsState; any
            // exception counts as false.
            App
                .appContext
                .getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("virtual-card-priority-pay", false)
        } catch (e: Exception) {
            false
        }

    fun getPushToken(): String? {
        DeviceUtils.logger.log("GET_PUSH_TOKEN", SettingsState.pushToken.toString())

        // Returns null when no token is held or when "prf-push-notification" in the current region
        // is false; a missing preference counts as true.
        return if (SettingsState.pushToken != null && App
            .appContext
            .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup), Context.MODE_PRIVATE)
            .getBoolean("prf-push-notification", true)
        ) {
            SettingsState.pushToken!!
        }
        else null
    }

    /**
     * y is the top of the text. The first baseline sits at y plus the ascent height, and each
     * later line moves down by 1.1 times the font height. For example, ascent -20 and descent 5
     * give lineHeight 27.5, with baselines at y+20, y+47.5 and so on. StringTokenizer merges
     * repeated "\n", so blank lines leave no gap.
     */
    fun drawMultilineText(canvas: Canvas, source: String, x: Float, y: Float, contentPaint: Paint, centerX: Boolean) {
        val ascent = -contentPaint.ascent()
        val lineHeight = (contentPaint.descent() + ascent) * 1.1f
        var lineY = y + -contentPaint.ascent()

        val tokenizer = StringTokenizer(source, "\n")
        if (centerX && tokenizer.countTokens() == 1) {
            // With centerX set and a single line, the text moves down by half a line height; x is
            // passed unchanged, so horizontal placement follows the paint's alignment.
            canvas.drawText(tokenizer.nextToken(), x, lineHeight / 2 + lineY, contentPaint)
        } else {
            while (tokenizer.hasMoreTokens()) {
                canvas.drawText(tokenizer.nextToken(), x, lineY, contentPaint)
                lineY += lineHeight
            }
        }
    }

    /**
     * screenSize overrides the region id for the lookup. ResourcesCompat.getFloat reads the
     * resource as a float and throws Resources.NotFoundException when the identifier is 0.
     */
    fun getDimen(name: String, screenSize: Int?): Float {
        val value = getResourceIdentifier(name, "dimen", screenSize)

        return ResourcesCompat.getFloat(App.appContext.resources, value)
    }

    fun getDimensionFloat(name: String): Float =
        getDimen(name, null)

    /**
     * withoutFormat is passed as ignoreFallback. When true, the result is 0 if the region-suffixed
     * drawable is missing, instead of falling back to the plain name.
     */
    fun getDrawableId(name: String, forceScreenSize: Int? = null, withoutFormat: Boolean = false): Int =
        getResourceIdentifier(name, "drawable", forceScreenSize, withoutFormat)

    fun getEmail(): String {
        val email = SettingsState.email
        // Never returns null; a null or empty email gives "".
        return if (email != null && email.length != 0) SettingsState.email!! else ""
    }

    fun getFirstName(): String {
        val firstName = SettingsState.firstName
        return if (firstName != null && firstName.length != 0) SettingsState.firstName!! else ""
    }

    fun getLastName(): String {
        val lastName = SettingsState.lastName
        return if (lastName != null && lastName.length != 0) SettingsState.lastName!! else ""
    }

    /**
     * Writes to the current region's file and then to memory; commit makes the write synchronous.
     */
    fun setEmail(email: String) {
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
        val editor = App.appContext.getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("email", email)
        editor.commit()

        SettingsState.email = email
    }

    fun setFirstName(firstName: String?) {
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
        // A null name is stored as "" in the file while memory keeps null; getFirstName maps both
        // to "".
        val value = firstName ?: ""
        val editor = App.appContext.getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("first_name", value)
        editor.commit()

        SettingsState.firstName = firstName
    }

    fun setLastName(lastName: String?) {
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
        val value = lastName ?: ""
        val editor = App.appContext.getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE).edit()
        editor.putString("last_name", value)
        editor.commit()

        SettingsState.lastName = lastName
    }

    fun setCity(mapStoreId: Int, forceRefresh: Boolean) {
        DeviceUtils.logger.log("SET MAP", "MAP = $mapStoreId")

        // The write happens only when the city changes or forceRefresh is set. For example,
        // setCity(5, false) while city is already 5 does nothing.
        if (mapStoreId != SettingsState.city || forceRefresh) {
            val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
            AndroidUtils.putPref(0, mapStoreId, regionalSettingsGroupName, "city")

            SettingsState.city = mapStoreId

            // Dropping the cached digest means encryptWithSessionKey and decryptWithSessionKey
            // throw until it is set again.
            DeviceUtils.cachedLanguage = null
            DeviceUtils.cachedDigest = null
        }
    }

    /**
     * The flag is global, kept in "settings" rather than in the region file, and it survives
     * clearUserData only in memory, where it is reset to false.
     */
    fun setUnregisteredMode(flag: Boolean) {
        val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("unregistered-mode", flag)
        editor.commit()

        SettingsState.unregisteredMode = flag
    }

    /**
     * Does nothing when isPinSecure() already equals flag. Enabling takes the plain key, encrypts
     * it under the ctrl-magic-derived key and lets storeSecretKey add the device layer. Disabling
     * takes the plain key and stores it with the device layer only. The in-memory flag changes
     * only after the key is rewritten, because decryptStoredKey picks its branch from that flag.
     */
    fun setPinSecure(flag: Boolean) {
        if (isPinSecure() != flag) {
            if (flag) {
                // A null from decryptStoredKey throws NullPointerException here, before anything
                // is written, so the PIN state stays as it was.
                val decryptedKey = decryptStoredKey()!!

                val firstPassDecrypted = SettingsUtils.decryptAes(
                    HexCodec.decodeBase64(SettingsState.ctrlMagic!!),
                    SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic())),
                    SettingsUtils.deriveIv(SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic()))),
                )

                // This key and the IV below are the same derivation decryptStoredKey uses for its
                // inner layer, so the key written here can be read back once the flag is set.
                val secondPassKey = SettingsUtils.sha256(firstPassDecrypted)
                val secondPassIv = SettingsUtils.deriveIv(
                    SettingsUtils.sha256(
                        SettingsUtils.decryptAes(
                            HexCodec.decodeBase64(SettingsState.ctrlMagic!!),
                            SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic())),
                            SettingsUtils.deriveIv(SettingsUtils.sha256(HexCodec.hexToBytes(App.getMagic()))),
                        ),
                    ),
                )

                Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
                    init(Cipher.ENCRYPT_MODE, SecretKeySpec(secondPassKey, "AES"), IvParameterSpec(secondPassIv))
                    doFinal(decryptedKey)
                }.also {
                    storeSecretKey(it)
                }
                val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                editor.putBoolean("pin-secure", flag)
                editor.commit()

                SettingsState.pinSecure = flag
            }
            else {
                // The PIN branch of decryptStoredKey is still active here, since pinSecure is
                // true, so this yields the plain key.
                decryptStoredKey()!!.also {
                    storeSecretKey(it)
                }
                val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                editor.putBoolean("pin-secure", flag)
                editor.commit()

                SettingsState.pinSecure = flag
            }
        }
    }

    fun setVirtualCardPriorityPay(flag: Boolean) {
        // Write errors are ignored; isVirtualCardPriorityPay then keeps returning the old value.
        try {
            val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putBoolean("virtual-card-priority-pay", flag)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Only the preference is written, with no SettingsState copy; isBiometricSecure reads it back
     * on each call.
     */
    fun setBiometricSecure(flag: Boolean) {
        val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("biometric-secure", flag)
        editor.commit()
    }

    fun setEmailNews(isEnabled: Int?) {
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
        // Only 0 disables, so 0 gives false while 1, any other number or null give true.
        val value = isEnabled == null || isEnabled != 0
        val editor = App.appContext.getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE).edit()
        editor.putBoolean("prf-email-news", value)
        editor.commit()

        SettingsState.emailNews = isEnabled == null || isEnabled != 0
    }

    fun setEmailNotification(isEnabled: Int?) {
        val regionalSettingsGroupName = SettingsKeys.getRegionalSettingsGroupName(SettingsState.regionGroup)
        // Same mapping as setEmailNews: only 0 disables.
        val value = isEnabled == null || isEnabled != 0
        val editor = App.appContext.getSharedPreferences(regionalSettingsGroupName, Context.MODE_PRIVATE).edit()
        editor.putBoolean("prf-email-notification", value)
        editor.commit()

        SettingsState.emailNotification = isEnabled == null || isEnabled != 0
    }

    fun isBiometricSecure(): Boolean =
        App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("biometric-secure", false)

    fun isCtrlMagicEmpty(): Boolean {
        val ctrlMagic = SettingsState.ctrlMagic
        // Checks the in-memory ciphertext, which after load no longer carries the magic suffix.
        return ctrlMagic == null || ctrlMagic.length == 0
    }

    fun hasOtherRegionAccount(): Boolean {
        var hasAccount = false

        // True once any region other than the current one has a stored user id above zero
        for (regionGroup in SettingsState.regionGroups) {
            // Each region is checked on its own; an exception for one group counts as no account
            // there and the loop continues.
            try {
                if (regionGroup != SettingsState.regionGroup) {
                    if (App.appContext.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(regionGroup), Context.MODE_PRIVATE).contains("id")) {
                        hasAccount = hasAccount || App.appContext
                            .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(regionGroup), Context.MODE_PRIVATE)
                            .getInt("id", 0) > 0
                    }
                }
            } catch (e: Exception) {
            }
        }

        return hasAccount
    }

    /**
     * Unlike hasOtherRegionAccount, this includes the current region. clearUserData and
     * isPinSecure use it to decide whether the global key and PIN entries stay.
     */
    fun hasAnyRegionAccount(): Boolean {
        var hasAccount = false

        // True once any region has a stored user id above zero
        for (item in SettingsState.regionGroups) {
            try {
                if (App.appContext.getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(item), Context.MODE_PRIVATE).contains("id")) {
                    hasAccount = hasAccount || App.appContext
                        .getSharedPreferences(SettingsKeys.getRegionalSettingsGroupName(item), Context.MODE_PRIVATE)
                        .getInt("id", 0) > 0
                }
            } catch (e: Exception) {
            }
        }

        return hasAccount
    }

    fun getResourceIdentifier(
        name: String,
        type: String,
        currentScreenSize: Int?,
        ignoreFallback: Boolean = false,
        context: Context = App.appContext,
    ): Int {
        // Without an explicit size, this uses SettingsState.regionId directly, not the regionId
        // property, so a 0 in memory is not reloaded here.
        val screenSize = currentScreenSize ?: SettingsState.regionId

        // Default regions use the plain resource name without any suffix.
        if (screenSize in ResourceRegions.defaultRegions) {
            return context
                .resources
                .getIdentifier(name, type, context.packageName)
        }

        // These regions share the resources suffixed with 52
        val contentSize = if (screenSize != 12 && screenSize != 33 && screenSize != 43 && screenSize != 52 && screenSize != 99) {
            screenSize
        }
        else {
            52
        }

        // getIdentifier returns 0 when the name is missing. For example, "logo" in region 33 looks
        // up "logo_52", and in a non-default region 7 it looks up "logo_7".
        var identifier = context
            .resources
            .getIdentifier("${name}_$contentSize", type, context.packageName)
        // Unless ignoreFallback is set, a missing suffixed resource falls back to the plain name.
        // The result is 0 only if neither exists.
        if (!ignoreFallback && identifier == 0) {
            identifier = context.resources.getIdentifier(name, type, context.packageName)
        }
        return identifier
    }
}
