/*
 * Runs one background pass of virtual-card status checks for a
 * VirtualCardBackgroundUpdateWorkManager, and returns early when an activity is active or there is
 * no internet. It clears the in-memory tokens. It then logs in with the stored authentication, or
 * restores the authentication first and, when PIN security is on, decrypts the authentication key
 * from the manager's PIN and encrypted key. For a stored user with isHceEnabled true, it runs the
 * local user check when needed, picks the cards to check, registers each with App, sends them to
 * checkCards and unregisters them. On every exit, the finally block clears a restored key and
 * calls onWorkFinished, then finishBackgroundWork runs and success is returned.
 */
package app.virtualcard.work

import app.di.PushBridge
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.HexCodec
import app.settings.SecureSettings
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.ListenableWorker
import java.security.MessageDigest
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.workmanager.VirtualCardBackgroundUpdateWorkManager
import android.content.Context

internal class BackgroundCardUpdate(private val manager: VirtualCardBackgroundUpdateWorkManager) {

    suspend fun doWork(): Any {
        val tag = DeviceUtils.logger
        val factory: VirtualCardBackgroundUpdateWorkManager = manager

        // set when the authentication had to be restored during this run
        var flag1 = false

        try {
            run {
                AppLogger.log(tag, "Status Background", "doWork: start")
                // When PushBridge reports an active activity, the pass does nothing, but the
                // finally block and finishBackgroundWork still run.
                if (PushBridge.isActivityActive()) {
                    return@run
                }

                // A missing active network or missing capabilities gives null, which counts as no
                // internet.
                fun hasInternet(cm: ConnectivityManager): Boolean {
                    return cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ?: false
                }

                // Any failure reaching the connectivity service, such as a failed cast, is logged
                // and treated as offline.
                fun isInternetAvailable(): Boolean {
                    var flag = true
                    try {
                        val cm = App.appContext.getSystemService("connectivity") as ConnectivityManager
                        flag = hasInternet(cm)
                    } catch (e: Exception) {
                        flag = false
                        AppLogger.log(tag, "INTERNET CHECK", "EXCEPTION")
                    }
                    return flag
                }

                if (!isInternetAvailable()) {
                    return@run
                }

                // Both tokens are cleared before the login checks below, so any token held in
                // memory from an earlier run is dropped.
                DeviceUtils.accessToken = null
                DeviceUtils.refreshToken = null
                AppLogger.log(tag, "Status Background", "app not running")
                if (SecureSettings.isAuthenticationPresent()) {
                    if (DeviceUtils.accessToken == null || DeviceUtils.refreshToken == null) {
                        AppLogger.log(tag, "Status Background", "login")
                        val dataSource = factory.cityExport.auth
                        dataSource.login()
                    }
                } else {
                    AppLogger.log(tag, "Status Background", "AppAuthentication not present")
                    SecureSettings.restoreAuthentication()
                    if (SecureSettings.isPinSecure()) {
                        AppLogger.log(tag, "Status Background", "pin active")
                        val str = factory.pinCode
                        val str2 = factory.pinCode
                        val str3 = factory.encryptedKey
                        // Without both a PIN and an encrypted key, no key can be derived. The
                        // thrown exception is caught by the outer catch, so the run still ends in
                        // success, and onWorkFinished is called again from finally.
                        if (str == null || str.length == 0 || str3 == null || str3.length == 0) {
                            AppLogger.log(tag, "Status Background", "bad 1")
                            VirtualCardBackgroundUpdateWorkManager.onWorkFinished(factory)
                            throw Exception()
                        }
                        // key = SHA-256(pin), iv = first 16 bytes of SHA-256(SHA-256(pin))
                        val ka = HexCodec.decodeBase64(str3)
                        val ke = HexCodec.toUtf8Bytes(str2)
                        val mde = MessageDigest.getInstance("SHA-256", "SC")
                        mde.update(ke)
                        val ke2 = mde.digest() as ByteArray
                        val kem = HexCodec.toUtf8Bytes(str2)
                        val mdeA = MessageDigest.getInstance("SHA-256", "SC")
                        mdeA.update(kem)
                        val ke22 = mdeA.digest() as ByteArray
                        val kemko = ByteArray(16)
                        val mdeAB = MessageDigest.getInstance("SHA-256", "SC")
                        mdeAB.update(ke22)
                        val mdkk = mdeAB.digest() as ByteArray
                        System.arraycopy(mdkk, 0, kemko, 0, 16)
                        var keyCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC")
                        val sks = SecretKeySpec(ke2, "AES")
                        val vss = IvParameterSpec(kemko)
                        // Mode 2 is Cipher.DECRYPT_MODE, so the encrypted key is decrypted with
                        // AES-CBC and the plain bytes become the authentication key. A decryption
                        // error here lands in the outer catch before flag1 is set.
                        keyCipher.init(2, sks, vss)
                        keyCipher.doFinal(ka).let {
                            SecureSettings.setAuthenticationKey(it)
                        }
                    }
                    // flag1 is set whether or not the PIN branch ran, so the finally block clears
                    // the authentication key after any run that restored authentication.
                    flag1 = true
                    if (DeviceUtils.accessToken == null || DeviceUtils.refreshToken == null) {
                        AppLogger.log(tag, "Status Background", "login")
                        val dataSource = factory.cityExport.auth
                        dataSource.login()
                    }
                }

                // A user without a stored id, or isHceEnabled being false, ends the pass right
                // after login.
                if (!SecureSettings.checkUserIdStored() || !FeatureFlags.isHceEnabled()) {
                    return@run
                }
                AppLogger.log(tag, "Status Background", "isRegistered and HCE enable")
                try {
                    val name = SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId)
                    // The local-check flag is read from the regional preferences file; checkUser
                    // runs only while it is false, and its failures are ignored.
                    val checked = App.appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
                        .getBoolean("virtual-card-user-local-check", false)
                    if (!checked) {
                        val service = factory.cityExport.virtualCards.service()
                        service.checkUser()
                    }
                } catch (e: Exception) {
                }

                // cards that answered 200 within the last two hours are skipped
                val cards: List<String> = try {
                    AppLogger.log(tag, "Status Background", "get cards")
                    val userCardsList = factory.cityExport.cardStorage.getUserCardsList()
                    val list = ArrayList<String>()
                    for (s in userCardsList) {
                        // Example: a card that last answered 200 ninety minutes ago is skipped,
                        // while one that answered 200 three hours ago, or with any other status,
                        // is checked. Math.abs also skips 200 times up to two hours in the future.
                        if (Math.abs(
                                factory.cityExport.cardStorage.getCardLastStatusTime(s) - System.currentTimeMillis()
                            ) < TimeUnit.HOURS.toMillis(2L)
                            && factory.cityExport.cardStorage.getCardLastStatus(s) == 200
                        ) {
                            continue
                        }
                        list.add(s)
                    }
                    // Cards are registered only after the whole list is built, and a failure
                    // anywhere in this block skips both checking and unregistering.
                    for (s in list) {
                        App.registerVid(s)
                    }
                    list
                } catch (e: Exception) {
                    return@run
                }

                // A checkCards failure is ignored, so the unregister loop below still runs for the
                // selected cards.
                try {
                    AppLogger.log(tag, "Status Background", "check cards")
                    val service = factory.cityExport.virtualCards.service()
                    service.checkCards(cards.toList())
                } catch (e: Exception) {
                }

                try {
                    for (s in cards) {
                        App.unregisterVid(s)
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        } finally {
            try {
                // The key decrypted during this run is reset to null, so it does not stay set
                // after the pass.
                if (flag1) {
                    SecureSettings.setAuthenticationKey(null)
                }
                VirtualCardBackgroundUpdateWorkManager.onWorkFinished(factory)
            } catch (e: Exception) {
            }
        }
        // Runs after the finally block on every path, including the early returns.
        try {
            PushBridge.finishBackgroundWork()
        } catch (e: Exception) {
        }
        return ListenableWorker.Result.success()
    }
}
