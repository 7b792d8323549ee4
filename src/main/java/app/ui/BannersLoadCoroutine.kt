/*
 * Fills the view model's banner list: with the banners feature flag off it publishes an empty
 * list, otherwise it calls fetchCityBanners for a logged-in user and then publishes what
 * fetchBanners returns, with language, city and version code read at call time.
 */
package app.ui

import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import ru.cyvezo.transport.fragment.BannersViewModel
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

suspend fun loadBannersCoroutine(self: BannersViewModel) {
    with(self) {
        try {
            isLoading.value = true
            val banners = myBanners
            if (!FeatureFlags.isBannersFeatureOn()) {
                banners.value = emptyList()
                isLoading.value = false
                // Leaves the with block, which ends the function, since nothing follows it.
                return@with
            }

            // Failures of this request are ignored; the banner list is still loaded
            try {
                if (SecureSettings.isLoggedIn()) {
                    repository.bannerService.fetchCityBanners(
                        DeviceUtils.savedLanguage,
                        SecureSettings.getCity(),
                        AppConfig.versionCode
                    )
                }
            } catch (e: Exception) {
            }

            val bannerUrls = repository.bannerService.fetchBanners(
                DeviceUtils.savedLanguage,
                SecureSettings.getCity(),
                AppConfig.versionCode
            )

            banners.value = bannerUrls
            isLoading.value = false
        } catch (e: Exception) {
            // Cancellation exceptions land here too; once the coroutine is no longer active, the
            // loading flag and list are left untouched.
            if (coroutineContext.isActive) {
                isLoading.value = false
                myBanners.value = emptyList()
            }
        }
    }
}
