/*
 * Decrypts a virtual card's stored personal data and turns it into a PCardInfoDetail made of named
 * fields, an expiry date and extra text. The encrypted text comes from PCardInfoHelper. The IV
 * comes from the regional shared preferences and the AES key from the Android key store, both
 * found through a SHA-256 hash of the vid. Decryption first tries one doFinal and falls back to
 * streamEncDec on a re-initialised cipher, and the resulting JSON is then read for its perso and
 * field objects. A disabled profile feature, missing data or any later exception yields null.
 */
package ru.cyvezo.transport.virtualcard

import android.content.Context
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.HexCodec
import org.json.JSONObject
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlin.math.abs

internal suspend fun VirtualCipurseCardWorkerImpl.loadPCardInfoDetail(
    vid: String
): PCardInfoDetail? {

    // Checked before the try, so an exception from the flag check reaches the caller instead of
    // becoming null.
    if (!FeatureFlags.isProfileEnabled())
        return null

    AppLogger.log(
        DeviceUtils.logger,
        "PCardInfoDetail",
        "start $vid"
    )

    val perso_data_str =
        PCardInfoHelper.getPCardInfoData(vid)

    // Null and empty are treated alike: both log and return null before the key store is touched.
    if (perso_data_str == null || perso_data_str.isEmpty()) {

        AppLogger.log(
            DeviceUtils.logger,
            "PCardInfoDetail",
            "no perso $vid"
        )

        return null
    }

    return try {

        AppLogger.log(
            DeviceUtils.logger,
            "PCardInfoDetail",
            "start decrypt $vid"
        )

        val vid_bytes =
            HexCodec.toUtf8Bytes(vid)

        // The named provider must be registered at runtime; otherwise getInstance throws and the
        // outer catch returns null.
        val md =
            MessageDigest.getInstance(
                "SHA-256",
                "SC"
            )

        md.update(vid_bytes)

        // The hex digest is the lookup handle: it suffixes the IV preference key and prefixes the
        // key store alias, so it has to match whatever code wrote those entries.
        val vid_hashed =
            HexCodec.toHex(
                md.digest()
            )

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

        // Read from the preference file named after the current region group and id, so entries
        // saved under another region are not found here.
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

        // A missing entry becomes the empty string before decoding; anything that decoding or
        // cipher.init then throws ends in the outer catch.
        val communicate_iv =
            HexCodec.decodeBase64(
                communicate_iv_b64 ?: ""
            )

        // The cast throws when no key exists under this alias, which also ends in null.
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
                perso_data_str
            )

        val json =
            try {

                val dst_max = cipher.getOutputSize(dec_src.size)

                val dst = cipher.doFinal(dec_src)

                // Length sanity check: with dst_max 1024 and an 880-byte result the gap is 144,
                // above 128, so this attempt counts as failed and the fallback runs, as it does
                // for a padding or JSON parse error.
                if (abs(dst.size - dst_max) > 128)
                    throw Exception()

                JSONObject(
                    HexCodec.toUtf8String(
                        dst
                    )
                )

            } catch (_: Exception) {

                // retry with streamEncDec on a freshly initialised cipher
                val communicate_key2 =
                    keyStore.getKey(
                        "$vid_hashed-COMMUNICATE",
                        null
                    ) as SecretKey

                // Re-initialising with the same key and IV gives the fallback a fresh cipher state
                // after the failed doFinal; an exception in the fallback is not retried and leads
                // to null.
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    communicate_key2,
                    IvParameterSpec(communicate_iv)
                )

                JSONObject(
                    HexCodec.toUtf8String(
                        streamEncDec(dec_src, cipher)
                    )
                )
            }

        AppLogger.log(
            DeviceUtils.logger,
            "PCardInfoDetail",
            "end decrypt $vid"
        )

        var perso_expdate_str: String? = null
        var perso_extra_str: String? = null

        if (json.has("perso")) {

            // getJSONObject throws if perso is not an object, which aborts the whole load rather
            // than just skipping these values.
            val perso_json =
                json.getJSONObject("perso")

            // Each perso entry is optional on its own: a missing key gives null here without
            // affecting the other.
            perso_expdate_str = try {
                perso_json.getString("expdate")
            } catch (_: Exception) {
                null
            }

            perso_extra_str = try {
                perso_json.getString("extra")
            } catch (_: Exception) {
                null
            }
        }

        val fields =
            ArrayList<PCardInfoField>()

        if (json.has("field")) {

            val fields_json =
                json.getJSONObject("field")

            val fields_names =
                PCardInfoHelper.getFieldsNames()

            val keys =
                fields_json.keys()

            // One PCardInfoField is added per key, in the order the JSON key iterator yields them.
            while (keys.hasNext()) {

                val field_key =
                    keys.next()

                val field_name =
                    fields_names[field_key]

                // Unlike the perso reads, this getString is not wrapped, so one unreadable field
                // value makes the whole call return null.
                val field_value =
                    fields_json.getString(field_key)

                fields.add(
                    PCardInfoField(
                        field_key,
                        field_name,
                        field_value
                    )
                )
            }
        }

        AppLogger.log(
            DeviceUtils.logger,
            "PCardInfoDetail",
            "end $vid"
        )

        PCardInfoDetail(
            fields,
            perso_expdate_str,
            perso_extra_str
        )

    } catch (e: Exception) {
        // Every exception from the try block, including the fallback's, is reported only as a null
        // result, with nothing logged.
        null
    }
}
