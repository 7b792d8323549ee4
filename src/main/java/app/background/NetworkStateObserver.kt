/*
 * Observes Boolean LiveData for SplashFragment and decides where startup goes. Branch 0 starts
 * loading startup data once the session is loaded and then registers a branch 1 observer on
 * showLoader. Branch 1 acts only when showLoader turns false. With no internet and location mode
 * off, a stored user state leads to offline mode with splashStatus 0; otherwise the main screen
 * opens.
 */
package app.background

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.SecureSettings
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App

// branch 0 следит за состоянием сессии, любой другой branch — за showLoader.
class NetworkStateObserver(
    private val owner: SplashFragment,
    private val source: LifecycleOwner,
    private val branch: Int
) : Observer<Boolean> {
  override fun onChanged(isSessionLoaded: Boolean) {
    when (branch) {
      0 -> {
        if (isSessionLoaded) {
            val vm = owner.splashViewModel
            vm.viewModelScope.launch {
                vm.loadStartupData()
            }
            // The nested observer is bound to the same source LifecycleOwner, so LiveData removes
            // it together with the outer one.
            owner.splashViewModel.showLoader.observe(source, NetworkStateObserver(owner, source, 1))
        } else {
            var hasInternet = hasInternetCapability()
        // Example: no network, location mode off, a key present and no stored user id, so
        // openMainScreen is called.
        if (!hasInternet && !AppConfig.locationMode) {
                if (SecureSettings.isUnregisteredWithoutKey()) {
                owner.splashStatus = 0
                owner.startOfflineMode()
            } else if (SecureSettings.checkUserIdStored()) {
                owner.splashStatus = 0
                owner.startOfflineMode()
            } else {
                owner.openMainScreen()
            }
        } else {
                owner.openMainScreen()
            }
        }
      }
      else -> {
        if (!isSessionLoaded) {
            if (SecureSettings.isUnregisteredWithoutKey() && !AppConfig.locationMode) {
                var hasInternet = hasInternetCapability()
                // This repeats the outer conditions together with the network check. No internet
                // leads to offline mode; otherwise the main screen opens.
                if (!hasInternet && !AppConfig.locationMode && (SecureSettings.isUnregisteredWithoutKey() || SecureSettings.checkUserIdStored())) {
                    owner.splashStatus = 0
                    owner.startOfflineMode()
                } else {
                    owner.openMainScreen()
                }
            } else {
                // A registered user or location mode reloads the region map instead. The code
                // clears viewModelsReadyFlag and waits on isLoading through a LiveDataObserver
                // with code 10.
                owner.viewModelsReadyFlag = false
                owner.regionMapViewModel.reload()
                owner.regionMapViewModel.isLoading.observe(source, LiveDataObserver(owner, 10))
            }
        }
      }
    }
  }
  /**
   * Returns false when there is no active network, no capabilities, or any exception; an exception
   * is also logged.
   */
  private fun hasInternetCapability(): Boolean {
     return try {
        val connectivityManager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(network)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
     } catch (_: Exception) {
        AppLogger.log(DeviceUtils.logger, "INTERNET CHECK", "EXCEPTION")
        false
     }
  }
}
