package screens

import android.nfc.Tag
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel

/*
 * Pages of the Transport tab (CardNavigationFragment) for the top-up, a secondary dialog and
 * attaching a card to the account. CardNavigationFragment keeps a field for each and asks whether it
 * is shown; nothing creates them yet (they come with the attach job), so each holds only what the
 * card screen calls on it.
 */

/** The NFC page (CardNfcCoroutine creates it). */
typealias NfcCardFragment = app.ui.ActivityHostFragment

/** The balance page (BalanceCoroutine creates it). */
typealias TransferFragment = app.ui.BalanceCardFragment

/** The pay-method page (ShowPaymentSelectAction creates it). */
typealias LimitFragment = app.ui.LimitScreen

/** The amount page (AmountSelectionCoroutine creates it). */
typealias OptionsFragment = app.ui.AmountFragment

class TopUpFragment : Fragment()

class SecondaryDialogFragment : Fragment()

class AttachCardFragment : Fragment() {
    /** Armed by the first back press; a second one while armed cancels the attach. */
    var backPressedOnce = false
    var timer: Timer? = null
    var cardNumber: String? = null

    private val model: AttachCardFragmentViewModel by viewModels()
    private val sharedModel: SharedCardInfoViewModel by activityViewModels()

    fun getViewModel() = model

    fun getSharedViewModel() = sharedModel
}

/**
 * Attaching the card held to the phone (by its tag alone, or with the typed number) to the account:
 * the card screen starts these only while the attach page is shown, and nothing shows it yet, so
 * they take their arguments and do nothing more.
 */
class AttachByTagCoroutine(val model: AttachCardFragmentViewModel, val tag: Tag?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}

class AttachByNumberCoroutine(val model: AttachCardFragmentViewModel, val tag: Tag?, val cardNumber: String?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
