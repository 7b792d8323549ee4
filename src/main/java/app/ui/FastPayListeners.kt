package app.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import app.settings.AppLogger
import app.settings.DeviceUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import ru.cyvezo.transport.R

/*
 * The listeners of the fast-pay page (FastPayFragment), each chosen by kind as the page creates it.
 */

/** Opens the system's NFC settings (the wireless settings where there is no NFC screen). */
private fun FastPayFragment.openNfcSettings() {
    try {
        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
    } catch (e: Exception) {
        startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }
}

/**
 * Clicks of the page: 0 the BLE pay frame, 3 the BLE ticket; 1 and 2 the balance and warning buttons
 * (the card's info); 4 the settings action; 5 the area that hides the warning; 6/7 the background-work
 * dialog's enable/ignore; 8/9 the NFC-required dialog's settings/what-is-NFC.
 */
class FastPayClickListener(val fragment: FastPayFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        with(fragment) {
            when (kind) {
                0 -> requestBlePermissions()
                1, 2 -> virtualCardViewModel.openCardInfo(requireActivity(), sharedCardInfoViewModel.cardTitle)
                3 -> launchBleTicketFlow()
                4 -> openNfcSettings()
                5 -> slideWarningDown(false)
                6 -> {
                    backgroundWarningDialog?.dismiss()
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
                7 -> backgroundWarningDialog?.dismiss()
                8 -> {
                    cardRequirementDialog?.dismiss()
                    openNfcSettings()
                }
                else -> cardRequirementDialog?.dismiss()
            }
        }
    }
}

/** The NFC dialog's OK ([kind] 7): NFC settings open for the card type [cardTypeId] chosen. */
class DialogActionListener(val fragment: FastPayFragment, val kind: Int, val cardTypeId: String, val dialog: PromoDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
        AppLogger.log(DeviceUtils.logger, "NFC", "settings for $cardTypeId")
        fragment.openNfcSettings()
    }
}

/** A dialog's button that only closes it. */
class DialogCloseListener(val dialog: PromoDialog, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}

/**
 * The callbacks of the card pager's adapter and of the BLE pay sheet: 0 the sheet closed, 1 a BLE
 * payment went through; 2-4 a card's long click, click and settings (its info); 5 the add item;
 * 6 a card chosen; 7 the cards changed.
 */
class FastPayAdapterCallback(val fragment: FastPayFragment, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        with(fragment) {
            when (kind) {
                0 -> {
                    bleDialogFragment = null
                    updateCheckButton(virtualCardAdapter.getItem(cardScroller.currentItem).contains("activate_"))
                }
                1 -> virtualCardViewModel.refresh(true)
                2, 3, 4 -> virtualCardViewModel.openCardInfo(requireActivity(), value as String?)
                5 -> virtualCardViewModel.refreshCards()
                6 -> virtualCardViewModel.selectCard(value as String)
                else -> {
                    tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
                    updateCheckButton(virtualCardAdapter.getItem(cardScroller.currentItem).contains("activate_"))
                }
            }
        }
    }
}

/**
 * The card pager's page changes: [kind] 1 the fast-pay page, where the card shown is the one that pays;
 * 3 the virtual-card panel, whose shown card becomes the selected one and the panel under it follows.
 */
class CardPageChangeCallback(val target: Any, val kind: Int) : androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        if (kind == 3) {
            val panel = target as TransportCardChildFragment
            val key = panel.virtualCardAdapter.getItem(position)
            if (key != "new" && !key.startsWith("activate_")) panel.virtualCardViewModel.selectCard(key)
            // The panel's view is still being made when it sets its first page; it sets the panel then.
            if (panel.view != null) panel.updateCheckButton(key.startsWith("activate_"))
            return
        }
        val fragment = target as FastPayFragment
        val item = fragment.virtualCardAdapter.getItem(position)
        AppLogger.log(DeviceUtils.logger, "CARD-SCROLLER", "$position $item")
        if (item == "new") return
        if (!item.startsWith("activate_")) fragment.virtualCardViewModel.selectCard(item)
        // While the page is being created its own first pass sets the buttons.
        if (fragment.view != null) fragment.updateCheckButton(item.startsWith("activate_"))
    }
}

/** The card list's observer ([kind] 0). */
typealias CardListObserver = ListChangeObserver

/** The tabs under the card pager ([kind] 3 the fast-pay page, 4 the card panel): the "new" item has the icon tab. */
class CardTabStrategy(val target: Any, val kind: Int) : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        val adapter = if (kind == 4) (target as TransportCardChildFragment).virtualCardAdapter else (target as FastPayFragment).virtualCardAdapter
        tab.view.setBackgroundResource(
            if (adapter.getItem(position) == "new") R.drawable.tab_indicator_selector_mini_icon
            else R.drawable.tab_indicator_selector_mini
        )
    }
}

/** The page's layout passes ([kind] 4): the warning moves out of the tabs' way. */
class LayoutObserver(val fragment: FastPayFragment, val kind: Int) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        fragment.checkWarningPosition()
    }
}

/** The fail animation ended: after a while the page is ready for the next validator. */
class NfcAnimationCoroutine(val fragment: FastPayFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(RESULT_SHOWN_MS)
        if (fragment.nfcState == fragment.nfcFailState) fragment.setNfcState(0)
    }
}

/** The success animation ended: after a while the page is ready for the next validator. */
class NfcTransitionCoroutine(val fragment: FastPayFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(RESULT_SHOWN_MS)
        if (fragment.nfcState == fragment.nfcSuccessState) fragment.setNfcState(0)
    }
}

/** How long a payment's result stays on the page, as PushBridge.changeCardState's delay. */
private const val RESULT_SHOWN_MS = 2000L
