/*
 * One View.OnClickListener serves many screens: the kind fixed at construction picks a branch of
 * onClick, which casts target to the type that branch expects and runs that screen's action. Most
 * branches fire the keyboard's done action on an input field, close or navigate through the
 * hosting activity, or launch a fetch on a lifecycle scope. Kind and target type must be paired
 * correctly, since a mismatch throws ClassCastException only when the view is clicked. Any kind
 * outside 0 to 28 goes to the ActionHolderWrapper branch.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.lifecycleScope
import app.adapters.ActionHolderWrapper
import app.adapters.ItemAdapter
import main.SignUpFragment
import app.settings.AppLogger
import app.settings.DeviceUtils
import com.google.android.material.datepicker.MaterialDatePicker
import kotlinx.coroutines.launch
import ru.mail.maps.sdk.views.MyLocationButton
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.CardWidgetConfigureActivity
import ru.cyvezo.transport.activity.CardWidgetShortcutConfigureActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.virtualcard.ble.DevSettings

// Shared click listener; `kind` selects which action runs on `target`.
class ViewClickListener(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> { val t = target as AmountFragment
                // Sending IME_ACTION_DONE reuses the field's editor-action handling as the submit
                // path; clicks are dropped while isLoading is set.
                if (!t.isLoading) t.amountEditText.onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            1 -> { val t = target as BleSettingsFragment
                t.lifecycleScope.launch { BleLogFragmentJob(t).run() }
            }
            2 -> { val t = target as BleVCardTicketInfoFragment
                // Permissions, location and Bluetooth must all be enabled; if any is off the click
                // changes nothing.
                if (!t.permissionsGranted || !t.locationEnabled || !t.bluetoothEnabled) return
                t.updateMessageBody.visibility = View.VISIBLE
                t.asciiTextViewBody.visibility = View.VISIBLE
                t.updateButtonBody.visibility = View.GONE
                // The scan is stopped and callbacks cleared before the ready and retry flags are
                // reset, and only then is a new scan posted on the main looper. The delay is
                // retryDelayMs times scanTimeoutFactor, so 1000 ms with a factor of 3 waits 3000
                // ms.
                t.bleViewModel.scanner.stop()
                t.bleViewModel.callbacks.reset(null)
                t.isReady = false ; t.isRetrying = false
                Handler(Looper.getMainLooper()).postDelayed(DelayedScanRunnable(target, 6), t.retryDelayMs * DevSettings.scanTimeoutFactor)
            }
            // 6 is the value of EditorInfo.IME_ACTION_DONE, so this matches the other input
            // branches.
            3 -> (target as CodeEntryFragment).codeInputView.performEditorAction(6)
            4 -> (target as EmailFragment).editEmail.onEditorAction(EditorInfo.IME_ACTION_DONE)
            5 -> (target as MainHostFragment).activity. let { it as NewMainActivity } .showFeedbackFragment(true)
            6 -> (target as CallbackHolder).callback?.invoke(Unit)
            // In fast-pay mode the hosting activity handles back; otherwise the parent fragment
            // must be a TransportCardFragment.
            7 -> if (App.isFastPay) (target as PayFragment).requireActivity(). let { it as FastPayActivity } .onBackPressed() else (target as PayFragment).requireParentFragment(). let { it as TransportCardFragment }.handleBackPress()
            8 -> { val t = target as TimerFragment
                // Any exception from cancelling the timer is ignored, so the navigation below
                // still runs.
                try { t.countDownTimer ?.cancel() } catch (e: Exception) { }
                if (App.isFastPay) t.requireActivity(). let { it as FastPayActivity } .onBackPressed()
                else t.activity. let { it as NewMainActivity }.selectDefaultNav()
            }
            9 -> (target as ProfileFragment).editLastName.onEditorAction(EditorInfo.IME_ACTION_DONE)
            10 -> { val d = target as DismissibleDialog
                // If opening the start screen throws, dismiss is skipped as well and the dialog
                // stays open.
                try { NewMainActivity.openStartScreen(d.requireActivity() as NewMainActivity, false, 3) ; d.dismiss() } catch (e: Exception) { }
            }
            11 -> {
                // location must be non-null at click time or !! throws. Latitude 55.75 and
                // longitude 37.62 give the query 55.75,37.62 after the prefix.
                val gmmIntentUri = Uri.parse("geo:0,0?q=" + (target as MapFragment).location!!.getLat() + "," + (target as MapFragment).location!!.getLng())
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                // When no installed app handles ACTION_VIEW for this URI, the click has no effect.
                try {
                    (target as MapFragment).requireActivity(). startActivity(mapIntent)
                } catch (e: ActivityNotFoundException) {}
            }
            12 -> (target as ServiceListFragment).activity. let { it as NewMainActivity } .selectTransportTab()
            13 -> (target as CodeEntryView).codeInputView.performEditorAction(6)
            14 -> (target as MailInputFragment).editEmail.onEditorAction(EditorInfo.IME_ACTION_DONE)
            15 -> (target as LastNameView).editLastName.onEditorAction(EditorInfo.IME_ACTION_DONE)
            16 -> (target as PasscodeFragment).run {
                // With the passcode switch on, the pin pad opens carrying the biometric choice;
                // otherwise signup continues straight away. The parent must be a SignUpFragment.
                if (passcode.isChecked) {
                    val signup = parentFragment as SignUpFragment
                    val useBiometric = biometric.isChecked
                    (signup.activity as NewMainActivity).showPinPad(8903, useBiometric)
                }
                else (parentFragment as SignUpFragment).onSignupContinue()
            }
            17 -> (target as Refreshable).refresh()

            // Logging, navigation update and the card action run only under a
            // VirtualCardsListFragment parent; dismiss runs in both cases.
            18 -> (target as RestoreDialog).run { if (this.requireParentFragment() is VirtualCardsListFragment) {AppLogger.log(DeviceUtils.logger, "RESTORE", "RESTORE ${cardNumber}") ; requireActivity(). let { it as NewMainActivity } .updateNavigation()
                val cardsList = requireParentFragment() as VirtualCardsListFragment
                NewMainActivity.openCardAction(13, cardNumber, null, cardsList.activity as NewMainActivity, false)
            } ; this@run.dismiss() }
            19 -> (target as ConfirmDialog).run { requireActivity(). let { it as NewMainActivity } .reloadMain(true, false) ; dismiss() }

            // An exception here skips the fetch without any message.
            20 -> (target as VirtualCardsListFragment).run { try { setHasOptionsMenu(false) ; lifecycleScope.launch { fetchDataFromServer() } }
                catch (e: Exception) { } }
            // The fetch runs in the parent's lifecycleScope, so it is tied to the parent's
            // lifecycle, not this fragment's.
            21 -> (target as WebServiceHostFragment).requireParentFragment(). let { it as BaseWebServiceParentFragment } .run { lifecycleScope.launch { fetchDataFromServer() } }
            22 -> (target as TransportHostFragment).requireParentFragment(). let { it as TransportCardFragment }.handleBackPress()
            // The dialog's own listener gets the same view first; dismiss follows only if that
            // call returns normally.
            23 -> (target as ClickableDialog).clickListener.onClick(view).also { (target as ClickableDialog).dismiss() }
            24 -> (target as MaterialDatePicker<*>).dismiss()
            25 -> MyLocationButton.p.let { (target as MyLocationButton).f ?.onClick() }
            26 -> (target as CardWidgetConfigureActivity) . finish()
            27 -> (target as CardWidgetShortcutConfigureActivity) . finish()
            // With no header callback set, the click does nothing.
            28 -> (target as ItemAdapter).onHeaderClick ?.invoke(Unit)
            else -> (target as ActionHolderWrapper).callback ?.invoke(Unit)
        }
    }

}
