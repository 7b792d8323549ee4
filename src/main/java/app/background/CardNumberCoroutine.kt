/*
 * Opens the card number entry screen in the card navigation fragment. It navigates to stepStart,
 * replaces the child container with a new CardNumberFragment, sets the toolbar's visibility from a
 * feature flag and shows the transport card title with the city.
 */
package app.background

import android.util.Log
import app.ui.CardNumberFragment
import app.settings.FeatureFlags
import app.settings.SecureSettings
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.R

class CardNumberCoroutine(
    private val fragment: CardNavigationFragment,
    private val animated: Boolean
) {
    fun run() {
        CardNavigationFragment.navigateMainTab(fragment, fragment.stepStart)
        // Failures after navigation are logged.
        try {
            fragment.cardNumberFragment = CardNumberFragment()
            val fragmentManager = fragment.getChildFragmentManager()
            val transaction = fragmentManager.beginTransaction()
            // With animated true both the entering and leaving screens use screen_hold; with false
            // the new screen fades in and the old one fades out.
            val enterAnimRes = if (animated) R.anim.screen_hold else R.anim.screen_fade_in
            val exitAnimRes = if (animated) R.anim.screen_hold else R.anim.screen_fade_out
            transaction.setCustomAnimations(enterAnimRes, exitAnimRes)
            val numberFragment = fragment.cardNumberFragment!!
            val tag = "card_number_fragment"
            transaction.replace(R.id.fragment_container, numberFragment, tag)
            transaction.commit()
            // Toolbar visibility follows FeatureFlags.isMainToolbarEnabled() rather than a fixed
            // value.
            fragment.setMainToolbarVisible(FeatureFlags.isMainToolbarEnabled())
            val activity = fragment.activity as NewMainActivity
            val context = fragment.requireContext()
            val title = fragment.getString(SecureSettings.getStringResId(context, "appBarTitleTransportCard"))
            activity.showTitleWithCity(title)
        } catch (e: Exception) {
            // The exception is logged with its stack trace and not rethrown, so the caller never
            // sees it.
            Log.e("CardNumberCoroutine", "Failed to show card number screen", e)
        }
    }
}
