package app.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

/*
 * The listeners TransportCardChildFragment (the virtual-card panel) hands its views, dialogs, pager
 * and view model, each by the kind the panel gives it.
 */

/** Clicks: 0 the area over the warning, 1 the BLE pay frame, 2/3 the balance and warning buttons, 4 the BLE ticket, 5/6 the background-work dialog, 7/8 the NFC-off dialog. */
class FragmentClickListener(val fragment: TransportCardChildFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> fragment.slideDownWarning(false)
            1 -> fragment.requestBlePermissions()
            2, 3 -> {
                val vid = fragment.virtualCardAdapter.getItem(fragment.cardScroller.currentItem)
                if (vid != "new" && !vid.startsWith("activate_")) fragment.virtualCardViewModel.openVirtualCard(fragment.requireActivity(), vid)
            }
            4 -> fragment.loadBleTickets()
            5 -> {
                fragment.backgroundWarningDialog?.dismiss()
                fragment.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            6 -> fragment.backgroundWarningDialog?.dismiss()
            7 -> {
                fragment.firstRunDialog?.dismiss()
                fragment.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            }
            else -> fragment.firstRunDialog?.dismiss()
        }
    }
}

/** Touches on the BLE pay frame (0) and ticket (1) go on to their clicks. */
class FragmentTouchListener(val fragment: TransportCardChildFragment, val kind: Int) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
}

/** The remove confirmation (kind 8): the card goes from the device and the panel. */
class ConfirmClickListener(val fragment: TransportCardChildFragment, val kind: Int, val cardId: String, val dialog: PromoDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        val model = fragment.virtualCardViewModel
        model.viewModelScope.launch { removeCardCoroutine(model, cardId) }
    }
}

/** The end of an NFC animation: 1 search and 3 read loop while their state lasts, 2 the transition goes on to reading, 0 fail and 4 success go back to search. */
class NfcAnimationCallback(val fragment: TransportCardChildFragment, val kind: Int) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable) {
        when (kind) {
            1 -> if (fragment.nfcState == 0) fragment.animNFCSearch.start()
            2 -> {
                fragment.nfcTransitionImageView.visibility = View.INVISIBLE
                fragment.nfcReadImageView.visibility = View.VISIBLE
                fragment.animNFCRead.start()
            }
            3 -> if (fragment.nfcState == fragment.stateReading) fragment.animNFCRead.start()
            else -> fragment.updateNfcState(0)
        }
    }
}

/** The panel's adapter observer (kind 1). */
typealias AdapterObserver = ListChangeObserver

/** The pager's dots (kind 4): the "new" page has the plus dot, as on the fast-pay page. */
typealias TabConfigurator = CardTabStrategy

/** The panel's layout (kind 5): the warning panel goes when the cards reach it. */
class FragmentLayoutListener(val fragment: TransportCardChildFragment, val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() = fragment.updateWarningPosition()
}

/**
 * The view model's data the panel observes: NFC states (17) move the animation, a removal (16) and
 * the rest rebuild the pager from the model and set the panel under it.
 */
class FragmentObserver(val fragment: TransportCardChildFragment, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        if (kind == 17) {
            (value as? Int)?.let { fragment.updateNfcState(it) }
            return
        }
        val model = fragment.virtualCardViewModel
        val adapter = fragment.virtualCardAdapter
        adapter.updateData(
            model.visualInfos.value ?: HashMap(), model.cardListItems.value ?: HashMap(), model.activatedMap.value ?: HashMap(),
            model.cardDetails.value ?: HashMap(), model.cardImages.value ?: HashMap(), model.colorsById.value ?: HashMap(),
            model.profiles.value ?: HashMap(), model.colorIndexes.value ?: HashMap(), model.cardList.value ?: emptyList(), true
        )
        fragment.tabLayout.visibility = if (adapter.itemCount > 1) View.VISIBLE else View.GONE
        fragment.updateCheckButton(adapter.getItem(fragment.cardScroller.currentItem).startsWith("activate_"))
    }
}

/**
 * What the BLE sheet (0 dismissed, 1 paid) and the pager's pages (2 add: the add tile, or a card's
 * pin icons, which edit it as 7; 3 BLE pay, 4 tickets, 5 activate, 6 remove, 7 rename, 8 the
 * personal data) report.
 */
class FragmentCallback(val fragment: TransportCardChildFragment, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                fragment.logoView.visibility = View.VISIBLE
                fragment.cardStateDescription.visibility = View.VISIBLE
                fragment.blePayContainer.visibility = View.VISIBLE
            }
            1, 4 -> fragment.loadBleTickets()
            2 -> if (value == "new") (fragment.requireActivity() as NewMainActivity).showVirtualCardIssue() else FragmentCallback(fragment, 7).invoke(value)
            5 -> (fragment.requireActivity() as NewMainActivity).showVirtualCardIssue()
            3 -> fragment.requestBlePermissions()
            6 -> fragment.showConfirmDialog(value as String)
            8 -> {
                val vid = value as String
                val model = fragment.virtualCardViewModel
                val detail = model.cardDetails.value?.get(vid) ?: return
                PCardDetailsBottomSheet(vid, model.getCardName(vid), detail, model.cardImages.value?.get(vid),
                    (fragment.requireActivity() as NewMainActivity).getThemeColor()
                ).show(fragment.mFragmentManager, "DrawerBottomSheetDialogFragment")
            }
            else -> {
                val vid = value as String
                val model = fragment.virtualCardViewModel
                val sheet = VirtualCardBottomSheetFragment(
                    vid, model.getCardNumber(vid) ?: "", model.visualInfos.value?.get(vid) ?: VirtualCardVisualInfo("", 0), false,
                    (fragment.requireActivity() as NewMainActivity).getThemeColor()
                )
                // The sheet saves through its viewer of the card model (CallbackDispatcher kind 15).
                sheet.presenter = BleResponseHandler(CardBalancePagerAdapter(fragment.mFragmentManager, 0, model, fragment.requireContext()), 4)
                sheet.show(fragment.mFragmentManager, VirtualCardBottomSheetFragment.TAG)
            }
        }
    }
}
