/*
 * Runs one of several actions on a virtual card child fragment when invoked, picked by the caseId
 * fixed at construction. Cases 2, 3 and the fallback read the argument as a card id, and the
 * others ignore it. The actions read and replace state kept on the owner, such as
 * pCardDetailsSheet, the first-banner sheet, bottomPanelState and isRestoring. Most of the visible
 * work is setting view visibility and showing bottom sheets through owner.mFragmentManager. Every
 * call returns Unit.
 */
package app.ui

import android.view.View
import app.settings.AppLogger
import app.settings.DeviceUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo

// Handles one of several virtual card screen callbacks, chosen by caseId.
class VirtualCardActions(val owner: TransportCardChildFragment, val caseId: Int) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (caseId) {
            // The state text is hidden only when the state is stateOff but NFC has since been
            // turned on; otherwise it stays visible.
            0 -> {
                owner.logoView.setVisibility(View.VISIBLE)
                owner.cardStateDescription.setVisibility(
                    if (owner.nfcState == owner.stateOff && !DeviceUtils.isNfcTurnedOff()) View.INVISIBLE else View.VISIBLE
                )
                owner.blePayContainer.setVisibility(View.VISIBLE)
            }
            1 -> owner.loadBleTickets()
            2 -> {
                // The argument must be a non-null card id, because the !! below throws on null.
                val cardId = p1 as String?
                val fileLogger = DeviceUtils.logger
                AppLogger.log(fileLogger, "EDIT CARD", "CLICK")
                val pagerAdapter = owner.mVirtualCardBottomSheetDialogViewer
                val cardName = owner.virtualCardViewModel.getCardName(cardId!!)
                val mapVisualInfos = owner.virtualCardViewModel.visualInfos.value
                // A missing visual-info map or a missing entry for this card falls back to a
                // default VirtualCardVisualInfo. This way the edit dialog always gets a value.
                val visualInfo = if (mapVisualInfos == null) null else mapVisualInfos[cardId] as VirtualCardVisualInfo?
                val visualInfoNonNull = visualInfo ?: VirtualCardVisualInfo("", 0)
                pagerAdapter.showEditDialog(cardId, cardName, visualInfoNonNull)
            }
            3 -> {
                val cardId = p1 as String?
                if (cardId != null && !cardId.isEmpty()) {
                    val currentSheet = owner.pCardDetailsSheet
                    // A new details sheet is built only when none exists or the current one is not
                    // visible. A visible sheet is left in place, so repeated taps don't stack
                    // sheets.
                    if (currentSheet == null || !currentSheet.isVisible) {
                        try {
                            owner.pCardDetailsSheet?.dismiss()
                        } catch (e: Exception) {
                            // ignore
                        }
                        val cardName = owner.virtualCardViewModel.getCardName(cardId)
                        // The card details map must already be loaded and hold this id. Both the
                        // !! and the non-null cast throw otherwise.
                        val mapCardDetails = owner.virtualCardViewModel.cardDetails.value!!
                        val cardDetail = mapCardDetails[cardId] as PCardInfoDetail
                        val mapCardImages = owner.virtualCardViewModel.cardImages.value
                        val cardImage = if (mapCardImages == null) null else mapCardImages[cardId] as String?
                        val activity = owner.getActivity() as NewMainActivity
                        val tabIndex = activity.getCurrentTabIndex()
                        val detailsSheet = PCardDetailsBottomSheet(cardId, cardName, cardDetail, cardImage, tabIndex)
                        owner.pCardDetailsSheet = detailsSheet
                        detailsSheet.show(owner.mFragmentManager, "DrawerBottomSheetDialogFragment")
                    }
                }
            }
            4 -> {
                val fileLogger = DeviceUtils.logger
                AppLogger.log(fileLogger, "VIR_POS", "DATA UPDATE")
                owner.cardScroller.post(CardAnimRunnable(owner, 16))
                val adapter = owner.virtualCardAdapter
                // The tabs are shown only with two or more items. With 0 or 1 item, the tab layout
                // is GONE.
                owner.tabLayout.setVisibility(if (adapter.getItemCount() <= 1) View.GONE else View.VISIBLE)
                // Every item except the string "new" takes this branch.
                if (adapter.getItem(owner.cardScroller.getCurrentItem()) != "new") {
                    owner.buttonRestoreDescription.setVisibility(View.GONE)
                    val item = adapter.getItem(owner.cardScroller.getCurrentItem())
                    // The prefix test is case-sensitive. For example, "activate_12" passes true,
                    // while "Activate_12" passes false.
                    owner.updateCheckButton(item.startsWith("activate_", false))
                } else {
                    // On the "new" item, an open warning panel is slid down before the card
                    // controls are hidden.
                    if (owner.bottomPanelState == PanelState.SHOW) {
                        owner.slideDownWarning(false)
                    }
                    owner.buttonBalance.setVisibility(View.INVISIBLE)
                    owner.blePayContainer.setVisibility(View.GONE)
                    owner.logoView.setVisibility(View.INVISIBLE)
                    owner.staticStateLogo.setVisibility(View.INVISIBLE)
                    owner.cardStateWarningDescription.setVisibility(View.INVISIBLE)
                    owner.cardStateDescription.setVisibility(View.INVISIBLE)
                    owner.buttonRestoreDescription.setVisibility(View.GONE)
                    // When a warning was shown, the panel is reset to HIDE with payment-history
                    // text and default buttons, then slid up again. The warning button is visible
                    // only in test builds.
                    if (owner.isWarningShown) {
                        owner.warningContainer?.setVisibility(View.GONE)
                        owner.bottomPanelState = PanelState.HIDE
                        owner.buttonBalance.setBackgroundResource(R.drawable.background_button)
                        owner.buttonBalance.setText(owner.getString(R.string.more))
                        owner.buttonWarning.setBackgroundResource(R.drawable.background_button)
                        owner.buttonWarning.setText(owner.getString(R.string.more))
                        owner.buttonWarning.setVisibility(if (App.isTestBuild) View.VISIBLE else View.GONE)
                        owner.warningMessageText.setText(owner.getString(R.string.payment_history_description))
                        AppLogger.log(fileLogger, "VIRTUAL_WARNING_UP", "3")
                        owner.slideUpWarning()
                    }
                }
            }
            5 -> {
                // Clears the card state and the restoring flag before any banner decision, so both
                // happen even when no new banner is shown.
                owner.virtualCardViewModel.resetCardState()
                owner.isRestoring = false
                // A replacement banner is created only when the current one is not visible.
                // Dismissing the hidden old one may throw, and that exception is ignored.
                if (!owner.mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible) {
                    try {
                        owner.mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss()
                    } catch (e: Exception) {
                        // ignore
                    }
                    val activity = owner.getActivity() as NewMainActivity
                    val tabIndex = activity.getCurrentTabIndex()
                    owner.mVirtualCardFirstBannerBottomSheetDialogFragment = VirtualCardFirstBannerBottomSheet(tabIndex)
                    // The new banner reports success through ArgRunnable case 4.
                    owner.mVirtualCardFirstBannerBottomSheetDialogFragment.setOnSuccessResultListener(ArgRunnable(owner, 4))
                    owner.mVirtualCardFirstBannerBottomSheetDialogFragment.show(owner.mFragmentManager, "VirtualCardFirstBannerBottomSheetDialogFragment")
                }
            }
            6 -> owner.updateWarningPosition()
            else -> {
                // The fallback requires a non-null String argument, because this cast throws
                // otherwise.
                val cardId = p1 as String
                // The card is opened only in test builds while the balance button is clickable.
                // The parent must be a TransportCardFragment, and its state is reset before
                // openCard runs.
                if (App.isTestBuild && owner.buttonBalance.isClickable()) {
                    val parentFragment = owner.requireParentFragment() as TransportCardFragment
                    TransportCardFragment.resetCardState(parentFragment)
                    owner.virtualCardViewModel.openCard(owner.requireActivity(), cardId)
                }
            }
        }
        // Returns Unit in every case, so callers get no result from it.
        return Unit
    }
}
