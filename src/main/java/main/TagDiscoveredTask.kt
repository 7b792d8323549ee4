package main

import android.nfc.Tag
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity
import util.Features
import util.Settings
import util.Utils

/**
 * A card tag found by reader mode or foreground dispatch, handled on the main thread. It opens the
 * transport card screen with the tag, which reads the card at once. Nothing happens without a tag,
 * with NFC reading off, or while the splash, sign-up or the PIN pad is shown; without an account
 * the scan-card notice is shown instead.
 */
class TagDiscoveredTask(
    private val activity: NewMainActivity,
    private val tag: Tag?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (tag == null || !Features.isNfcReadEnabled()) return
        try {
            if (activity.isSplashVisible() ||
                activity.signUpFragment?.isVisible == true ||
                activity.pinPadFragment?.isVisible == true
            ) {
                Utils.log("READERTAG", "tag ignored")
                return
            }
            if (!Settings.isAuthorized()) {
                activity.showScanCardNumberNotice()
                return
            }
            activity.navigation.selectedItemId = activity.navTransportId
            activity.showTransportCard(tag = tag, readImmediately = true)
        } catch (_: Exception) {
        }
    }
}
