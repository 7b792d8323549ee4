/*
 * Checks the cards listed in a VirtualCardStatusWorkManager once, provided the device is online.
 * It runs the local user check when the regional flag is false, and registers with App each listed
 * card whose last status was 200. It then logs in when a token is missing, sends all listed cards
 * to checkCards and unregisters them all. Every error is swallowed, and onWorkFinished,
 * finishBackgroundWork and a success result follow on every path, online or not.
 */
package app.virtualcard.work

import app.di.PushBridge
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.SecureSettings
import androidx.work.ListenableWorker
import ru.cyvezo.transport.App
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.workmanager.VirtualCardStatusWorkManager

internal class VirtualCardStatusUpdate(private val manager: VirtualCardStatusWorkManager) {

    suspend fun doWork(): Any {
        val tag = DeviceUtils.logger
        val factory: VirtualCardStatusWorkManager = manager


        // No active network or no capabilities yields false.
        fun hasInternet(connectivityManager: android.net.ConnectivityManager): Boolean {
            val netCapab: android.net.NetworkCapabilities? =
                connectivityManager.getNetworkCapabilities(
                    connectivityManager.activeNetwork
                )
            return netCapab?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ?: false
        }

        // Errors while getting the connectivity service are logged and count as offline.
        fun isInternetAvailable(): Boolean {
            var isInternetConnected = true
            try {
                val connectivityManager =
                    App.appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                isInternetConnected = hasInternet(connectivityManager)
            } catch (e: Exception) {
                isInternetConnected = false
                AppLogger.log(tag, "INTERNET CHECK", "EXCEPTION")
            }
            return isInternetConnected
        }

        val flag = isInternetAvailable()

        // When offline, no check or login is tried and the worker goes straight to finishing.
        if (flag) {
            try {
                val name =
                    SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId)
                val app = App.appContext
                val boolean =
                    app.getSharedPreferences(name, android.content.Context.MODE_PRIVATE)
                        .getBoolean("virtual-card-user-local-check", false)
                // checkUser runs only while the regional local-check flag is false; any failure in
                // reading the flag or checking is ignored.
                if (!boolean) {
                    val service = factory.cityExport.virtualCards.service()
                    service.checkUser()
                }
            } catch (e: Exception) {
            }

            try {
                // cards whose last status was 200 are marked as updating
                for (s in factory.cardIds) {
                    if (factory.cityExport.cardStorage.getCardLastStatus(s) == 200) {
                        App.registerVid(s)
                    }
                }
                AppLogger.log(tag, factory.logTag, "doWork: start")

                // Login runs only when at least one token is missing in memory; unlike the
                // background pass, tokens are not cleared first.
                if (DeviceUtils.accessToken == null || DeviceUtils.refreshToken == null) {
                    val dataSource = factory.cityExport.auth
                    dataSource.login()
                }

                val service = factory.cityExport.virtualCards.service()
                // All listed card ids are sent, including those not registered above because their
                // last status was not 200.
                service.checkCards(factory.cardIds.toList())
            } catch (e: Exception) {
            }

            // Every listed card is unregistered, even those never registered, and this runs even
            // when login or checkCards threw.
            try {
                for (s in factory.cardIds) {
                    App.unregisterVid(s)
                }
            } catch (e: Exception) {
            }
        }
        // onWorkFinished and finishBackgroundWork sit in separate try blocks, so a failure in one
        // does not skip the other.
        try {
            VirtualCardStatusWorkManager.onWorkFinished(factory)
        } catch (e: Exception) {
        }
        try {
            PushBridge.finishBackgroundWork()
        } catch (e: Exception) {
        }
        return ListenableWorker.Result.success()
    }
}
