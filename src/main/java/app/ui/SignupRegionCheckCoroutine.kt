/*
 * Runs the signup region check. It sets regionEnabled while loading, fetches the region when no
 * region id is stored and then the cities, and turns on unregistered mode on success.
 */
package app.ui

import app.data.RegionRepositoryImpl
import app.settings.AppConfig
import app.settings.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.fragment.SignupRegionFragmentViewModel
import app.settings.SecureSettings

class SignupRegionCheckCoroutine (val viewModel: SignupRegionFragmentViewModel)
{
    suspend operator fun invoke(scope: CoroutineScope){
        val cityExport=viewModel.cityExport
        val regionEnabled=viewModel.regionEnabled
 try {
    regionEnabled.value = true
    // A regionId of zero or below means none is stored, so only then is the region for
    // DeviceUtils.getRegionCode() loaded.
    if(AppConfig.regionId<=0)(cityExport.regionRepository as RegionRepositoryImpl). loadRegion ( DeviceUtils.getRegionCode())
     cityExport.cityRepository. loadCities()
    SecureSettings. setUnregisteredMode ( true)
    regionEnabled.value = false
}
catch (e: Exception) {
                                                                            // After cancellation the scope is inactive, so
                                                                            // nothing is reset and regionEnabled stays true.
                                                                            if (scope.isActive) {
                                                                SecureSettings.setUnregisteredMode (false)
                                                                regionEnabled.value = false
                                                                                                                    }
                                                        }
}
}
