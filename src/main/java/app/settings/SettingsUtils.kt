package app.settings

import android.content.Context
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.App

/**
 * Preference readers and crypto helpers of SecureSettings, and the secret key it holds in memory.
 * (The language and session-key caches, removePreference and the logger are those of DeviceUtils.)
 *
 * The crypto is the scheme of SecureSettings.storeSecretKey and storeCtrlMagic: AES/CBC/PKCS7Padding
 * from the "SC" provider, the key is SHA-256 of the secret material (32 bytes, so AES-256) and the
 * IV is the first 16 bytes of SHA-256 of that key. decryptAes(data, sha256(x), deriveIv(sha256(x)))
 * is therefore the inverse of those stores.
 */
object SettingsUtils {
    /** The plain secret key while the user is signed in (see SecureSettings.setAuthenticationKey). */
    var cachedKey: ByteArray? = null

    /** Set to false to make the review state be read again from "review_status". */
    var reviewStateLoaded: Boolean = false

    /** SHA-256 from the "SC" provider. */
    fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256", "SC").run {
            update(data)
            digest()
        }

    /** The first 16 of the 32 bytes of SHA-256(key). */
    fun deriveIv(key: ByteArray): ByteArray {
        val iv = ByteArray(16)
        System.arraycopy(sha256(key), 0, iv, 0, 16)
        return iv
    }

    fun decryptAes(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS7Padding", "SC").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }

    /** The device id of DeviceUtils (a hex string) as bytes; the device layer of the stored key. */
    fun getDeviceIdBytes(): ByteArray = HexCodec.hexToBytes(DeviceUtils.getDeviceId())

    fun getIntPreference(group: String, key: String): Int =
        App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE).getInt(key, 0)

    fun getStringPreference(group: String, key: String): String? =
        App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE).getString(key, null)

    fun getBooleanPreference(group: String, key: String, defaultValue: Boolean): Boolean =
        App.appContext.getSharedPreferences(group, Context.MODE_PRIVATE).getBoolean(key, defaultValue)
}
