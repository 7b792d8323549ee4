/*
 * Decrypts a virtual card's stored photo and returns the plain bytes re-encoded as Base64. The
 * encrypted photo and its IV both come from the regional shared preferences, under keys built from
 * the SHA-256 hex of the vid. The AES key comes from the Android key store alias with the
 * -COMMUNICATE suffix, the same scheme loadPCardInfoDetail uses. A disabled profile feature, no
 * stored photo or any exception yields null.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import app.settings.AppConfig
import app.settings.FeatureFlags
import app.settings.HexCodec
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlin.math.abs

internal suspend fun VirtualCipurseCardWorkerImpl.loadPCardPhoto(
    vid: String
): String? {

    return try {

        // Here the flag check sits inside the try, so an exception from it also becomes null.
        if (!FeatureFlags.isProfileEnabled())
            return null

        val vid_bytes =
            HexCodec.toUtf8Bytes(vid)

        val md =
            MessageDigest.getInstance(
                "SHA-256",
                "SC"
            )

        md.update(vid_bytes)

        val vid_hashed =
            HexCodec.toHex(
                md.digest()
            )

        val photo_data_str =
            App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                ),
                Context.MODE_PRIVATE
            ).getString(
                "personal-card-photo-$vid_hashed",
                ""
            )

        // Returning before the key store is opened means a card without a photo needs no key or
        // IV.
        if (photo_data_str.isNullOrEmpty())
            return null

        val keyStore =
            KeyStore.getInstance(
                "AndroidKeyStore"
            ).apply {
                load(null)
            }

        val cipher =
            Cipher.getInstance(
                "AES/CBC/PKCS7Padding"
            )

        val communicate_iv_b64 =
            App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionGroup,
                    AppConfig.regionId
                ),
                Context.MODE_PRIVATE
            ).getString(
                "virtual-card-communicate-iv-$vid_hashed",
                ""
            )

        val communicate_iv =
            HexCodec.decodeBase64(
                communicate_iv_b64 ?: ""
            )

        val communicate_key =
            keyStore.getKey(
                "$vid_hashed-COMMUNICATE",
                null
            ) as SecretKey

        cipher.init(
            Cipher.DECRYPT_MODE,
            communicate_key,
            IvParameterSpec(communicate_iv)
        )

        val dec_src =
            HexCodec.decodeBase64(
                photo_data_str
            )

        try {

            val dst_max =
                cipher.getOutputSize(
                    dec_src.size
                )

            val dst =
                cipher.doFinal(dec_src)

            // Same length check as the detail loader: a result more than 128 bytes away from
            // getOutputSize, in either direction, is treated as a failure and sent to the
            // fallback.
            if (abs(dst.size - dst_max) > 128)
                throw Exception()

            HexCodec.toBase64String(dst)

        } catch (_: Exception) {

            // retry with streamEncDec on a freshly initialised cipher
            val communicate_key2 =
                keyStore.getKey(
                    "$vid_hashed-COMMUNICATE",
                    null
                ) as SecretKey

            // Re-initialised with the same key and IV so the fallback starts from a fresh cipher
            // state; an exception here is not retried and gives null.
            cipher.init(
                Cipher.DECRYPT_MODE,
                communicate_key2,
                IvParameterSpec(communicate_iv)
            )

            HexCodec.toBase64String(
                streamEncDec(dec_src, cipher)
            )
        }

    } catch (e: Exception) {
        null
    }
}
