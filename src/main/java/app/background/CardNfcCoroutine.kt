/*
 * Opens the NFC card screen by moving the main tab to fragment.stepStart and putting an
 * ActivityHostFragment, built from the optional NFC tag, into the child container with a fade. It
 * then hides the main toolbar and shows the transport card title together with the city.
 * Navigation happens before the try, so only failures after it are caught and logged at ERROR
 * level through AppLogger.
 */
package app.background

import android.nfc.Tag
import app.ui.ActivityHostFragment
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.SecureSettings
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.R

class CardNfcCoroutine(
    private val fragment: CardNavigationFragment,
    private val tag: Tag?,
    private val animated: Boolean
) {
    fun run() {
        CardNavigationFragment.navigateMainTab(fragment, fragment.stepStart)
        try {
            // The fragment is stored on the navigation fragment before the transaction is built,
            // so it stays assigned even if a later step throws.
            fragment.nfcCardFragment = ActivityHostFragment(tag)
            val fragmentManager = fragment.getChildFragmentManager()
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(
                R.anim.screen_fade_in,
                R.anim.screen_fade_out
            )
            val nfcFragment = fragment.nfcCardFragment!!
            val fragmentTag = "card_nfc_fragment"
            fragmentTransaction.replace(R.id.fragment_container, nfcFragment, fragmentTag)
            fragmentTransaction.commit()
            fragment.setMainToolbarVisible(false)
            val mainActivity = fragment.getActivity() as NewMainActivity
            val context = fragment.requireContext()
            // The title's string resource is looked up by key through SecureSettings using the
            // current context.
            val title = fragment.getString(SecureSettings.getStringResId(context, "appBarTitleTransportCard"))
            mainActivity.showTitleWithCity(title)
        } catch (e: Exception) {
            val logger = DeviceUtils.logger
            val level: String = "ERROR"
            val message = e.localizedMessage
            // The error is only logged and run returns normally, leaving whatever steps had
            // already run in place.
            AppLogger.log(logger, level, message)
        }
    }
}
