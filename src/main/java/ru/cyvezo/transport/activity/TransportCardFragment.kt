package ru.cyvezo.transport.activity

import android.nfc.Tag
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.ui.ActivityHostFragment
import app.ui.BaseFragment
import payment.PaymentData
import ru.cyvezo.transport.R

/**
 * The Transport tab: the user's transport card. It opens on the card-number page; tag is a card
 * just read by NFC, payment a payment the app was opened for, and operationNumber/operationId an
 * operation a link pointed at (showWaiting: its waiting notice is to be shown).
 */
class TransportCardFragment(
    val tag: Tag? = null,
    val payment: PaymentData? = null,
    val openedFromLink: Boolean = false,
    val readImmediately: Boolean = false,
    val operationNumber: String? = null,
    val showWaiting: Boolean = false,
    val operationId: String? = null
) : BaseFragment() {

    /** The NFC page, while a card is being read by NFC. */
    var cardNfcFragment: ActivityHostFragment? = null

    /** The card-number page. */
    var cardNumberFragment: TransportCardNumberFragment? = null

    /** The virtual-card panel, while the screen shows one. */
    var cardPanel: CardPanel? = null

    /** The payment page opened over the card, while there is one. */
    var paymentFragment: Fragment? = null

    /** The payment page is on screen over the card (PushBridge then leaves the screen as it is). */
    val isDialogVisible: Boolean
        get() = paymentFragment?.isVisible == true

    /** Set by the virtual-card panel when it asked for the Bluetooth permissions (request type 8). */
    var notificationPermissionRequested = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_transport_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val numberPage = childFragmentManager.findFragmentByTag("card_number_fragment") as? TransportCardNumberFragment
            ?: TransportCardNumberFragment()
        cardNumberFragment = numberPage
        if (!numberPage.isAdded) {
            childFragmentManager.beginTransaction()
                .replace(R.id.transport_card_container, numberPage, "card_number_fragment")
                .commit()
        }
    }

    fun isCardNumberInputShown(): Boolean = cardNumberFragment?.isVisible == true

    /** The screen shows its first page, with no page opened over it. */
    fun isRootPage(): Boolean = cardNfcFragment?.isVisible != true

    /** The card screen has no virtual-card issue panel of its own; the issue is a screen of its own. */
    fun isIssuePanelShown(): Boolean = false

    fun isNotificationPermissionRequested(): Boolean = notificationPermissionRequested

    /** Back inside the screen: an open NFC page closes, back to the number page. */
    fun handleBack() {
        val nfc = cardNfcFragment ?: return
        childFragmentManager.beginTransaction().remove(nfc).commit()
        cardNfcFragment = null
    }
}

/** The BLE pay dialog a payment page shows over itself (see bleDialogFragment). */
val Fragment.bleDialog: DialogFragment?
    get() = bleDialogFragment
