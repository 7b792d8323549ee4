package ru.cyvezo.transport.virtualcard

import android.content.Context
import app.settings.AppConfig
import app.settings.DeviceUtils
import common.byteArrayToBase64
import common.byteArrayToHex
import common.byteArrayToString
import common.decodeBase64
import common.toUtf8Bytes
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import org.json.JSONObject
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys

class VirtualCipurseCardWorkerImpl: VirtualCipurseCardWorker {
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

            val key = digestBytes.byteArrayToHex()

            val ks: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)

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

                json = JSONObject(tt.byteArrayToString())
            } catch (ex: Exception) {

                DeviceUtils.logger.log("PCardInfo", "$vid load 2.2")

                ci.init(Cipher.DECRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                json = JSONObject(streamEncDec(kbytes, ci).byteArrayToString())

            }

            DeviceUtils.logger.log("PCardInfo", "$vid load 3")

            DeviceUtils.logger.log("PCardInfo", "$vid load 4")

            if (json.has("perso")) {
                DeviceUtils.logger.log("PCardInfo", "$vid load 5")
                val jsonPerso = json.getJSONObject("perso")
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

                    val pcardPhoto : String? = try { jsonChangeField.getString("photo") } catch (e: Exception) { "" }

                    if (pcardPhoto != null && pcardPhoto.isNotEmpty()) {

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

                        updatePCardPhoto(vid, tt.byteArrayToBase64())
                    } else {
                        removePCardPhoto(vid)
                    }

                    jsonChangeField.remove("photo")
                }

            }


            DeviceUtils.logger.log("PCardInfo", "$vid load 11")


            DeviceUtils.logger.log("PCardInfo", "$vid update 1")

            val jsonPCardSave = JSONObject()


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

            val vv = jsonPCardSave.toString().toUtf8Bytes()


            val inLength = ciEnc.getOutputSize(vv.size)
            var tt = try {
                ciEnc.doFinal(vv)
            } catch (e: Exception) {
                ciEnc.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                streamEncDec(vv, ciEnc)
            }

            if (Math.abs(tt.size - inLength) > 128 || tt.size == 0) {
                val ciEnc2: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                ciEnc2.init(Cipher.ENCRYPT_MODE, ks.getKey("$key-COMMUNICATE", null) as SecretKey, IvParameterSpec(iv))
                tt = streamEncDec(vv, ciEnc2)
            }


            val jdataCard = tt.byteArrayToBase64()

            DeviceUtils.logger.log("PCardInfo", "$vid update 10")

            PCardInfoHelper.savePCardInfo(vid, PCardInfo(jdataCard, kLastUpdated))

            DeviceUtils.logger.log("PCardInfo", "$vid update 11")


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

    override fun updateCardPDataAvailable(vid: String): Boolean =
        getCardLastStatus(vid) == 200 && cardDataPresent(vid)
}
