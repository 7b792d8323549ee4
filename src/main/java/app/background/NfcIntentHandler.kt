/*
 * Routes an intent delivered to NewMainActivity. NFC tag intents are only acted on when
 * nfcAutoRegister is set. The tag goes first to a visible transport card fragment, then to the
 * reader of an active home fragment, and finally to the card screen if HCE and a stored user id
 * allow it. Other intents are checked in turn for EventBus payloads, a card extra and a shortcut
 * extra, and the first match wins.
 */
package app.background

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import app.events.EventBus
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import ru.cyvezo.transport.activity.NewMainActivity

class NfcIntentHandler(
    private val intent: Intent,
    private val activity: NewMainActivity
) {

    // Разбирает новый интент: NFC-тег, данные из EventBus, карта из extras или ярлык.
    fun handle() {
        // The String? equals extension accepts a null action, so an intent without an action falls
        // through to the EventBus checks.
        if (intent.action.equals(NfcAdapter.ACTION_TAG_DISCOVERED, false) || intent.action.equals(NfcAdapter.ACTION_TECH_DISCOVERED, false)) {
            if (activity.nfcAutoRegister) {
                // If reading the extra fails, the tag is null, and that null is still passed to
                // the handlers below.
                val tag: Tag? = try {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                } catch (_: Exception) {
                    null
                }
                AppLogger.log(DeviceUtils.logger, "READERTAG", "onNewIntent")

                val transportFragment = activity.transportCardFragment
                if (transportFragment != null && transportFragment.isVisible) {
                    transportFragment.onNfcTagDetected(tag)
                    return
                }

                val homeFragment = activity.homeFragment
                if (homeFragment != null && homeFragment.isActive()) {
                    try {
                        homeFragment.nfcReader?.handleTag(tag)
                    } catch (e: Exception) {
                        AppLogger.log(DeviceUtils.logger, "READERTAG", "handleTag failed: $e")
                    }
                    return
                }

                if (!FeatureFlags.isHceEnabled()) return
                if (!SecureSettings.checkUserIdStored()) return

                val home = activity.homeFragment
                val services = activity.servicesFragment
                val homeReady = home != null && home.isVisible && home.isPaymentReady()
                val servicesReady = services != null && services.isVisible && !services.isBusy()
                // Example: a visible home fragment that is not payment-ready still leads to the
                // card screen when services is visible and not busy.
                if (!homeReady && !servicesReady) return

                try {
                    // The transport tab is selected before the card screen opens, and a failure in
                    // either step is only logged.
                    activity.navigation.selectedItemId = activity.navTransportId
                    activity.openCardScreen(withTag = tag)
                } catch (e: Exception) {
                    AppLogger.log(DeviceUtils.logger, "READERTAG", "openCardScreen failed: $e")
                }
                return
            }
            return
        }
        val intentPayload = EventBus.getFirstExtra(intent)
        val intentArgs = EventBus.getSecondExtra(intent)
        // A non-empty payload takes priority: code 5 is used with the payload, otherwise code 3
        // with the args.
        if (!intentPayload.isNullOrEmpty() || !intentArgs.isNullOrEmpty()) {
            if (!FeatureFlags.isNfcEnabled()) return
            if (!intentPayload.isNullOrEmpty()) {
                activity.openFromPayload(5, intentPayload, null, false)
            } else {
                activity.openFromPayload(3, null, intentArgs!!, false)
            }
            return
        }
        if (EventBus.hasCardExtra(intent)) {
            // A null card from takeCardInfo clears the extras and falls back to card setup when
            // both flags allow it, else to the default navigation.
            val cardNumber = EventBus.takeCardInfo()
            if (cardNumber == null) {
                EventBus.clearExtras()
                if (FeatureFlags.isCardEnabled() && FeatureFlags.isSetupEnabled()) {
                    activity.openCardSetup()
                } else {
                    activity.selectDefaultNav()
                }
                return
            }
            EventBus.clearExtras()
            activity.navigation.selectedItemId = activity.navTransportId
            activity.openCardScreen(cardNumber = cardNumber)
        } else {
            // Extras are cleared before the shortcut check, so an absent or rejected shortcut
            // still leaves the EventBus extras empty.
            EventBus.clearExtras()
            if (intent.hasExtra("shortcut")) {
                if (!FeatureFlags.isShortcutEnabled()) return
                activity.handleShortcut(intent)
                return
            }
        }
    }
}
