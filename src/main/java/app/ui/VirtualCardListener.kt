/*
 * Fans LiveData updates from the virtual card screen out to one handler per observer instance,
 * chosen by the integer `mode` fixed at construction. Modes 0 to 5 rebuild the card adapter from a
 * snapshot of every card LiveData in `virtualCardViewModel`. Modes 6 to 16 pass results into the
 * shared card view models, toggle buttons and warnings on `fragment`, or call into the parent
 * `TransportCardFragment` and the `NewMainActivity` host. Any other mode treats the value as a
 * card issue operation. Many branches cast `requireParentFragment()` and `requireActivity()`, so
 * the fragment must be attached under a `TransportCardFragment` inside `NewMainActivity` when a
 * value arrives.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.map.tags.CardInfoData
import app.errors.ErrorState
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.util.AndroidUtils
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.api.models.card.CardListItem
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.cyvezo.transport.R

/** Observer shared by the virtual card screen; [mode] selects which update it handles. */
class VirtualCardListener(
    val fragment: VirtualCardFragment2,
    val mode: Int
) : Observer<Any?> {

    /**
     * Builds the adapter input from the view model's current values, not from `value`, so any
     * single source changing refreshes everything; an exception anywhere is swallowed and the
     * adapter keeps its previous data.
     */
    private fun applyCardData(value: Any?) {
        val context = fragment
        try {
            // Scrolling is only ever switched on here, when an initial card id is present; it is
            // never switched off, so an earlier `true` survives.
            if (!context.initialCardId.isNullOrEmpty()) {
                context.isCardScrollEnabled = true
            }
            val adapter = context.virtualCardAdapter
            val vm = context.virtualCardViewModel
            // Unset LiveData become empty collections, so `updateData` never receives null; with
            // no data at all the adapter gets nine empty collections and `false`.
            val cards2 = vm.cardVisualInfos.value ?: hashMapOf()
            val cards3 = vm.cardListItems.value ?: hashMapOf()
            val cards4 = vm.cardDetails.value ?: hashMapOf()
            val cards5 = vm.cardList.value ?: emptyList()
            val cards6 = vm.cardStatuses.value ?: hashMapOf()
            val cards7 = vm.cardExtras.value ?: hashMapOf()
            val cards8 = vm.profileData.value ?: hashMapOf()
            val cards9 = vm.cardProfiles.value ?: hashMapOf()
            val cards10 = vm.cardProfileIds.value ?: hashMapOf()
            val savedVirtualCard = vm.savedVirtualCards.value
            // True only when the saved list exists and holds at least one entry; null and empty
            // both give `false`.
            val hasSavedVirtualCard = !savedVirtualCard.isNullOrEmpty()
            // `updateData` takes the card list ninth, after the eight maps, so the locals are
            // passed out of declaration order; keep this order if a source is added.
            adapter.updateData(cards2, cards3, cards4, cards6, cards7, cards8, cards9, cards10, cards5, hasSavedVirtualCard)
        } catch (_: Exception) {
        }
    }

    /**
     * Does nothing for a null or empty map; otherwise publishes the results, resolves the checked
     * card's visual info, and hides the parent's loader last.
     */
    private fun openBalanceForCard(value: Any?) {
        // Unchecked cast: a non-map value throws here, outside any try, so it reaches the observer
        // caller.
        val checkResults = value as HashMap<String, CardCheckResult>?
        if (!checkResults.isNullOrEmpty()) {
            val sharedCardInfo = fragment.sharedCardInfoViewModel
            // A missing favourites list is passed as an empty list, so `updateCardResults` always
            // gets a non-null list.
            val favoriteCards = fragment.favoriteCardsViewModel.favoriteCards.value as List<*>?
            sharedCardInfo.updateCardResults(checkResults, favoriteCards ?: emptyList<Any?>())
            val sharedCardInfo1 = fragment.sharedCardInfoViewModel
            val info = try {
                val vm = fragment.virtualCardViewModel
                // Visual info of the stored card whose number matches the checked card
                var cardInfo = (vm.cardVisualInfos.value as Map<String?, VirtualCardVisualInfo>?)?.get(
                    (vm.cardListItems.value as HashMap<String, CardListItem>?)?.entries?.firstOrNull {
                        // Only the first entry of `checkResults` is compared; with several entries
                        // in a HashMap, which one counts as first is not fixed.
                        it.value.number == checkResults.entries.first().value.state.number
                    }?.key
                ) ?: VirtualCardVisualInfo("", 0)
                val name = cardInfo.name
                // A null or empty display name is replaced by the card's profile name while its
                // colour is kept. Example: visual info ("", 5), key "c1", profile ids {"c1": 3},
                // profiles {3: name "P"} gives ("P", 5); with no matching profile the name becomes
                // "".
                if (name == null || name.isEmpty()) {
                    val profileId = (vm.cardProfileIds.value as Map<String?, Int>?)?.get(
                        (vm.cardListItems.value as HashMap<String, CardListItem>?)?.entries?.firstOrNull {
                            it.value.number == checkResults.entries.first().value.state.number
                        }?.key
                    )
                    val profile = (vm.cardProfiles.value as Map<Int?, CardProfile>?)?.get(profileId)
                    val profileName = profile?.name ?: ""
                    val color = cardInfo.color
                    cardInfo = VirtualCardVisualInfo(profileName, color)
                }
                cardInfo
            } catch (e: Exception) {
                VirtualCardVisualInfo("", 0)
            }
            // `requireContext` throws if the fragment is detached by the time results arrive.
            val context = fragment.requireContext()
            sharedCardInfo1.setVisualInfo(info, context)
            AppLogger.log(DeviceUtils.logger, "NFC_CARD", "GO TO BALANCE")
            (fragment.requireParentFragment() as TransportCardFragment).showLoader(false)
        }
    }

    /**
     * A null action is ignored, and so is every action while a dialog is showing, including the
     * call to `handleCardAction`.
     */
    private fun onCardAction(value: Any?) {
        val action = value as Int?
        if (action != null) {
            val dialog = fragment.currentDialog
            if (dialog == null || !dialog.isVisible) {
                try {
                    val adapter = fragment.virtualCardAdapter
                    // The card id at the pager's current position decides below whether buttons
                    // are hidden and which button set is shown.
                    val cardId = adapter.getCardIdAt(fragment.cardScroller.currentItem)
                    val logger = DeviceUtils.logger
                    AppLogger.log(logger, "CARD_ACTION", action.toString())
                    // Action 0 and the three currently enabled actions unlock input; any other
                    // value locks paging and the balance button while it runs.
                    if (action != 0 &&
                        action != fragment.firstEnabledAction &&
                        action != fragment.secondEnabledAction &&
                        action != fragment.thirdEnabledAction
                    ) {
                        AppLogger.log(logger, "CARD_ACTION", "DISABLE CLICK")
                        fragment.cardScroller.isUserInputEnabled = false
                        fragment.buttonBalance.isClickable = false
                        // For the "new" placeholder the buttons stay visible even while input is
                        // locked.
                        if (cardId != "new") {
                            fragment.buttonBalance.visibility = View.GONE
                            fragment.blePayContainer.visibility = View.GONE
                            fragment.cardActionsView?.visibility = View.GONE
                        }
                    } else {
                        AppLogger.log(logger, "CARD_ACTION", "ENABLE CLICK")
                        fragment.cardScroller.isUserInputEnabled = true
                        fragment.buttonBalance.isClickable = true
                        if (cardId != "new") {
                            // Passes whether the id has the "activate_" prefix, e.g. "activate_12"
                            // gives `true` and "c1" gives `false`.
                            fragment.updateButtons(cardId.startsWith("activate_"))
                        }
                    }
                } catch (_: Exception) {
                }
                // Outside the try, so the action is handled even when the UI toggling above threw.
                fragment.handleCardAction(action)
            }
        }
    }

    /**
     * Shows the "no card selected" warning when requests are pending and the pager sits on the
     * "new" placeholder; in every other case the UI is left as it was.
     */
    private fun updateWarningState(value: Any?) {
        val requests = value as List<*>?
        fragment.hasPendingCards = !requests!!.isEmpty()
        try {
            val adapter = fragment.virtualCardAdapter
            // Both conditions are required: a non-empty request list alone changes nothing
            // visible.
            if (adapter.getCardIdAt(fragment.cardScroller.currentItem) == "new" && fragment.hasPendingCards) {
                fragment.cardActionsView?.visibility = View.GONE
                fragment.warningState = WarningState.HIDE
                fragment.blePayContainer.visibility = View.GONE
                // The balance and warning buttons get the same background and the same add-card
                // text, so whichever one is visible looks the same.
                fragment.buttonBalance.setBackgroundResource(R.drawable.button_background_primary)
                fragment.buttonBalance.text = fragment.getString(R.string.virtual_card_add_button)
                fragment.buttonWarning.setBackgroundResource(R.drawable.button_background_primary)
                fragment.buttonWarning.text = fragment.getString(R.string.virtual_card_add_button)
                // Only the warning button's visibility depends on App.isTestBuild. The
                // message and warning are shown either way.
                fragment.buttonWarning.visibility = if (App.isTestBuild) View.VISIBLE else View.GONE
                fragment.warningMessageText.text = fragment.getString(R.string.virtual_card_none_selected)
                // The trailing "4" tells this warning path apart in the log from other places that
                // raise the warning.
                AppLogger.log(DeviceUtils.logger, "VIRTUAL_WARNING_UP", "4")
                // Called last, after the texts, background and visibility have been set.
                fragment.showWarning()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Dispatches on `mode`; every LiveData this class observes sends its values through here, each
     * to its own listener instance.
     */
    override fun onChanged(value: Any?) {
        val context = fragment
        when (mode) {
            0 -> {
                // Mode 0 is the only rebuild that takes its visual infos from the emitted value
                // rather than from the view model.
                val result = value as HashMap<String, VirtualCardVisualInfo>?
                try {
                    if (!context.initialCardId.isNullOrEmpty()) {
                        context.isCardScrollEnabled = true
                    }
                    val adapter = context.virtualCardAdapter
                    // A null value throws inside the try and is swallowed, so the adapter is
                    // simply not updated.
                    val cards = result!!
                    val vm = context.virtualCardViewModel
                    val cards2 = vm.cardListItems.value ?: hashMapOf()
                    val cards3 = vm.cardDetails.value ?: hashMapOf()
                    val cards4 = vm.cardList.value ?: emptyList()
                    val cards5 = vm.cardStatuses.value ?: hashMapOf()
                    val cards6 = vm.cardExtras.value ?: hashMapOf()
                    val cards7 = vm.profileData.value ?: hashMapOf()
                    val cards8 = vm.cardProfiles.value ?: hashMapOf()
                    val cards9 = vm.cardProfileIds.value ?: hashMapOf()
                    val savedVirtualCard = vm.savedVirtualCards.value
                    val hasSavedVirtualCard = !savedVirtualCard.isNullOrEmpty()
                    // Same argument order as `applyCardData`, with the emitted map in first
                    // position.
                    adapter.updateData(cards, cards2, cards3, cards5, cards6, cards7, cards8, cards9, cards4, hasSavedVirtualCard)
                } catch (_: Exception) {
                }
            }
            // Same rebuild as `applyCardData`; the emitted value is ignored and the full current
            // snapshot is used.
            1 -> {
                try {
                    if (!context.initialCardId.isNullOrEmpty()) {
                        context.isCardScrollEnabled = true
                    }
                    val adapter = context.virtualCardAdapter
                    val vm = context.virtualCardViewModel
                    val cards2 = vm.cardVisualInfos.value ?: hashMapOf()
                    val cards3 = vm.cardListItems.value ?: hashMapOf()
                    val cards4 = vm.cardDetails.value ?: hashMapOf()
                    val cards5 = vm.cardList.value ?: emptyList()
                    val cards6 = vm.cardStatuses.value ?: hashMapOf()
                    val cards7 = vm.cardExtras.value ?: hashMapOf()
                    val cards8 = vm.profileData.value ?: hashMapOf()
                    val cards9 = vm.cardProfiles.value ?: hashMapOf()
                    val cards10 = vm.cardProfileIds.value ?: hashMapOf()
                    val savedVirtualCard = vm.savedVirtualCards.value
                    val hasSavedVirtualCard = !savedVirtualCard.isNullOrEmpty()
                    adapter.updateData(cards2, cards3, cards4, cards6, cards7, cards8, cards9, cards10, cards5, hasSavedVirtualCard)
                } catch (_: Exception) {
                }
            }
            // Same snapshot rebuild; only the observed source differs.
            2 -> {
                try {
                    if (!context.initialCardId.isNullOrEmpty()) {
                        context.isCardScrollEnabled = true
                    }
                    val adapter = context.virtualCardAdapter
                    val vm = context.virtualCardViewModel
                    val cards2 = vm.cardVisualInfos.value ?: hashMapOf()
                    val cards3 = vm.cardListItems.value ?: hashMapOf()
                    val cards4 = vm.cardDetails.value ?: hashMapOf()
                    val cards5 = vm.cardList.value ?: emptyList()
                    val cards6 = vm.cardStatuses.value ?: hashMapOf()
                    val cards7 = vm.cardExtras.value ?: hashMapOf()
                    val cards8 = vm.profileData.value ?: hashMapOf()
                    val cards9 = vm.cardProfiles.value ?: hashMapOf()
                    val cards10 = vm.cardProfileIds.value ?: hashMapOf()
                    val savedVirtualCard = vm.savedVirtualCards.value
                    val hasSavedVirtualCard = !savedVirtualCard.isNullOrEmpty()
                    adapter.updateData(cards2, cards3, cards4, cards6, cards7, cards8, cards9, cards10, cards5, hasSavedVirtualCard)
                } catch (_: Exception) {
                }
            }
            // Same snapshot rebuild; only the observed source differs.
            3 -> {
                try {
                    if (!context.initialCardId.isNullOrEmpty()) {
                        context.isCardScrollEnabled = true
                    }
                    val adapter = context.virtualCardAdapter
                    val vm = context.virtualCardViewModel
                    val cards2 = vm.cardVisualInfos.value ?: hashMapOf()
                    val cards3 = vm.cardListItems.value ?: hashMapOf()
                    val cards4 = vm.cardDetails.value ?: hashMapOf()
                    val cards5 = vm.cardList.value ?: emptyList()
                    val cards6 = vm.cardStatuses.value ?: hashMapOf()
                    val cards7 = vm.cardExtras.value ?: hashMapOf()
                    val cards8 = vm.profileData.value ?: hashMapOf()
                    val cards9 = vm.cardProfiles.value ?: hashMapOf()
                    val cards10 = vm.cardProfileIds.value ?: hashMapOf()
                    val savedVirtualCard = vm.savedVirtualCards.value
                    val hasSavedVirtualCard = !savedVirtualCard.isNullOrEmpty()
                    adapter.updateData(cards2, cards3, cards4, cards6, cards7, cards8, cards9, cards10, cards5, hasSavedVirtualCard)
                } catch (_: Exception) {
                }
            }
            // Same snapshot rebuild; only the observed source differs.
            4 -> {
                try {
                    if (!context.initialCardId.isNullOrEmpty()) {
                        context.isCardScrollEnabled = true
                    }
                    val adapter = context.virtualCardAdapter
                    val vm = context.virtualCardViewModel
                    val cards2 = vm.cardVisualInfos.value ?: hashMapOf()
                    val cards3 = vm.cardListItems.value ?: hashMapOf()
                    val cards4 = vm.cardDetails.value ?: hashMapOf()
                    val cards5 = vm.cardList.value ?: emptyList()
                    val cards6 = vm.cardStatuses.value ?: hashMapOf()
                    val cards7 = vm.cardExtras.value ?: hashMapOf()
                    val cards8 = vm.profileData.value ?: hashMapOf()
                    val cards9 = vm.cardProfiles.value ?: hashMapOf()
                    val cards10 = vm.cardProfileIds.value ?: hashMapOf()
                    val savedVirtualCard = vm.savedVirtualCards.value
                    val hasSavedVirtualCard = !savedVirtualCard.isNullOrEmpty()
                    adapter.updateData(cards2, cards3, cards4, cards6, cards7, cards8, cards9, cards10, cards5, hasSavedVirtualCard)
                } catch (_: Exception) {
                }
            }
            5 -> applyCardData(value)
            6 -> {
                // Non-null cast: a null value throws; `false` does nothing.
                val shouldOpen = value as Boolean
                if (shouldOpen) {
                    // Launched in the fragment's lifecycle scope, so the refresh task is cancelled
                    // when that lifecycle is destroyed.
                    context.lifecycleScope.launch(block = CardRefreshTask(context, null))
                }
            }
            7 -> {
                // Only `true` resets the parent's card state and then opens the card screen, in
                // that order.
                val shouldOpenPayment = value as Boolean
                if (shouldOpenPayment) {
                    TransportCardFragment.resetCardState(context.requireParentFragment() as TransportCardFragment)
                    // 123 is the mask of arguments left at their defaults
                    TransportCardFragment.openCard(
                        context.requireParentFragment() as TransportCardFragment,
                        false,
                        false,
                        true,
                        null,
                        false,
                        null,
                        false,
                        123
                    )
                }
            }
            8 -> {
                val card = value as CardInfoData?
                if (card != null) {
                    // Resetting first keeps fields from a previously selected card from carrying
                    // over before the new reference is set.
                    context.sharedCardInfoViewModel.reset()
                    val sharedCardInfo = context.sharedCardInfoViewModel
                    sharedCardInfo.cardRef = card
                    sharedCardInfo.selectedIndex = sharedCardInfo.stateActive
                    val secureSettings = SecureSettings
                    // The preference key depends on both the stored region group and the
                    // configured region id.
                    val title = SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup, AppConfig.regionId)
                    val resources = App.appContext.resources
                    // An unset preference gives an empty title.
                    val localizedTitle = AndroidUtils.getStringPref(title, 0, "virtual-card-selected", "")
                    context.sharedCardInfoViewModel.title = localizedTitle
                }
            }
            9 -> {
                // Null or empty results leave the existing cache in place rather than clearing it.
                val paymentCache = value as HashMap<String, CardCheckResult>?
                if (!paymentCache.isNullOrEmpty()) {
                    context.sharedCardInfoViewModel.cache = paymentCache
                }
            }
            10 -> {
                val restored = value as List<String>?
                if (restored != null) {
                    // A non-null list sets the flag: `true` when it has entries, `false` when
                    // empty; null changes nothing.
                    context.sharedCardInfoViewModel.isChecked = restored.isNotEmpty()
                }
            }
            11 -> {
                // `true` resets the parent's card state; `false` refreshes card info only when the
                // screen is neither hosted from nor opened via the transport card and has no
                // initial card id.
                val shouldRefresh = value as Boolean
                if (shouldRefresh) {
                    TransportCardFragment.resetCardState(context.requireParentFragment() as TransportCardFragment)
                } else if (!context.isTransportParent && !context.isFromTransportCard && context.initialCardId.isNullOrEmpty()) {
                    (context.requireParentFragment() as TransportCardFragment).refreshCardInfo()
                }
            }
            12 -> openBalanceForCard(value)
            13 -> onCardAction(value)
            14 -> {
                // Null is ignored, so the null written back to `requestError` below does not
                // repeat this handling.
                val error = value as ErrorState?
                if (error != null) {
                    (context.requireParentFragment() as TransportCardFragment).refreshCardInfo()
                    (context.requireActivity() as NewMainActivity).refreshUserState()
                    // Unlike mode 15, this branch also sets requestError.value = null, after the
                    // refreshes and before the error is handled.
                    context.virtualCardViewModel.requestError.value = null
                    (context.requireParentFragment() as TransportCardFragment).handleRequestError(error.reason)
                }
            }
            15 -> {
                // Same refresh-then-handle sequence as mode 14, without clearing the source.
                val error = value as ErrorState?
                if (error != null) {
                    (context.requireParentFragment() as TransportCardFragment).refreshCardInfo()
                    (context.requireActivity() as NewMainActivity).refreshUserState()
                    (context.requireParentFragment() as TransportCardFragment).handleRequestError(error.reason)
                }
            }
            16 -> updateWarningState(value)
            else -> {
                // Acts only on a non-null operation while the fragment is restoring; the operation
                // is stored in the shared issue view model before navigation is updated and the
                // issue payment screen is opened.
                val operation = value as CardIssueOperation?
                if (operation != null && context.isRestoring) {
                    AppLogger.log(DeviceUtils.logger, "PAY ISSUE", "operation created")
                    context.sharedVirtualCardIssueViewModel.setOperation(operation)
                    (context.requireActivity() as NewMainActivity).updateNavigation()
                    NewMainActivity.openIssuePayment(context.requireActivity() as NewMainActivity)
                }
            }
        }
    }
}
