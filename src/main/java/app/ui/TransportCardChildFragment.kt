/*
 * Shows the user's virtual cards in a swipeable ViewPager2, with an animated NFC status indicator
 * and a bottom warning panel whose text, logo and buttons depend on the selected card's status,
 * number, expiry and deposit. onCreateView binds the views, builds the adapter and the five
 * animated drawables, and subscribes to the activity-scoped VirtualCardViewModel. It then
 * positions the pager, picks the NFC visuals, calls updateCheckButton and may show a one-off
 * dialog. The panel's lifecycle lives in bottomPanelState, which slideUpWarning, slideDownWarning
 * and stopWarningAnimations read and change, partly through runnables delayed on the main looper.
 * The NFC indicator state lives in the integer nfcState, which changes only through
 * updateNfcState. The selected card id is always read from the regional preference group under
 * "virtual-card-selected".
 */
package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import app.adapters.VirtualCardAdapter
import app.settings.ActivityUtils
import app.settings.MoneyFormatter
import app.settings.AppConfig
import app.settings.DateFormatSettings
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.tasks.DeferredRunnable
import app.util.AndroidUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.settings.SecureSettings
import ru.cyvezo.transport.R
import android.content.Context

/**
 * The constructor flags steer start-up. isTransportParent and isFromTransportCard decide whether
 * the parent TransportCardFragment hides its card info. scrollToLast and activateNumber choose the
 * first pager page. A non-empty initialCardId is passed to selectCard at the end of onCreateView.
 */
class TransportCardChildFragment(
    val isTransportParent: Boolean,
    val isFromTransportCard: Boolean,
    val initialCardId: String?,
    val scrollToLast: Boolean,
    val activateNumber: String?
) : HiltBaseFragment() {

    /**
     * Kept so showBlePayDialog can skip opening a second dialog while one is visible, and can
     * dismiss a stale one before creating a new one.
     */
    var bleDialog: BleVCardDialogFragment? = null
    var isRestoring = false
    lateinit var buttonBalance: Button
    lateinit var tabLayout: TabLayout
    /**
     * Set to true once the NFC-off dialog has been shown, so onCreateView of the same instance
     * does not show it again.
     */
    var isBannerShown = false
    lateinit var virtualCardAdapter: VirtualCardAdapter
    lateinit var compositePageTransformer: CompositePageTransformer
    lateinit var cardStateDescription: TextView
    lateinit var cardStateWarningDescription: TextView
    /**
     * Both bottom sheets are replaced by fresh instances each time they are shown again, so these
     * fields always hold the most recent sheet.
     */
    lateinit var mVirtualCardFirstBannerBottomSheetDialogFragment: VirtualCardFirstBannerBottomSheet
    lateinit var mVirtualCardContinueBottomSheetDialogFragment: VirtualCardContinueSheet

    /**
     * Each drawable is created once in onCreateView, assigned to the matching ImageView and given
     * an NfcAnimationCallback with its own id.
     */
    lateinit var animNFCSearch: AnimatedVectorDrawableCompat
    lateinit var animNFCTransition: AnimatedVectorDrawableCompat
    lateinit var animNFCRead: AnimatedVectorDrawableCompat
    lateinit var animNFCFail: AnimatedVectorDrawableCompat
    lateinit var animNFCSuccess: AnimatedVectorDrawableCompat

    lateinit var nfcSearchImageView: ImageView
    lateinit var nfcTransitionImageView: ImageView
    lateinit var nfcReadImageView: ImageView
    lateinit var nfcFailImageView: ImageView
    lateinit var nfcSuccessImageView: ImageView
    /**
     * No animated drawable is assigned to this view; it stays a static image that is toggled only
     * by visibility.
     */
    lateinit var nfcOffImageView: ImageView
    lateinit var staticStateLogo: ImageView

    /**
     * cancelDialogs dismisses these three dialogs from onDestroy, with each dismiss guarded on its
     * own.
     */
    var mainDialog: PromoDialog? = null
    var backgroundWarningDialog: PromoDialog? = null
    var firstRunDialog: PromoDialog? = null
    /**
     * The two animations are cancelled together in stopWarningAnimations. slideDownAnimation is
     * reloaded on every slideDownWarning call.
     */
    var slideUpAnimation: Animation? = null
    var slideDownAnimation: Animation? = null
    lateinit var cardScroller: ViewPager2
    lateinit var logoView: View
    lateinit var buttonRestoreDescription: TextView
    lateinit var pagerAdapter: CardBalancePagerAdapter
    lateinit var mFragmentManager: FragmentManager
    /**
     * When the selected card id is empty, updateCheckButton rebuilds the "add card" warning only
     * if this flag is true.
     */
    var isWarningShown = false
    /**
     * Nullable, so every access goes through ?. or a null check. updateWarningPosition returns
     * early while it is null.
     */
    var warningContainer: View? = null
    lateinit var warningMessageText: TextView
    lateinit var buttonWarning: Button
    lateinit var blePayContainer: View
    lateinit var bleTouchFrame: View
    lateinit var bleVcardPayTicket: View

    /**
     * The first model is scoped to this fragment. The others use activityViewModels, so the same
     * instances are shared with other fragments of the hosting activity.
     */
    val mVirtualCardFragmentViewModel: VirtualCardFragmentViewModel by viewModels()
    val sharedCardInfoViewModel: SharedCardInfoViewModel by activityViewModels()
    val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()
    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()
    val bleVCardTicketViewModel: BleVCardTicketViewModel by activityViewModels()
    val sharedVirtualCardIssueViewModel: SharedVirtualCardIssueViewModel by activityViewModels()

    /**
     * Becomes false when the NFC-off visuals are shown. The next onResume that sees it false calls
     * ActivityUtils.refreshNfc once and sets it back to true.
     */
    var isResumeChecked = true
    /**
     * Panel lifecycle. slideDownWarning moves it to SLIDEDOWN. stopWarningAnimations resets
     * SLIDEUP to HIDE. slideUpWarning acts only from HIDE or SLIDEDOWN. updateCheckButton slides
     * the panel down only when it is SHOW.
     */
    var bottomPanelState = PanelState.HIDE
    var isCardScrollEnabled = true

    /**
     * NFC indicator states compared against nfcState. The value 0, the initial value, is the
     * search state handled by the first branch of updateNfcState.
     */
    val nfcStateSuccess = 3
    val stateTransition = 2
    val stateReading = 1
    val nfcStateOff = -1
    val nfcStateFail = -2
    var nfcState = 0

    /**
     * No-argument constructor with every flag off and both ids null, giving the same behaviour as
     * opening the screen with no extra instructions.
     */
    constructor() : this(false, false, null, false, null)

    /**
     * Does nothing while NFC is enabled. Otherwise it hides every animated image, shows the static
     * off image and the disabled text, and records the off state so later updates compare against
     * it.
     */
    fun showNfcDisabled() {
        if (!DeviceUtils.isNfcEnabled) {
            isResumeChecked = false
            nfcSearchImageView.visibility = View.INVISIBLE
            nfcTransitionImageView.visibility = View.INVISIBLE
            nfcReadImageView.visibility = View.INVISIBLE
            nfcSuccessImageView.visibility = View.INVISIBLE
            nfcFailImageView.visibility = View.INVISIBLE
            nfcOffImageView.visibility = View.VISIBLE
            cardStateDescription.text = getString(R.string.nfc_disabled_description)
            updateNfcState(nfcStateOff)
        }
    }

    /**
     * Rebuilds the button, logos and warning panel for the current pager page. forActivate is true
     * when the page's adapter item starts with "activate_". Every branch starts from a panel that
     * is hidden or sliding down, sets texts and visibilities, and then may call slideUpWarning.
     */
    fun updateCheckButton(forActivate: Boolean) {
        val logger = DeviceUtils.logger
        logger.log("VIR_POS", "updateCheckButton start")
        // Cancelling first resets a half-finished slide-up to HIDE, and slideDownWarning then
        // animates a shown panel away. Together they leave bottomPanelState at HIDE or SLIDEDOWN,
        // both of which slideUpWarning accepts.
        stopWarningAnimations()
        slideDownWarning(false)

        // Activation page: warning-coloured activate buttons, the activate logo and description,
        // and the panel slid up, regardless of any stored selection.
        if (forActivate) {
            logger.log("VIR_POS", "card for activate")
            buttonBalance.visibility = View.VISIBLE
            blePayContainer.visibility = View.GONE

            buttonBalance.text = getString(R.string.virtual_card_activate_button)
            buttonBalance.setBackgroundResource(R.drawable.button_background_warning)

            buttonWarning.text = getString(R.string.virtual_card_activate_button)
            buttonWarning.setBackgroundResource(R.drawable.button_background_warning)

            // These lines settle the final state of this branch: the balance button is kept
            // invisible and only the warning button is visible.
            buttonBalance.visibility = View.INVISIBLE
            buttonWarning.visibility = View.VISIBLE

            logoView.visibility = View.INVISIBLE
            cardStateDescription.visibility = View.INVISIBLE

            warningMessageText.text = getString(R.string.virtual_card_activate_message)
            staticStateLogo.setImageResource(R.drawable.card_state_logo_activate)
            staticStateLogo.visibility = View.VISIBLE

            cardStateWarningDescription.visibility = View.VISIBLE
            cardStateWarningDescription.text = getString(R.string.virtual_card_activate_description)
            logger.log("VIRTUAL_WARNING_UP", "6")
            slideUpWarning()

            // Outside test builds both buttons are hidden again after all the settings above, so
            // only the texts and logo remain.
            if (!App.isTestBuild) {
                buttonBalance.visibility = View.INVISIBLE
                buttonWarning.visibility = View.GONE
            }
            return
        }

        logger.log("VIR_POS", "card not for activate")

        // The selected card id comes from the preference group named for the current region, with
        // "" as the default when nothing is selected.
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val vid = AndroidUtils.getStringPref(regionalVCardGroupName, 0, "virtual-card-selected", "")
        // No card selected: every card-specific view is hidden. The "add card" warning is rebuilt
        // and slid up only when isWarningShown is true.
        if (vid.isEmpty()) {
            logger.log("VIR_POS", "vid null or empty")

            slideDownWarning(false)
            buttonBalance.visibility = View.INVISIBLE
            blePayContainer.visibility = View.GONE
            logoView.visibility = View.INVISIBLE
            staticStateLogo.visibility = View.INVISIBLE
            cardStateWarningDescription.visibility = View.INVISIBLE
            cardStateDescription.visibility = View.INVISIBLE
            buttonRestoreDescription.visibility = View.GONE
            if (isWarningShown) {
                warningContainer?.visibility = View.GONE
                bottomPanelState = PanelState.HIDE
                buttonBalance.setBackgroundResource(R.drawable.button_background_primary)
                buttonBalance.text = getString(R.string.virtual_card_add_button)

                buttonWarning.setBackgroundResource(R.drawable.button_background_primary)
                buttonWarning.text = getString(R.string.virtual_card_add_button)
                // The add-card button inside the panel appears only in test builds.
                buttonWarning.visibility = if (App.isTestBuild) View.VISIBLE else View.GONE
                warningMessageText.text = getString(R.string.virtual_card_none_selected)
                logger.log("VIRTUAL_WARNING_UP", "2")
                slideUpWarning()
            }
        } else {
            logger.log("VIR_POS", "vid ok")
            logger.log(
                "VIR_POS",
                "$vid | Status = ${virtualCardViewModel.getCardStatus(vid)} | Number = ${virtualCardViewModel.cards.value?.get(vid)?.number}"
            )

            // Leaves as soon as the state of the warning panel has been set
            run updateState@{
                // The nested checks apply only to status 200 with a non-empty card number. Any
                // other status, or a missing number, falls out of this if into the generic warning
                // built further down.
                if (virtualCardViewModel.getCardStatus(vid) == 200) {
                    val cardNumber = virtualCardViewModel.cards.value?.get(vid)?.number
                    if (!cardNumber.isNullOrEmpty()) {
                        logger.log("STATE", "0")

                        // The balance button is shown and the BLE pay container follows its
                        // feature flag. The branches below may still override both.
                        buttonBalance.visibility = View.VISIBLE
                        blePayContainer.visibility =
                            if (FeatureFlags.isBlePayEnabled()) View.VISIBLE else View.GONE

                        // With a session present, App.isRegistered is queried, and an exception
                        // leaves isBanned false. A missing session or a true result skips to the
                        // pin-logo layout after this block.
                        if (!virtualCardViewModel.isSessionMissing(vid)) {
                            var isBanned = false
                            try {
                                isBanned = App.isRegistered(vid)
                            } catch (e: Exception) {
                            }
                            if (!isBanned) {
                                logger.log("STATE", "2")

                                // Expired card: the issue-new button is warning-coloured. The
                                // panel's button is shown only when card issuing is enabled, and
                                // BLE pay is hidden.
                                if (virtualCardViewModel.getExpDateStatus(vid) == VirtualCardExpDateStatus.EXPIRED) {
                                    buttonBalance.text = getString(R.string.virtual_card_issue_new_button)
                                    buttonBalance.setBackgroundResource(R.drawable.button_background_warning)

                                    buttonWarning.text = getString(R.string.virtual_card_issue_new_button)
                                    buttonWarning.setBackgroundResource(R.drawable.button_background_warning)

                                    buttonBalance.visibility = View.INVISIBLE
                                    blePayContainer.visibility = View.GONE
                                    buttonWarning.visibility =
                                        if (FeatureFlags.isVirtualCardIssueEnabled()) View.VISIBLE else View.GONE

                                    logoView.visibility = View.INVISIBLE
                                    cardStateDescription.visibility = View.INVISIBLE
                                    // If reformatting the expiry date or formatting the message
                                    // throws, the panel is not slid up, and it is slid down only
                                    // when it is in SHOW.
                                    try {
                                        warningMessageText.text = String.format(
                                            getString(R.string.virtual_card_expired_on),
                                            SecureSettings.reformatDate(virtualCardViewModel.getExpDate(vid), DateFormatSettings.sourceFormat(), DateFormatSettings.displayFormat())
                                        )

                                        staticStateLogo.setImageResource(R.drawable.card_state_logo_activate)
                                        staticStateLogo.visibility = View.VISIBLE

                                        cardStateWarningDescription.visibility = View.VISIBLE
                                        cardStateWarningDescription.text = getString(R.string.virtual_card_expired_description)
                                        logger.log("VIRTUAL_WARNING_UP", "6")
                                        slideUpWarning()
                                    } catch (e: Exception) {
                                        if (bottomPanelState == PanelState.SHOW) slideDownWarning(false)
                                    }
                                    return@updateState
                                }

                                // Usable card: primary check-balance buttons, and the animated
                                // logo area instead of the static state logo.
                                buttonBalance.text = getString(R.string.check_balance_button)
                                buttonBalance.setBackgroundResource(R.drawable.button_background_primary)

                                buttonWarning.text = getString(R.string.check_balance_button)
                                buttonWarning.setBackgroundResource(R.drawable.button_background_primary)

                                logoView.visibility = View.VISIBLE
                                // The description is hidden only when nfcState still says off
                                // while NFC is now enabled, which is a stale off state. In every
                                // other case it is visible.
                                cardStateDescription.visibility =
                                    if (nfcState == nfcStateOff && DeviceUtils.isNfcEnabled) View.INVISIBLE else View.VISIBLE
                                staticStateLogo.visibility = View.INVISIBLE
                                cardStateWarningDescription.visibility = View.INVISIBLE

                                // LIMITED expiry keeps the card usable but slides up a warning
                                // with the date up to which the card is limited. BLE pay stays
                                // available when its flag is on.
                                if (virtualCardViewModel.getExpDateStatus(vid) == VirtualCardExpDateStatus.LIMITED) {
                                    buttonBalance.visibility = View.INVISIBLE
                                    blePayContainer.visibility =
                                        if (FeatureFlags.isBlePayEnabled()) View.VISIBLE else View.GONE
                                    buttonWarning.visibility = View.VISIBLE
                                    warningMessageText.text = String.format(
                                        getString(R.string.virtual_card_limited_until),
                                        SecureSettings.reformatDate(virtualCardViewModel.getExpDate(vid), DateFormatSettings.sourceFormat(), DateFormatSettings.displayFormat())
                                    )
                                    logger.log("VIRTUAL_WARNING_UP", "7")
                                    slideUpWarning()
                                    return@updateState
                                }
                                // Neither expired nor limited, so no warning is needed. The panel
                                // is slid down only if it is in SHOW.
                                if (bottomPanelState == PanelState.SHOW) slideDownWarning(false)
                                return@updateState
                            }
                        }

                        // Reached for status 200 with a number when the session is missing or
                        // App.isRegistered returned true. It shows the pin logo with the blocked
                        // texts; test builds use the variants with actions.
                        logger.log("STATE", "1")

                        blePayContainer.visibility = View.GONE
                        buttonBalance.text = getString(R.string.check_balance_button)
                        buttonBalance.setBackgroundResource(R.drawable.button_background_primary)

                        buttonWarning.text = getString(R.string.check_balance_button)
                        buttonWarning.setBackgroundResource(R.drawable.button_background_primary)

                        buttonBalance.visibility = View.INVISIBLE
                        buttonWarning.visibility = View.GONE

                        logoView.visibility = View.INVISIBLE
                        cardStateDescription.visibility = View.INVISIBLE
                        warningMessageText.text = getString(
                            if (App.isTestBuild) {
                                R.string.virtual_card_blocked_message_actions
                            } else {
                                R.string.virtual_card_blocked_message
                            }
                        )
                        staticStateLogo.setImageResource(R.drawable.card_state_logo_pin)
                        staticStateLogo.visibility = View.VISIBLE

                        cardStateWarningDescription.visibility = View.VISIBLE
                        cardStateWarningDescription.text = getString(
                            if (App.isTestBuild) {
                                R.string.virtual_card_blocked_description_actions
                            } else {
                                R.string.virtual_card_blocked_description
                            }
                        )
                        logger.log("VIRTUAL_WARNING_UP", "5")
                        slideUpWarning()
                        return@updateState
                    }
                }

                // Generic warning for every case not handled above. The message, logo and
                // description are each chosen by calling getCardStatus again.
                blePayContainer.visibility = View.GONE
                buttonBalance.visibility = View.INVISIBLE
                buttonBalance.setBackgroundResource(R.drawable.button_background_warning)
                logoView.visibility = View.INVISIBLE
                cardStateDescription.visibility = View.INVISIBLE

                warningMessageText.text = when (virtualCardViewModel.getCardStatus(vid)) {
                    -1, 0 -> {
                        // For statuses -1 and 0, a card that has a number asks for a PIN, and a
                        // card without one reports that it has not been issued.
                        val holografNum = virtualCardViewModel.cards.value?.get(vid)?.number
                        if (!holografNum.isNullOrEmpty()) getString(R.string.virtual_card_pin_required_message) else getString(R.string.virtual_card_not_issued_message)
                    }
                    // Statuses 1 and 2 with a number depend on the deposit. For example, if
                    // getMissingDeposit returns 0 or less, the card is ready, and the ready text
                    // varies with the top-up and BLE flags. A missing deposit entry, or a positive
                    // value, falls back to the PIN message.
                    1, 2 -> {
                        val holografNum = virtualCardViewModel.cards.value?.get(vid)?.number
                        if (!holografNum.isNullOrEmpty()) {
                            // A null cardDeposits value, or no entry for this id, counts as not
                            // ready.
                            val minDeposit = virtualCardViewModel.cardDeposits.value?.get(vid)
                            if (minDeposit != null && virtualCardViewModel.getMissingDeposit(minDeposit) <= 0) {
                                if (FeatureFlags.isTopUpEnabled() && FeatureFlags.isBlePayEnabled()) {
                                    getString(R.string.virtual_card_ready_topup_ble_message)
                                } else if (FeatureFlags.isTopUpEnabled()) {
                                    getString(R.string.virtual_card_ready_topup_message)
                                } else {
                                    getString(R.string.virtual_card_ready_message)
                                }
                            } else {
                                getString(R.string.virtual_card_pin_required_message)
                            }
                        } else {
                            // Without a card number the message only changes with the feature
                            // flags: top-up plus BLE, top-up only, or neither.
                            if (FeatureFlags.isTopUpEnabled() && FeatureFlags.isBlePayEnabled()) {
                                getString(R.string.virtual_card_no_number_topup_ble_message)
                            } else if (FeatureFlags.isTopUpEnabled()) {
                                getString(R.string.virtual_card_no_number_topup_message)
                            } else {
                                getString(R.string.virtual_card_no_number_message)
                            }
                        }
                    }
                    -2, 3 -> String.format(
                        getString(R.string.virtual_card_min_deposit_message),
                        MoneyFormatter.formatAmount(requireActivity(), FeatureFlags.getMinimalTripLimit())
                    )
                    else -> getString(
                        if (App.isTestBuild) {
                            R.string.virtual_card_blocked_message_actions
                        } else {
                            R.string.virtual_card_blocked_message
                        }
                    )
                }
                // Only statuses -2 and 3 use the limit logo; every other status shown here uses
                // the pin logo.
                staticStateLogo.setImageResource(
                    when (virtualCardViewModel.getCardStatus(vid)) {
                        -2, 3 -> R.drawable.card_state_logo_limit
                        else -> R.drawable.card_state_logo_pin
                    }
                )
                staticStateLogo.visibility = View.VISIBLE

                cardStateWarningDescription.visibility = View.VISIBLE
                // The description mirrors the message choice: -2 and 3 give the limit text, -1 and
                // 0 the PIN text, and 1 and 2 repeat the number and deposit test used for the
                // message.
                cardStateWarningDescription.text = when (virtualCardViewModel.getCardStatus(vid)) {
                    -2 -> getString(R.string.virtual_card_limit_description)
                    -1, 0 -> getString(R.string.virtual_card_pin_description)
                    1, 2 -> {
                        val holografNum = virtualCardViewModel.cards.value?.get(vid)?.number
                        if (!holografNum.isNullOrEmpty()) {
                            val minDeposit = virtualCardViewModel.cardDeposits.value?.get(vid)
                            if (minDeposit != null && virtualCardViewModel.getMissingDeposit(minDeposit) <= 0) {
                                getString(R.string.virtual_card_ready_description)
                            } else {
                                getString(R.string.virtual_card_pin_description)
                            }
                        } else {
                            getString(R.string.virtual_card_no_number_description)
                        }
                    }
                    3 -> getString(R.string.virtual_card_limit_description)
                    else -> if (App.isTestBuild) {
                        getString(R.string.virtual_card_blocked_description_actions)
                    } else {
                        getString(R.string.virtual_card_blocked_description)
                    }
                }
                logger.log("VIRTUAL_WARNING_UP", "8")
                slideUpWarning()
            }

            // Runs after every return@updateState, because that label leaves only the run block.
            // In non-test builds both buttons therefore end up hidden whatever the branch chose.
            if (!App.isTestBuild) {
                buttonBalance.visibility = View.INVISIBLE
                buttonWarning.visibility = View.GONE
            }
        }
    }

    /**
     * Returns without any change while the read animation is running, so a read in progress keeps
     * its visuals.
     */
    fun startNfcSearchAnimation() {
        if (!animNFCRead.isRunning) {
            nfcSearchImageView.visibility = View.VISIBLE
            nfcTransitionImageView.visibility = View.INVISIBLE
            nfcReadImageView.visibility = View.INVISIBLE
            nfcSuccessImageView.visibility = View.INVISIBLE
            nfcFailImageView.visibility = View.INVISIBLE
            nfcOffImageView.visibility = View.INVISIBLE
            animNFCSearch.start()
        }
    }

    /**
     * Unlike startNfcSearchAnimation, this always switches to the search visuals. It also posts a
     * CardAnimRunnable, which runs on the view's thread after the current work.
     */
    fun showNfcSearch() {
        nfcSearchImageView.post(CardAnimRunnable(this, 14))
        nfcSearchImageView.visibility = View.VISIBLE
        animNFCSearch.start()
        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.INVISIBLE
    }

    /**
     * A no-op when the panel is already hidden. Otherwise it marks SLIDEDOWN and plays a 150 ms
     * slide-down. It hides the panel button at once and, 100 ms later, runs a ViewUpdateRunnable
     * that receives needStartTicketsLoading.
     */
    fun slideDownWarning(needStartTicketsLoading: Boolean) {
        if (bottomPanelState == PanelState.HIDE) return
        DeviceUtils.logger.log("ANIM", "DOWNFAST | ${bottomPanelState.name}")

        stopWarningAnimations()
        bottomPanelState = PanelState.SLIDEDOWN
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.warning_slide_down)
        slideDownAnimation = animation
        animation?.duration = 150L
        warningContainer?.startAnimation(slideDownAnimation)
        buttonWarning.visibility = View.GONE
        Handler(Looper.getMainLooper()).postDelayed(ViewUpdateRunnable(2, this, needStartTicketsLoading), 100L)
    }

    /**
     * Only a hidden panel, or one sliding down, schedules the slide-up runnable 100 ms later. From
     * SLIDEUP or SHOW the call has no effect.
     */
    fun slideUpWarning() {
        DeviceUtils.logger.log("ANIM", "UP | ${bottomPanelState.name}")
        val state = bottomPanelState
        if (state == PanelState.HIDE || state == PanelState.SLIDEDOWN) {
            Handler(Looper.getMainLooper()).postDelayed(CardAnimRunnable(this, 13), 100L)
        }
    }

    /**
     * The dialog can be cancelled. The positive listener receives the card id and the dialog; the
     * negative listener receives only the dialog.
     */
    fun showConfirmDialog(cardId: String) {
        val customDialog = PromoDialog(requireContext())
        customDialog.setCancelable(true)
        customDialog.setTitle(getString(R.string.virtual_card_confirm_title))
        customDialog.setPositiveButton(
            getString(R.string.confirm_dialog_ok),
            ConfirmClickListener(this, 8, cardId, customDialog),
            null
        )
        customDialog.setNegativeButton(
            getString(R.string.confirm_dialog_cancel), DialogClickListener(customDialog, 10), null
        )
        customDialog.show()
    }

    /**
     * From Android 12 (S) on, a missing scan, connect, legacy Bluetooth or location permission
     * triggers the activity's permission request. On older versions only BLUETOOTH_ADMIN is
     * checked at that stage. Each request returns at once, so the dialog opens only after the
     * final check passes.
     */
    fun requestBlePermissions() {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                (requireActivity() as NewMainActivity).requestBluetoothPermissions()
                return
            }
        }
        if (sdkInt < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_ADMIN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                (requireActivity() as NewMainActivity).requestBluetoothPermissions()
                return
            }
        }
        // The shared final check covers legacy Bluetooth plus fine and coarse location. When it
        // passes, showBlePayDialog runs; otherwise permissions are requested from the activity.
        if (ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            showBlePayDialog()
            return
        }
        (requireActivity() as NewMainActivity).requestBluetoothPermissions()
    }

    /**
     * A panel that is sliding up is hidden on the spot and its state reset to HIDE. A panel that
     * is sliding down keeps its state. Both animations are then cancelled.
     */
    fun stopWarningAnimations() {
        if (bottomPanelState == PanelState.SLIDEUP) {
            warningContainer?.visibility = View.GONE
            buttonWarning.visibility = View.GONE
            bottomPanelState = PanelState.HIDE
        }
        slideDownAnimation?.cancel()
        slideUpAnimation?.cancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Marks the screen as not active while the view is being built.
        virtualCardViewModel.isScreenActive = false

        val view: View = inflater.inflate(R.layout.fragment_transport_card_child, container, false)
        val mainContainer: View = view.findViewById(R.id.mainContainer)

        // On Android 15 (VANILLA_ICE_CREAM) and later, the main container gets bottom padding
        // equal to the system-bar inset. A missing current activity or missing insets make the
        // padding 0 through the catch and elvis defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val insetsBottom = try {
                val activity = App.currentActivity!!
                val decorView = activity.window.decorView
                ViewCompat.getRootWindowInsets(decorView)?.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )?.bottom ?: 0
            } catch (e: Exception) {
                0
            }
            mainContainer.setPadding(0, 0, 0, insetsBottom)
        }

        val hideWarningClickArea = view.findViewById<View>(R.id.hideWarningClickArea)
        hideWarningClickArea.setOnClickListener(FragmentClickListener(this, 0))

        blePayContainer = view.findViewById(R.id.blePayContainer)
        // BLE pay starts hidden; updateCheckButton later decides whether to show it.
        blePayContainer.visibility = View.GONE

        bleTouchFrame = view.findViewById(R.id.bleTouchFrame)
        bleTouchFrame.setOnClickListener(FragmentClickListener(this, 1))

        bleVcardPayTicket = view.findViewById(R.id.bleVcardPayTicket)
        bleVcardPayTicket.setOnClickListener(FragmentClickListener(this, 4))

        bleTouchFrame.setOnTouchListener(FragmentTouchListener(this, 0))
        bleVcardPayTicket.setOnTouchListener(FragmentTouchListener(this, 1))

        warningContainer = view.findViewById(R.id.warningContainer)
        warningMessageText = view.findViewById(R.id.warningMessageText)

        // The adapter is built from the cardList value current at this moment; later changes
        // arrive through the observers registered below.
        virtualCardAdapter =
            VirtualCardAdapter(requireContext(), false, virtualCardViewModel.cardList.value, false)

        nfcSearchImageView = view.findViewById<View>(R.id.nfcSearchImageView) as ImageView

        nfcTransitionImageView = view.findViewById<View>(R.id.nfcTransitionImageView) as ImageView

        nfcReadImageView = view.findViewById<View>(R.id.nfcReadImageView) as ImageView

        nfcSuccessImageView = view.findViewById<View>(R.id.nfcSuccessImageView) as ImageView

        nfcFailImageView = view.findViewById<View>(R.id.nfcFailImageView) as ImageView

        nfcOffImageView = view.findViewById<View>(R.id.nfcOffImageView) as ImageView

        staticStateLogo = view.findViewById<View>(R.id.staticStateLogo) as ImageView

        cardStateDescription = view.findViewById<View>(R.id.cardStateDescription) as TextView

        cardStateWarningDescription =
            view.findViewById<View>(R.id.cardStateWarningDescription) as TextView

        // Bottom sheets and the BLE dialog are shown with the child fragment manager, so they
        // belong to this fragment rather than to the activity.
        mFragmentManager = childFragmentManager

        pagerAdapter = CardBalancePagerAdapter(
            childFragmentManager, (activity as NewMainActivity).getThemeColor(),
            favoriteCardsViewModel, requireContext()
        )

        mVirtualCardFirstBannerBottomSheetDialogFragment =
            VirtualCardFirstBannerBottomSheet((activity as NewMainActivity).getThemeColor())

        mVirtualCardContinueBottomSheetDialogFragment =
            VirtualCardContinueSheet((activity as NewMainActivity).getThemeColor())

        // AnimatedVectorDrawableCompat.create returns null when the resource cannot be inflated,
        // and the !! then throws from onCreateView.
        animNFCSearch =
            AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.nfc_anim_search)!!
        animNFCTransition =
            AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.nfc_anim_transition)!!
        animNFCRead =
            AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.nfc_anim_read)!!
        animNFCSuccess =
            AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.nfc_anim_success)!!
        animNFCFail =
            AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.nfc_anim_fail)!!

        // Set the animated vector to the ImageView
        nfcSearchImageView.setImageDrawable(animNFCSearch)
        nfcReadImageView.setImageDrawable(animNFCRead)
        nfcTransitionImageView.setImageDrawable(animNFCTransition)
        nfcSuccessImageView.setImageDrawable(animNFCSuccess)
        nfcFailImageView.setImageDrawable(animNFCFail)

        // Every animated image starts invisible; showNfcSearch or showNfcDisabled later in this
        // method picks the visible one.
        nfcSearchImageView.visibility = View.INVISIBLE
        nfcTransitionImageView.visibility = View.INVISIBLE

        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.INVISIBLE

        animNFCSearch.registerAnimationCallback(NfcAnimationCallback(this, 1))
        animNFCTransition.registerAnimationCallback(NfcAnimationCallback(this, 2))
        animNFCRead.registerAnimationCallback(NfcAnimationCallback(this, 3))
        animNFCSuccess.registerAnimationCallback(NfcAnimationCallback(this, 4))
        animNFCFail.registerAnimationCallback(NfcAnimationCallback(this, 0))

        // This observer and the ones below use viewLifecycleOwner, so they stop when the view is
        // destroyed, even though the model outlives it.
        virtualCardViewModel.nfcStateEvents.observe(viewLifecycleOwner, FragmentObserver(this, 17))

        tabLayout = view.findViewById(R.id.tabLayout)

        logoView = view.findViewById(R.id.logoView)

        cardScroller = view.findViewById(R.id.cardScroller)
        // Clipping is turned off and three offscreen pages are kept, so neighbouring cards are
        // drawn beside the current one, where CardPageTransformer can place them.
        cardScroller.clipToPadding = false
        cardScroller.clipChildren = false
        cardScroller.offscreenPageLimit = 3

        compositePageTransformer = CompositePageTransformer()
        compositePageTransformer.addTransformer(CardPageTransformer(3))
        cardScroller.setPageTransformer(compositePageTransformer)
        cardScroller.adapter = virtualCardAdapter
        cardScroller.isUserInputEnabled = true

        try {
            // ViewPager2 holds its RecyclerView as its first child; turning off overscroll there
            // removes the edge glow. If the cast yields null, the setting is simply skipped.
            val recyclerView = cardScroller.getChildAt(0) as? RecyclerView
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
        } catch (e: Exception) {
        }

        cardScroller.registerOnPageChangeCallback(CardPageChangeCallback(this, 3))

        // Adapter actions are routed back to this fragment through FragmentCallback, each with its
        // own numeric id.
        virtualCardAdapter.onActivateClick = FragmentCallback(this, 5)
        virtualCardAdapter.onRemoveClick = FragmentCallback(this, 6)
        virtualCardAdapter.onRenameClick = FragmentCallback(this, 7)
        virtualCardAdapter.onCardSelected = FragmentCallback(this, 8)
        virtualCardAdapter.onAddClick = FragmentCallback(this, 2)
        virtualCardAdapter.onBlePayClick = FragmentCallback(this, 3)
        virtualCardAdapter.registerAdapterDataObserver(AdapterObserver(1))
        virtualCardAdapter.onTicketsClick = FragmentCallback(this, 4)

        virtualCardViewModel.cardIds.observe(viewLifecycleOwner, FragmentObserver(this, 0))
        virtualCardViewModel.cardColors.observe(viewLifecycleOwner, FragmentObserver(this, 1))
        virtualCardViewModel.bruteForceMap.observe(viewLifecycleOwner, FragmentObserver(this, 2))
        virtualCardViewModel.cardImages.observe(viewLifecycleOwner, FragmentObserver(this, 3))

        // Session and session-state updates are observed only while BLE tickets are enabled.
        if (FeatureFlags.isBleTicketsEnabled()) {
            virtualCardViewModel.sessions.observe(viewLifecycleOwner, FragmentObserver(this, 4))
            virtualCardViewModel.sessionStates.observe(viewLifecycleOwner, FragmentObserver(this, 5))
        }

        virtualCardViewModel.cardStatuses.observe(viewLifecycleOwner, FragmentObserver(this, 6))

        tabLayout = view.findViewById(R.id.tabLayout)
        // The pager is positioned only when there is more than one item. scrollToLast picks the
        // last page. Otherwise activateNumber picks "activate_<number>", and the stored selection
        // is used as a fallback. For example, with items [a, b, activate_12] and number 12 the
        // position is 2; with number 99 indexOf gives -1 and getSelectedCardPosition is used.
        if (virtualCardAdapter.itemCount > 1) {
            isCardScrollEnabled = true
            DeviceUtils.logger.log("CARD-SCROLLER", "SET 2")
            val position: Int
            if (scrollToLast) {
                position = cardScroller.adapter!!.itemCount - 1
            } else {
                val number = activateNumber
                if (!number.isNullOrEmpty()) {
                    val itemList = (cardScroller.adapter!! as VirtualCardAdapter).itemList
                    position = itemList.indexOf("activate_$number")
                        .let { if (it < 0) getSelectedCardPosition() else it }
                } else {
                    position = getSelectedCardPosition()
                }
            }
            cardScroller.setCurrentItem(position, false)
        }
        // Tabs act as page indicators and are shown only when there is more than one card; the
        // mediator keeps them in sync with the pager.
        tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
        TabLayoutMediator(tabLayout, cardScroller, TabConfigurator(this, 4)).attach()

        buttonRestoreDescription = view.findViewById<View>(R.id.buttonRestoreDescription) as TextView

        buttonBalance = view.findViewById<View>(R.id.buttonBalance) as Button
        buttonWarning = view.findViewById<View>(R.id.buttonWarning) as Button

        // The card action button and the active-card text are always hidden on this screen.
        val buttonCardAction = view.findViewById<View>(R.id.buttonCardAction) as Button
        buttonCardAction.visibility = View.GONE
        val activeCardBody = view.findViewById<View>(R.id.activeCardBody) as TextView
        activeCardBody.visibility = View.GONE

        buttonBalance.setOnClickListener(FragmentClickListener(this, 2))
        buttonWarning.setOnClickListener(FragmentClickListener(this, 3))

        virtualCardViewModel.isBleAvailable.observe(viewLifecycleOwner, FragmentObserver(this, 7))
        virtualCardViewModel.expDates.observe(viewLifecycleOwner, FragmentObserver(this, 8))
        virtualCardViewModel.cardNames.observe(viewLifecycleOwner, FragmentObserver(this, 9))
        virtualCardViewModel.cardDescriptions.observe(viewLifecycleOwner, FragmentObserver(this, 10))
        virtualCardViewModel.balances.observe(viewLifecycleOwner, FragmentObserver(this, 11))
        virtualCardViewModel.cardTitles.observe(viewLifecycleOwner, FragmentObserver(this, 12))
        virtualCardViewModel.cardLogos.observe(viewLifecycleOwner, FragmentObserver(this, 13))
        virtualCardViewModel.messageEvents.observe(viewLifecycleOwner, FragmentObserver(this, 14))
        virtualCardViewModel.lastUpdateTime.observe(viewLifecycleOwner, FragmentObserver(this, 15))

        virtualCardViewModel.refreshCards(0)
        val handler = Handler(Looper.getMainLooper())
        // A zero delay still defers DeferredRunnable until after the current main-thread message,
        // which means after onCreateView has returned.
        handler.postDelayed(DeferredRunnable(8, this, handler), 0L)

        if (DeviceUtils.hasNfc() && DeviceUtils.isNfcEnabled) {
            showNfcSearch()
        } else {
            showNfcDisabled()
        }

        // The state views are hidden first; updateCheckButton then shows whichever the current
        // page needs.
        logoView.visibility = View.INVISIBLE
        staticStateLogo.visibility = View.INVISIBLE
        cardStateDescription.visibility = View.INVISIBLE

        updateCheckButton(
            virtualCardAdapter.getItem(cardScroller.currentItem).startsWith("activate_")
        )
        setHasOptionsMenu(true)

        // Under a transport parent, the parent's card info is hidden and the shared card info is
        // bound to the view model.
        val transportParent = isTransportParent
        if (transportParent) {
            (requireParentFragment() as TransportCardFragment).hideCardInfo()
            virtualCardViewModel.bindCardInfo(
                requireActivity(),
                sharedCardInfoViewModel.cardInfo
            )
        }
        // The start-up dialogs apply only to a screen not opened from the transport card, not
        // under a transport parent, and holding virtual cards. The NFC-off dialog wins when BLE
        // pay is disabled; otherwise the background-work warning may appear.
        if (isFromTransportCard) {
            (requireParentFragment() as TransportCardFragment).hideCardInfo()
        } else if (!transportParent && virtualCardViewModel.hasVirtualCards()) {
            if (!DeviceUtils.isNfcEnabled && !isBannerShown && !FeatureFlags.isBlePayEnabled()) {
                val dialog = PromoDialog(requireContext())
                firstRunDialog = dialog
                dialog.setCancelable(false)
                firstRunDialog?.setTitle(getString(R.string.virtual_card_nfc_off_title))
                firstRunDialog?.setPositiveButton(
                    getString(R.string.virtual_card_nfc_off_settings), FragmentClickListener(this, 7), null
                )
                firstRunDialog?.setNegativeButton(
                    getString(R.string.virtual_card_nfc_off_later), FragmentClickListener(this, 8), null
                )
                isBannerShown = true
                firstRunDialog?.show()
            } else if (!VirtualCardViewModel.isBackgroundWorkAllowed()) {
                // abs makes a stored time in the future count by its distance too. For example, a
                // warning shown 31 days ago allows a new one, while 10 days ago, in either
                // direction, does not.
                val currentTimeMillis = System.currentTimeMillis()
                // The background work warning is repeated at most every 30 days
                if (Math.abs(
                        currentTimeMillis - App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getLong("virtual-card-last-background-warning", 0L)
                    ) > TimeUnit.DAYS.toMillis(30L)
                ) {
                    // The timestamps and the counter are stored before the dialog opens, so the
                    // 30-day window starts even if the dialog is dismissed at once.
                    DeviceUtils.putLong(
                        "virtual-card-last-background-warning",
                        System.currentTimeMillis()
                    )
                    DeviceUtils.putInt(
                        0, "settings",
                        "virtual-card-background-warning-required-counter"
                    )
                    DeviceUtils.setBackgroundWarningRequired(false)
                    DeviceUtils.putLong(
                        "virtual-card-last-background-check",
                        System.currentTimeMillis()
                    )

                    val dialog = PromoDialog(requireContext())
                    backgroundWarningDialog = dialog
                    dialog.setCancelable(false)
                    backgroundWarningDialog?.setTitle(getString(R.string.virtual_card_background_warning_title))
                    backgroundWarningDialog?.setPositiveButton(
                        getString(R.string.virtual_card_background_warning_settings), FragmentClickListener(this, 5), null
                    )
                    backgroundWarningDialog?.setNegativeButton(
                        getString(R.string.virtual_card_background_warning_later), FragmentClickListener(this, 6), null
                    )
                    backgroundWarningDialog?.show()
                }
            }
        }

        // Observed last, after the pager and adapter callbacks are ready.
        virtualCardViewModel.removeEvents.observe(viewLifecycleOwner, FragmentObserver(this, 16))

        val cardId = initialCardId
        // Selecting the requested card also hides the parent's card info, so the parent must be a
        // TransportCardFragment; the cast throws otherwise.
        if (!cardId.isNullOrEmpty()) {
            (requireParentFragment() as TransportCardFragment).hideCardInfo()
            virtualCardViewModel.selectCard(cardId)
        }

        // The layout listener runs on every layout pass of the main container, not just the first.
        mainContainer.viewTreeObserver.addOnGlobalLayoutListener(FragmentLayoutListener(this, 5))
        return view
    }

    override fun onDestroy() {
        // Dialogs are dismissed before the fragment is torn down, so they do not outlive it.
        cancelDialogs()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Either NFC is on, or the last visit showed the off state, and then NFC is refreshed
            // once and the check is marked done. Otherwise NFC is unavailable, so the flag is
            // cleared and the off visuals are shown. Any exception is ignored.
            if (DeviceUtils.hasNfc() && DeviceUtils.isNfcEnabled || !isResumeChecked) {
                if (!isResumeChecked) {
                    try {
                        ActivityUtils.refreshNfc(requireActivity())
                    } catch (ignored: Exception) {
                    }
                    isResumeChecked = true
                }
            } else {
                isResumeChecked = false
                showNfcDisabled()
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val logger = DeviceUtils.logger
        super.onViewCreated(view, savedInstanceState)
        try {
            // With scrollToLast and card issuing enabled, the pager animates to the last page. The
            // first-banner sheet is opened unless one is already visible, and the banner is marked
            // shown before the new sheet opens.
            if (scrollToLast && FeatureFlags.isVirtualCardIssueEnabled()) {
                logger.log(
                    "ANIM",
                    "${cardScroller.adapter!!.itemCount} | ${virtualCardAdapter.getItem(0)} | ${virtualCardAdapter.getItem(1)} | ${virtualCardAdapter.getItem(2)}"
                )
                cardScroller.setCurrentItem(cardScroller.adapter!!.itemCount - 1, true)
                // A sheet that is not visible is dismissed in case it is stale, then replaced by a
                // fresh instance before being shown.
                if (!mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible) {
                    try {
                        mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss()
                    } catch (e: Exception) {
                    }
                    mVirtualCardFirstBannerBottomSheetDialogFragment =
                        VirtualCardFirstBannerBottomSheet((activity as NewMainActivity).getThemeColor())
                    virtualCardViewModel.markFirstBannerShown()
                    mVirtualCardFirstBannerBottomSheetDialogFragment.show(
                        mFragmentManager, "VirtualCardFirstBannerBottomSheetDialogFragment"
                    )
                    logger.log(
                        "ANIM",
                        "${virtualCardAdapter.itemCount} | ${cardScroller.adapter!!.itemCount} | ${virtualCardAdapter.getItem(0)} | ${virtualCardAdapter.getItem(1)} | ${virtualCardAdapter.getItem(2)} | ${virtualCardAdapter.getItem(3)}"
                    )
                }
            } else {
                // With an activation number, the pager animates to "activate_<number>", or to the
                // stored selection when that item is absent. The state views are then rebuilt for
                // the new page.
                val number = activateNumber
                if (!number.isNullOrEmpty()) {
                    cardScroller.setCurrentItem(
                        if (number.isEmpty()) getSelectedCardPosition() else (cardScroller.adapter!! as VirtualCardAdapter).itemList.indexOf(
                            "activate_$number"
                        ).let { if (it < 0) getSelectedCardPosition() else it },
                        true
                    )
                    updateCheckButton(
                        virtualCardAdapter.getItem(cardScroller.currentItem).startsWith("activate_")
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception in the block above logs its message and returns, so the BLE ticket
            // step below does not run.
            logger.log("ANIM", e.localizedMessage)
            return
        }

        try {
            if (FeatureFlags.isBleTicketsEnabled()) {
                val handler = Handler(Looper.getMainLooper())
                // The ticket runnable waits 1000 ms when sessions are already known, and runs
                // right away when there are none or the value is null.
                val sessions = virtualCardViewModel.sessions.value as Map<*, *>?
                handler.postDelayed(
                    CardAnimRunnable(this, 9),
                    if (sessions != null && !sessions.isEmpty()) 1000L else 0L
                )
            }
        } catch (e: Exception) {
            logger.log("ANIM", e.localizedMessage)
        }
    }

    /**
     * Does nothing when newState equals nfcState. Each branch records the new state and posts
     * CardAnimRunnables, which run on the view's thread after the current work. The transition
     * taken depends on the previous state.
     */
    fun updateNfcState(newState: Int) {
        if (nfcState != newState) {
            when (newState) {
                // Back to searching. From the fail or reading state, the search animation starts
                // only if no read is running. From any other state, the search visuals are forced
                // and the fail, success and read animations are stopped.
                0 -> {
                    nfcSearchImageView.post(CardAnimRunnable(this, 10))
                    val currentState = nfcState
                    if (currentState == nfcStateFail) {
                        nfcState = newState
                        startNfcSearchAnimation()
                    } else {
                        if (currentState == stateReading) {
                            nfcState = newState
                            startNfcSearchAnimation()
                        } else {
                            nfcState = newState
                            showNfcSearch()
                        }
                        if (animNFCFail.isRunning) animNFCFail.stop()
                        if (animNFCSuccess.isRunning) animNFCSuccess.stop()
                        if (animNFCRead.isRunning) animNFCRead.stop()
                    }
                }
                // The state becomes reading only from fail, success or search. For example, from
                // the transition state (2) the runnables are still posted and the off image
                // hidden, but nfcState stays 2.
                stateReading -> {
                    nfcReadImageView.post(CardAnimRunnable(this, 0))
                    nfcSuccessImageView.post(CardAnimRunnable(this, 1))
                    nfcOffImageView.visibility = View.INVISIBLE
                    val currentState = nfcState
                    if (currentState == nfcStateFail) {
                        nfcState = newState
                        nfcFailImageView.post(CardAnimRunnable(this, 2))
                    } else if (currentState == nfcStateSuccess) {
                        nfcState = newState
                        nfcSuccessImageView.post(CardAnimRunnable(this, 3))
                    } else if (currentState == 0) {
                        nfcState = newState
                        nfcTransitionImageView.visibility = View.VISIBLE
                        nfcSearchImageView.visibility = View.INVISIBLE
                        animNFCTransition.start()
                    }
                }
                // Same rule as the reading branch: nfcState changes only when the previous state
                // was fail, success or search.
                stateTransition -> {
                    nfcReadImageView.post(CardAnimRunnable(this, 4))
                    nfcSuccessImageView.post(CardAnimRunnable(this, 5))
                    nfcOffImageView.visibility = View.INVISIBLE
                    val currentState = nfcState
                    if (currentState == nfcStateFail) {
                        nfcState = newState
                        nfcFailImageView.post(CardAnimRunnable(this, 6))
                    } else if (currentState == nfcStateSuccess) {
                        nfcState = newState
                        nfcSuccessImageView.post(CardAnimRunnable(this, 7))
                    } else if (currentState == 0) {
                        nfcState = newState
                        nfcTransitionImageView.visibility = View.VISIBLE
                        nfcSearchImageView.visibility = View.INVISIBLE
                        animNFCTransition.start()
                    }
                }
                // Failure always takes effect. A read animation that is still running gets its own
                // runnable before the fail runnable.
                nfcStateFail -> {
                    nfcFailImageView.post(CardAnimRunnable(this, 8))
                    nfcOffImageView.visibility = View.INVISIBLE
                    nfcState = newState
                    if (animNFCRead.isRunning) nfcReadImageView.post(CardAnimRunnable(this, 11))
                    nfcFailImageView.post(CardAnimRunnable(this, 12))
                }
                // The off state always takes effect, and two runnables are queued on the off image
                // in order.
                nfcStateOff -> {
                    nfcState = newState
                    nfcOffImageView.post(CardAnimRunnable(this, 15))
                    nfcOffImageView.post(CardAnimRunnable(this, 18))
                }
                // Success always takes effect. Like failure, it first queues a runnable for a read
                // animation that is still running.
                nfcStateSuccess -> {
                    nfcSuccessImageView.post(CardAnimRunnable(this, 19))
                    nfcState = newState
                    if (animNFCRead.isRunning) nfcReadImageView.post(CardAnimRunnable(this, 20))
                    nfcSuccessImageView.post(CardAnimRunnable(this, 21))
                }
            }
        }
    }

    fun navigateBack() {
        // Hiding the parent's card info is best effort: a missing parent or a parent of another
        // type is ignored, and the toolbar is shown in every case.
        try {
            (requireParentFragment() as TransportCardFragment).hideCardInfo()
        } catch (ignored: Exception) {
        }
        (requireActivity() as NewMainActivity).showToolbar(
            true,
            true
        )
    }

    fun cancelDialogs() {
        // Each dismiss is wrapped on its own, so a failure on one dialog does not stop the others.
        try {
            mainDialog?.dismiss()
        } catch (e: Exception) {
        }
        try {
            backgroundWarningDialog?.dismiss()
        } catch (e: Exception) {
        }
        try {
            firstRunDialog?.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Slides the panel down when it is visible and reaches up to the tabs' bottom edge, or to the
     * pager's bottom edge when the tabs are hidden. For example, with the tabs visible, bottom
     * 600, and the panel top at 580, it slides down; at 650 it stays.
     */
    fun updateWarningPosition() {
        try {
            val container = warningContainer
            if (container == null || container.visibility != View.VISIBLE) return
            if (!((tabLayout.visibility == View.VISIBLE && warningContainer!!.top <= tabLayout.bottom) ||
                        (tabLayout.visibility != View.VISIBLE && warningContainer!!.top <= cardScroller.bottom))
            )
                return
        } catch (e: Exception) {
            return
        }
        // Ticket loading is requested only when the panel's button is visible at the moment of
        // sliding down.
        slideDownWarning(buttonWarning.visibility == View.VISIBLE)
    }

    /**
     * Acts only while the BLE pay container is visible. Once the dialog is shown, the container is
     * set to INVISIBLE, so later calls return at this check until something shows it again.
     */
    fun showBlePayDialog() {
        if (blePayContainer.visibility != View.VISIBLE) {
            return
        }
        // The developer log is cleared before a new BLE session, even if the method then returns
        // because a dialog is already visible.
        DevSettings.clearLog()
        val dialog = bleDialog
        if (dialog != null && dialog.isVisible) {
            return
        }
        try {
            bleDialog?.dismiss()
        } catch (e: Exception) {
        }
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val vid = AndroidUtils.getStringPref(regionalVCardGroupName, 0, "virtual-card-selected", "")
        // An unknown selected card gives an empty card number rather than null.
        val cardNumber = virtualCardViewModel.getCardNumber(vid) ?: ""

        val newDialog = BleVCardDialogFragment(cardNumber, (activity as NewMainActivity).getThemeColor())
        bleDialog = newDialog
        // Dismissal and payment results come back to this fragment through FragmentCallback.
        newDialog.onDismissCallback = FragmentCallback(this, 0)
        newDialog.onPaymentCallback = FragmentCallback(this, 1)
        newDialog.show(mFragmentManager, "BLEDialog")

        blePayContainer.visibility = View.INVISIBLE
        logoView.visibility = View.GONE
        cardStateDescription.visibility = View.GONE
    }

    /**
     * Loads tickets for the selected card's number. The parent's ticket dialog is shown from the
     * parent's lifecycleScope only when none is visible. The parent must be a
     * TransportCardFragment; the cast throws otherwise.
     */
    fun loadBleTickets() {
        val regionalVCardGroupName =
            SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
        val vid = AndroidUtils.getStringPref(regionalVCardGroupName, 0, "virtual-card-selected", "")
        val transportCardFragment = parentFragment as TransportCardFragment
        val list = bleVCardTicketViewModel.getTickets(virtualCardViewModel.getCardNumber(vid))
        val ticketsDialog = transportCardFragment.ticketsDialog
        if (ticketsDialog == null || !ticketsDialog.isVisible) {
            transportCardFragment.lifecycleScope.launch {
                transportCardFragment.showTicketsDialog(list)
            }
        }
    }

    /**
     * Reset comes first so values from an earlier issue flow do not carry over. The group, status,
     * uid and profile are then copied into the shared issue model.
     */
    fun prepareVirtualCardIssue(
        vCardGroupName: String, cardUid: String,
        falseRequestStatus: Int, cardProfile: CardProfile?
    ) {
        sharedVirtualCardIssueViewModel.reset()
        sharedVirtualCardIssueViewModel.groupName = vCardGroupName
        sharedVirtualCardIssueViewModel.requestStatus = falseRequestStatus
        sharedVirtualCardIssueViewModel.name = cardUid
        sharedVirtualCardIssueViewModel.cardProfile = cardProfile
        // The colour is looked up by the profile's colour id. A null profile gives a null key and
        // so a null colour, as does a missing colours value.
        val cardColors: Map<Int, CardColor> = virtualCardViewModel.cardColors.value ?: HashMap()
        sharedVirtualCardIssueViewModel.cardColor = cardColors[cardProfile?.color?.id]
        // When the continue sheet is already visible, the shared model is still updated but no
        // second sheet opens.
        if (mVirtualCardContinueBottomSheetDialogFragment.isVisible) {
            return
        }
        try {
            mVirtualCardContinueBottomSheetDialogFragment.dismiss()
        } catch (e: Exception) {
        }
        val continueSheet = VirtualCardContinueSheet((activity as NewMainActivity).getThemeColor())
        mVirtualCardContinueBottomSheetDialogFragment = continueSheet
        continueSheet.show(
            mFragmentManager, "VirtualCardContinueBottomSheetDialogFragment"
        )
    }

    companion object {
        // Position of the selected virtual card in the user's card order, 0 if unknown
        @JvmStatic
        fun getSelectedCardPosition(): Int {
            // For example, with the user set "a|b|c" and "b" selected, the result is 1. With "z"
            // selected, or no user set, indexOf gives -1 and the result stays 0.
            var position = 0
            try {
                val regionalVCardGroupName =
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
                val selectedCard = App.appContext.getSharedPreferences(regionalVCardGroupName, Context.MODE_PRIVATE)
                    .getString("virtual-card-selected", "")
                val userSetGroupName =
                    SettingsKeys.getRegionalVCardGroupName(AppConfig.regionGroup, AppConfig.regionId)
                val userSet = App.appContext.getSharedPreferences(userSetGroupName, Context.MODE_PRIVATE)
                    .getString("virtual-card-user-set", null)
                // The user's card order is stored as one string of ids separated by "|".
                val cardIds: Collection<String> = userSet?.split("|") ?: emptyList()
                val index = ArrayList(cardIds).indexOf(selectedCard)
                // Index 0 and -1 both leave the default 0, and any exception while reading
                // preferences also leaves it at 0.
                if (index > 0) {
                    position = index
                }
            } catch (e: Exception) {
            }
            return position
        }
    }
}
