package main

import android.content.Intent
import android.nfc.NfcAdapter
import app.background.NfcIntentHandler
import helpers.IntentHelper
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity
import util.Features

/**
 * An intent delivered to the running activity (onNewIntent): an NFC tag from foreground dispatch,
 * a push notification, an operation or payment link, or a launcher shortcut. It becomes the
 * activity's intent and is routed as initMainScreen routes the launch intent. While the splash is
 * shown only the intent is kept: the splash opens the main screen, which reads it.
 */
class NewIntentTask(
    private val intent: Intent,
    private val activity: NewMainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.intent = intent
        val action = intent.action
        if (action == NfcAdapter.ACTION_TAG_DISCOVERED ||
            action == NfcAdapter.ACTION_TECH_DISCOVERED ||
            action == NfcAdapter.ACTION_NDEF_DISCOVERED
        ) {
            NfcIntentHandler(intent, activity).handle()
            return
        }
        if (activity.isSplashVisible()) return
        try {
            if (intent.hasExtra("nid")) {
                val text = intent.getStringExtra("nid")
                val id = if (!text.isNullOrEmpty()) text.toInt(10) else intent.getIntExtra("nid", -1)
                activity.openNotification(id)
                return
            }
            val operationNumber = IntentHelper.operationNumber(intent)
            val operationId = IntentHelper.operationId(intent)
            if (!operationNumber.isNullOrEmpty() || !operationId.isNullOrEmpty()) {
                if (Features.isOperationLinksEnabled()) {
                    activity.showHomeFragment(operationNumber = operationNumber, operationId = operationId)
                }
                return
            }
            if (IntentHelper.isPaymentIntent(intent)) {
                val payment = IntentHelper.pendingPayment()
                IntentHelper.clearPending()
                if (payment != null) {
                    activity.navigation.selectedItemId = activity.navTransportId
                    activity.showTransportCard(payment = payment)
                } else if (Features.isOnlinePaymentEnabled() && Features.isWaitingNotificationEnabled()) {
                    activity.showAccount()
                }
                return
            }
            // A link of the app's own schemes (siticard…, transpay-…) or of a service host.
            val link = intent.dataString
            if (intent.action == Intent.ACTION_VIEW && link != null) {
                activity.openLink(link)
                return
            }
            if (intent.hasExtra("shortcut") && Features.isVirtualCardEnabled()) {
                activity.handleShortcut(intent)
            }
        } catch (_: Exception) {
        }
    }
}
