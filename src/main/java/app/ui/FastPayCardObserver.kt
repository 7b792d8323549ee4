/*
 * Reacts to values from several LiveData sources of FastPayFragment, with the constructor's action
 * number choosing one branch of onChanged for every value this instance receives. Most branches
 * rebuild virtualCardAdapter from the latest snapshot of virtualCardViewModel, using empty maps or
 * lists for unset values. Others push card data into sharedCardInfoViewModel, lock or unlock the
 * card slider while an NFC operation runs, or drive FastPayActivity's sheet, pay step, error
 * display and issue screen. Each branch casts the value to the type it expects, so an instance
 * must be registered only on a source that emits that type. Branches that reach the activity cast
 * it to FastPayActivity and so need the fragment attached to one.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.adapters.VirtualCardAdapter
import ru.cyvezo.transport.activity.VirtualCardIssueFragment
import app.map.tags.CardInfoData
import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.util.AndroidUtils
import app.errors.ErrorState
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

// Observer shared by the fast pay fragment's LiveData sources; `action` selects the handler.
internal class FastPayCardObserver(
    private val fragment: FastPayFragment,
    private val action: Int
) : Observer<Any?> {

    // ─── Case 9 helper: show the visual info for the selected card ───────────

    private fun showCardVisual(o: Any?) {
        // Expects a map of card check results. A null or empty map returns here, before any view
        // model update and before the progress indicator is hidden, so that indicator stays as it
        // was.
        @Suppress("UNCHECKED_CAST")
        val checkResult = o as HashMap<String, CardCheckResult>?
        if (checkResult.isNullOrEmpty()) return

        // Inside this block, unqualified names such as sharedCardInfoViewModel,
        // virtualCardViewModel and activity resolve to members of the fragment.
        with(fragment) {
            // Push the card info into SharedCardInfoViewModel.
            sharedCardInfoViewModel.setCardInfo(
                checkResult,
                favoriteCardsViewModel.cardsLoading.value.orEmpty()
            )

            // Resolve the visual info for the first card in the check result.
            // Falls back to a blank VirtualCardVisualInfo on any exception.
            val visual = try {
                // Only the first entry of the check result is used, so with several entries the
                // map's iteration order decides which card is shown. first() cannot fail here
                // because the map was checked non-empty above.
                AppLogger.log(DeviceUtils.logger, "CARD_VISUAL NUMBER",
                    checkResult.entries.first().value.state.number
                )
                // Logs every key of visualInfos joined with "|", or "NULL" when the map is unset,
                // to compare against the number logged above.
                AppLogger.log(DeviceUtils.logger, "CARD_VISUAL NUMBER",
                    virtualCardViewModel.visualInfos.value?.keys
                        ?.joinToString("|") ?: "NULL"
                )
                // This log looks visualInfos up directly by card number. The real lookup below
                // first maps the number to a cardListItems key, so the two can disagree.
                AppLogger.log(DeviceUtils.logger, "CARD_VISUAL NUMBER",
                    virtualCardViewModel.visualInfos.value
                        ?.get(checkResult.entries.first().value.state.number)
                        ?.name ?: "NULL"
                )

                // Two-step lookup: find the cardListItems entry whose number equals the checked
                // card's number, then read visualInfos under that entry's key. Example:
                // cardListItems {"k1" -> number "123"} with checked number "123" gives
                // visualInfos["k1"]. With no match, or no visual under that key, a blank
                // VirtualCardVisualInfo is used.
                val mapVisual = virtualCardViewModel.visualInfos.value?.get(
                    virtualCardViewModel.cardListItems.value
                        ?.entries
                        ?.firstOrNull {
                            // Compares the list item's number with the checked card's number. This
                            // is the same expression as the one used for the color lookup below,
                            // so both resolve the same key.
                            it.value.number == checkResult.entries.first().value.state.number
                        }?.key
                ) ?: VirtualCardVisualInfo("", 0)

                // If name is empty, take it from the profile found by the card's color index
                if (mapVisual.name.isNullOrEmpty()) {
                    // Uses the same number-to-key match to read the card's color index, then uses
                    // that index as the key into profiles. With no match the index is null and the
                    // name becomes empty.
                    val colorIndex = virtualCardViewModel.colorIndexes.value
                        ?.get(
                            virtualCardViewModel.cardListItems.value
                                ?.entries
                                ?.firstOrNull {
                                    // Must match the predicate used for mapVisual, so the profile
                                    // name and the kept color belong to the same list entry.
                                    it.value.number ==
                                            checkResult.entries.first().value.state.number
                                }?.key
                        )

                    // Only the name is replaced. The color still comes from mapVisual, which keeps
                    // the blank visual's color when no visual was found.
                    VirtualCardVisualInfo(
                        name  = virtualCardViewModel.profiles.value
                            ?.get(colorIndex)?.name ?: "",
                        color = mapVisual.color
                    )
                } else {
                    // A visual that already has a name is used unchanged.
                    mapVisual
                }
            } catch (e: Exception) {
                // Any exception thrown by the logging or the lookups above falls back to a blank
                // visual, so updateVisualInfo below always runs.
                VirtualCardVisualInfo("", 0)
            }

            // Push the resolved visual info into SharedCardInfoViewModel.
            sharedCardInfoViewModel.updateVisualInfo(visual, requireContext())

            // The progress indicator is hidden only at the end of a non-empty result, after both
            // view model updates.
            AppLogger.log(DeviceUtils.logger, "NFC_CARD", "GO TO BALANCE")
            (activity as FastPayActivity).setProgressVisible(false)
        }
    }

    // ─── Case 13 helper: update pay/warning buttons based on card list ────────
    // When the current slider page is the "new card" placeholder and the list
    // is not empty, hides the warning and BLE pay views, swaps in a back button
    // and shows the busy message.

    private fun updateButtons(o: Any?) {
        // Non-null cast made outside the try, so this source must emit a list and not null.
        val cards = o as List<*>
        // Recorded before the try, so the flag is current even if the view work below throws.
        fragment.cardListLoaded = cards.isNotEmpty()

        // Any exception from the adapter lookup or the view updates is caught and discarded, and
        // the rest of this block is skipped.
        try {
            // Acts only when the current slider page is the "new" placeholder and at least one
            // card is loaded. Example: with two cards loaded and the slider on the "new" page, the
            // block runs. On a real card page, or with an empty list, nothing here changes.
            if (fragment.virtualCardAdapter.getItem(fragment.cardScroller.currentItem) == "new"
                && fragment.cardListLoaded
            ) {
                // Inside this block, unqualified names resolve to fragment members.
                with(fragment) {
                    // warningView is nullable and is skipped when absent. The non-null
                    // blePayContainer is hidden unconditionally.
                    warningView?.visibility = View.GONE
                    warningSlideState      = PanelState.HIDE
                    blePayContainer.visibility = View.GONE

                    // Both buttons get the same light background and back label, so they look
                    // identical whichever one is visible.
                    buttonBalance.setBackgroundResource(R.drawable.round_button_light)
                    buttonBalance.text = getString(R.string.back)

                    buttonWarning.setBackgroundResource(R.drawable.round_button_light)
                    buttonWarning.text = getString(R.string.back)
                    // Both buttons get the back label, but the warning button's visibility follows
                    // App.isTestBuild.
                    buttonWarning.visibility = if (App.isTestBuild) View.VISIBLE else View.GONE

                    // The busy message text is set before the panel slides up.
                    warningMessageText.text = getString(R.string.bu_busy_message)

                    slideWarningUp()
                }
            }
        } catch (_: Exception) {}
    }

    // ─── Case 15 helper: submit new card visuals ──────────────────────────────
    // Routes the observed visuals map together with the view model's data
    // into the adapter.

    @Suppress("UNCHECKED_CAST")
    private fun submitNewVisuals(o: Any?) {
        // Unchecked cast of the emitted visuals. A null value passes the cast, fails at the !!
        // below, and is swallowed by the catch, so the adapter is not updated.
        val newVirtualCards = o as HashMap<String, VirtualCardVisualInfo>?

        try {
            // The observer only ever sets hasInitialCard to true, never back to false. Once an
            // initial card number exists, the flag stays set.
            if (!fragment.initialCardNumber.isNullOrEmpty()) {
                fragment.hasInitialCard = true
            }

            AppLogger.log(DeviceUtils.logger, "VIR_POS", "NEW VISUAL")

            with(fragment.virtualCardAdapter) {
                // Unlike the other adapter refreshes, this one takes the visuals map from the
                // emitted value. The other nine inputs come from the view model, with empty
                // collections in place of unset values. The last argument is true when pendingIds
                // holds at least one entry.
                updateData(
                    newVirtualCards!!,
                    fragment.virtualCardViewModel.cardListItems.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.activatedMap.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.cardDetails.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.cardImages.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.colorsById.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.profiles.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.colorIndexes.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.cardList.value ?: emptyList(),
                    fragment.virtualCardViewModel.pendingIds.value.isNullOrEmpty().not()
                )
            }
        } catch (_: Exception) {}
    }

    // ─── Case 16 helper: resubmit visuals from the view model ─────────────────
    // Routes the view model's current data bundle into the adapter.

    private fun submitVisuals(o: Any?) {
        // The arguments are the same as in case 0: all ten adapter inputs are read from
        // virtualCardViewModel's current values.
        try {
            if (!fragment.initialCardNumber.isNullOrEmpty()) {
                fragment.hasInitialCard = true
            }

            with(fragment.virtualCardAdapter) {
                // pendingIds is reduced to a flag: null and empty both give false.
                updateData(
                    fragment.virtualCardViewModel.visualInfos.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.cardListItems.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.activatedMap.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.cardDetails.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.cardImages.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.colorsById.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.profiles.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.colorIndexes.value ?: hashMapOf(),
                    fragment.virtualCardViewModel.cardList.value ?: emptyList(),
                    fragment.virtualCardViewModel.pendingIds.value.isNullOrEmpty().not()
                )
            }
        } catch (_: Exception) {}
    }

    // ─── Main dispatch ────────────────────────────────────────────────────────

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(o: Any?) {
        // action is fixed per instance, so each observer always runs the same branch for every
        // emission.
        when (action) {

            // ── Case 0 ────────────────────────────────────────────────────────
            0 -> {

                // Any failure while building or applying the adapter data is caught and discarded,
                // so the exception never reaches the LiveData dispatch.
                try {
                    if (!fragment.initialCardNumber.isNullOrEmpty()) {
                        fragment.hasInitialCard = true
                    }

                    with(fragment.virtualCardAdapter) {
                        // Every input is the view model's latest value, with empty maps or lists
                        // in place of nulls. A refresh therefore reflects the whole current state,
                        // not just the source that fired.
                        updateData(
                            fragment.virtualCardViewModel.visualInfos
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardListItems
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.activatedMap
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardDetails
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardImages
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorsById
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.profiles
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorIndexes
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardList
                                .value ?: emptyList(),
                            fragment.virtualCardViewModel.pendingIds
                                .value.isNullOrEmpty().not(),
                        )
                    }
                } catch (_: Exception) {}
            }

            // ── Case 1 ────────────────────────────────────────────────────────
            1 -> {

                try {
                    if (!fragment.initialCardNumber.isNullOrEmpty()) {
                        fragment.hasInitialCard = true
                    }

                    // Same refresh as case 0, differing only by this log entry.
                    AppLogger.log(DeviceUtils.logger, "VIR_POS", "NEW PERSO PHOTO")

                    with(fragment.virtualCardAdapter) {
                        updateData(
                            fragment.virtualCardViewModel.visualInfos
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardListItems
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.activatedMap
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardDetails
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardImages
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorsById
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.profiles
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorIndexes
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardList
                                .value ?: emptyList(),
                            fragment.virtualCardViewModel.pendingIds
                                .value.isNullOrEmpty().not(),
                        )
                    }
                } catch (_: Exception) {}
            }

            // ── Case 2 ────────────────────────────────────────────────────────
            2 -> {

                try {
                    if (!fragment.initialCardNumber.isNullOrEmpty()) {
                        fragment.hasInitialCard = true
                    }

                    // Same refresh as case 0, differing only by this log entry.
                    AppLogger.log(DeviceUtils.logger, "VIR_POS", "NEW PERSO INFO")

                    with(fragment.virtualCardAdapter) {
                        updateData(
                            fragment.virtualCardViewModel.visualInfos
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardListItems
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.activatedMap
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardDetails
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardImages
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorsById
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.profiles
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorIndexes
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardList
                                .value ?: emptyList(),
                            fragment.virtualCardViewModel.pendingIds
                                .value.isNullOrEmpty().not(),
                        )
                    }
                } catch (_: Exception) {}
            }

            // ── Case 3 ────────────────────────────────────────────────────────
            3 -> {

                // Non-null Boolean cast. false does nothing, and true starts a refresh.
                if (o as Boolean) {
                    // The coroutine runs in the fragment's lifecycleScope, so it is cancelled when
                    // the fragment is destroyed.
                    fragment.lifecycleScope.launch {
                        fragment.refreshVirtualCards()
                    }
                }
            }

            // ── Case 4 ────────────────────────────────────────────────────────
            4 -> {

                // On true, the sheet is hidden first and then the pay step is shown with all reset
                // flags off. false does nothing.
                if (o as Boolean) {
                    (fragment.activity as FastPayActivity).setSheetVisible(false)
                    (fragment.activity as FastPayActivity).showPayStep(
                        off          = false,
                        visible      = true,
                        resetPayment = false,
                        resetStep5   = false
                    )
                }
            }

            // ── Case 5 ────────────────────────────────────────────────────────
            5 -> {

                (o as CardInfoData?)?.let { cardInfo ->
                    with(fragment.sharedCardInfoViewModel) {
                        // reset() runs first, so the fields assigned after it are not cleared by
                        // it.
                        reset()
                        this.cardRef       = cardInfo
                        this.selectedIndex = this.defaultSelection
                        // The preference group name is derived from the configured region group
                        // and region id. Cards in different regions therefore read different
                        // stored titles.
                        val regionalVCardGroupName = SettingsKeys.getRegionalVCardGroupName(
                            AppConfig.regionGroup,
                            AppConfig.regionId
                        )
                        // Reads the stored "virtual-card-selected" string from that group, with an
                        // empty title when nothing is stored.
                        this.title = AndroidUtils.getStringPref(regionalVCardGroupName, 0, "virtual-card-selected", "")
                    }
                }
            }

            // ── Case 6 ────────────────────────────────────────────────────────
            6 -> {
                // A null or empty map leaves the existing cache untouched. Only a non-empty map
                // replaces it.
                val cacheSearchResults = o as HashMap<String, VirtualCardVisualInfo>?

                if (!cacheSearchResults.isNullOrEmpty()) {
                    // The same map object is stored, only retyped.
                    fragment.sharedCardInfoViewModel.cache = cacheSearchResults as HashMap<Any?, Any?>
                }
            }

            // ── Case 7 ────────────────────────────────────────────────────────
            7 -> {
                // A null list leaves isChecked unchanged.
                val pendingList = o as List<*>?
                if (pendingList != null) {
                    // Example: a pending list of two ids sets isChecked to true, and an empty list
                    // sets it to false.
                    fragment.sharedCardInfoViewModel.isChecked = pendingList.isNotEmpty()
                }
            }

            // ── Case 8 ────────────────────────────────────────────────────────
            8 -> {

                // Non-null Boolean cast. true hides the sheet.
                if (o as Boolean) {
                    (fragment.activity as FastPayActivity)
                        .setSheetVisible(false)
                } else {
                    // Resets only when all three hold: the fragment was not opened from card
                    // selection, not launched from fast pay, and has no initial card number.
                    // Example: opened from card selection, no reset happens.
                    val shouldReset = !fragment.fromCardSelection
                            && !fragment.launchedFromFastPay
                            && fragment.initialCardNumber.isNullOrEmpty()
                    // resetPayFlow is called only on the false path, and only when shouldReset is
                    // true.
                    if (shouldReset) {
                        (fragment.activity as FastPayActivity).resetPayFlow()
                    }
                }
            }

            // ── Case 9 ────────────────────────────────────────────────────────
            9 -> {

                showCardVisual(o)
            }

            // ── Case 10 ───────────────────────────────────────────────────────
            10 -> {

                (o as Int?)?.let { state ->
                    val dialog = fragment.bleDialogFragment
                    // While the BLE dialog is showing, the whole state change is skipped,
                    // including setNfcState below.
                    if (dialog == null || !dialog.isVisible) {
                        try {
                            // The adapter item at the current slider page: either "new" or a card
                            // identifier.
                            val currentCardNumber = fragment.virtualCardAdapter
                                .getItem(fragment.cardScroller.currentItem)

                            // Logs the raw state value before it is classified.
                            AppLogger.log(DeviceUtils.logger, "CARD_ACTION", state.toString())

                            // The branch labels are values held by the fragment, so they are
                            // compared at runtime. Any state other than 0 and these three values
                            // takes the else branch.
                            when (state) {
                                // State 0, off, success or fail → allow user interaction
                                0, fragment.nfcOffState, fragment.nfcSuccessState, fragment.nfcFailState -> {
                                    AppLogger.log(DeviceUtils.logger, "CARD_ACTION", "ENABLE CLICK")
                                    // Re-enables swiping and the balance button together, undoing
                                    // the else branch.
                                    fragment.cardScroller.isUserInputEnabled = true
                                    fragment.buttonBalance.isClickable = true

                                    if (currentCardNumber != "new") {
                                        // Case-sensitive prefix check on the current item. The
                                        // result tells updateCheckButton whether the page is an
                                        // "activate_" entry.
                                        val activeChecking = currentCardNumber.startsWith("activate_", false)
                                        fragment.updateCheckButton(activeChecking)
                                    }
                                }
                                // Any other state → block interaction
                                else -> {
                                    AppLogger.log(DeviceUtils.logger, "CARD_ACTION", "DISABLE CLICK")
                                    // Slider swiping and the balance button are disabled for every
                                    // page, including the "new" placeholder.
                                    fragment.cardScroller.isUserInputEnabled = false
                                    fragment.buttonBalance.isClickable       = false

                                    if (currentCardNumber != "new") {
                                        // Views are hidden only when a real card is shown. This
                                        // branch does not restore them; that is left to later
                                        // updates.
                                        fragment.buttonBalance.visibility    = View.GONE
                                        fragment.blePayContainer.visibility  = View.GONE
                                        fragment.warningView?.visibility = View.GONE
                                    }
                                }
                            }
                        } catch (_: Exception) {}

                        // Runs after the try, so the fragment receives the state even if the view
                        // updates above threw.
                        fragment.setNfcState(state)
                    }
                }
            }

            // ── Case 11 ───────────────────────────────────────────────────────
            11 -> {

                (o as ErrorState?)?.let { errorState ->
                    (fragment.activity as FastPayActivity)      .apply { resetPayFlow() }
                    (fragment.requireActivity() as FastPayActivity).apply { resetPayFlow() }
                    // Clear the error state
                    fragment.virtualCardViewModel.errorState.value = null
                    // Forward the error message to the error UI
                    (fragment.activity as FastPayActivity)   .showError(
                            errorState.reason
                        )
                }
            }

            // ── Case 12 ───────────────────────────────────────────────────────
            12 -> {

                (o as ErrorState?)?.let { errorState ->
                    (fragment.activity as FastPayActivity).apply { resetPayFlow() }
                    (fragment.requireActivity() as FastPayActivity).apply { resetPayFlow() }
                    (fragment.activity as FastPayActivity)   .showError(
                            errorState.reason
                        )
                }
            }

            // ── Case 13 ───────────────────────────────────────────────────────
            13 -> {

                // Delegates to updateButtons, which requires a non-null list.
                updateButtons(o)
            }

            // ── Case 14 ───────────────────────────────────────────────────────
            14 -> {

                (o as CardIssueOperation?)?.let { issueOperation ->
                    AppLogger.log(DeviceUtils.logger, "PAY ISSUE", "operation created")

                    // The operation is submitted to the shared issue view model before
                    // VirtualCardIssueFragment is created and added below.
                    fragment.sharedVirtualCardIssueViewModel.submitOperation(
                        issueOperation
                    )

                    (fragment.requireActivity() as FastPayActivity).setSheetVisible(false)

                    (fragment.requireActivity() as FastPayActivity)
                        .apply {
                            // Inside apply, names such as cardPanel, sheetFragment and
                            // supportFragmentManager resolve to FastPayActivity members.
                            AppLogger.log(DeviceUtils.logger, "PAY ISSUE", "go to virt issue fragment")
                            cardPanel.visibility = View.GONE
                            setupCardPanel()

                            sheetFragment = VirtualCardIssueFragment(null)
                            // The new fragment is kept in sheetFragment and added into
                            // R.id.fab_fragment under the tag "virtual_card_issue_fragment", with
                            // slide animations. commit() schedules the transaction and throws if
                            // the activity's state has already been saved.
                            supportFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
                                .add(
                                    R.id.fab_fragment,
                                    sheetFragment!!,
                                    "virtual_card_issue_fragment"
                                )
                                .commit()
                        }
                }
            }

            // ── Case 15 ───────────────────────────────────────────────────────
            15 -> {

                // Uses the emitted visuals map.
                submitNewVisuals(o)
            }

            // ── Case 16 ───────────────────────────────────────────────────────
            16 -> {

                // Ignores the emitted visuals and rereads them from the view model.
                submitVisuals(o)
            }

            // ── Other cases ───────────────────────────────────────────────────
            else -> {

                // Any action number outside the listed cases gets the same adapter refresh as case
                // 0, without a log entry.
                try {
                    if (!fragment.initialCardNumber.isNullOrEmpty()) {
                        fragment.hasInitialCard = true
                    }

                    with(fragment.virtualCardAdapter) {
                        // Same ten inputs and the same null defaults as case 0.
                        updateData(
                            fragment.virtualCardViewModel.visualInfos
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardListItems
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.activatedMap
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardDetails
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardImages
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorsById
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.profiles
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.colorIndexes
                                .value ?: hashMapOf(),
                            fragment.virtualCardViewModel.cardList
                                .value ?: emptyList(),
                            fragment.virtualCardViewModel.pendingIds
                                .value.isNullOrEmpty().not(),
                        )
                    }
                } catch (_: Exception) {}
            }
        }
    }
}
