/*
 * Polls connectivity in a loop and publishes the outcome to the view model's internetState while
 * checkPending stays true. Each pass first asks ConnectivityManager whether the active network has
 * the internet capability. If it does, the pass calls checkConnection on the server repository. A
 * call that returns gives true; a thrown exception or no internet gives false. Setting
 * checkPending to false elsewhere ends the loop once the current delay finishes.
 */
package app.background

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.map.tags.ServerRepositoryImpl
import app.settings.AppLogger
import app.settings.DeviceUtils
import kotlinx.coroutines.delay
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.ServerConnectViewModel

class InternetCheckAction internal constructor(private val viewModel: ServerConnectViewModel) {
    suspend fun run() {
        // Set before the loop so the first pass always runs, overwriting any earlier false value.
        viewModel.checkPending = true
        // Re-checks every 10 seconds until checkPending is cleared
        while (viewModel.checkPending) {
            try {
                // While already connected, a pass does nothing but wait, and internetState keeps
                // its last value.
                if (!viewModel.isConnected) {
                    var internet = false
                    try {
                        val appContext = App.appContext
                        val connectivityManager =
                            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetwork = connectivityManager.activeNetwork
                        val networkCapabilities =
                            connectivityManager.getNetworkCapabilities(activeNetwork)
                        // A null capabilities object, as when there is no active network, leaves
                        // internet false.
                        if (networkCapabilities != null) {
                            internet =
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        }
                    } catch (ignored: Exception) {
                        AppLogger.log(DeviceUtils, "INTERNET CHECK", "EXCEPTION")
                    }
                    if (internet) {
                        try {
                            (viewModel.repositories.serverRepository as ServerRepositoryImpl)
                                .checkConnection(DeviceUtils.getServerCheckParam())
                            viewModel.internetState.value = true
                        } catch (e: Exception) {
                            viewModel.internetState.value = false
                        }
                    } else {
                        viewModel.internetState.value = false
                    }
                }
            } catch (ignored: Exception) {
            }
            // The delay sits outside the try blocks, so a cancellation raised while suspended here
            // leaves the loop instead of being swallowed.
            delay(10000L)
        }
    }
}
