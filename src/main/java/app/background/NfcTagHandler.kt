/*
 * Routes a Tag that is already in hand the same way as the NFC branch of NfcIntentHandler, but
 * with nested ifs instead of early returns. Nothing happens unless nfcAutoRegister is set. A
 * visible transport card fragment takes the tag, then the reader of an active home fragment.
 * Otherwise the card screen opens when HCE is enabled, a user id is stored, and home or services
 * is ready.
 */
package app.background

import android.nfc.Tag
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import ru.cyvezo.transport.activity.NewMainActivity

class NfcTagHandler(
    private val activity: NewMainActivity,
    private val tag: Tag
) {

    // Выполняет обработку тега на NewMainActivity
    fun handle() {
        if (!activity.nfcAutoRegister) {
            return
        }
        
        val transportFragment = activity.transportCardFragment
        if (transportFragment != null && transportFragment.isVisible) {
            transportFragment.onNfcTagDetected(tag)
        } else {
            val homeFragment = activity.homeFragment
            if (homeFragment != null && homeFragment.isActive()) {
                try {
                    homeFragment.nfcReader?.handleTag(tag)
                } catch (e: Exception) {
                    AppLogger.log(DeviceUtils.logger, "READERTAG", "handleTag failed: $e")
                }
            } else if (FeatureFlags.isHceEnabled()) {
                if (SecureSettings.checkUserIdStored()) {
                    val home = activity.homeFragment
                    val hceReady = if (home != null && home.isVisible && home.isPaymentReady()) {
                        true
                    } else {
                        // Falls back to the services fragment, which must be visible and not busy;
                        // a null services fragment makes hceReady false.
                        activity.servicesFragment != null && activity.servicesFragment?.isVisible == true && !activity.servicesFragment!!.isBusy()
                    }
                    if (hceReady) {
                        // Errors while switching to the card screen are logged.
                        try {
                            // The transport nav item is selected first, then the card screen opens
                            // with this tag.
                            activity.navigation.selectedItemId = activity.navTransportId
                            activity.openCardScreen(withTag = tag)
                        } catch (e: Exception) {
                            AppLogger.log(DeviceUtils.logger, "READERTAG", "openCardScreen failed: $e")
                        }
                    }
                }
            }
        }
    }
}
