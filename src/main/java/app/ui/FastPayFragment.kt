/*
 * Drives the fast-pay screen for virtual transport cards: a swipeable card pager with tabs, an NFC
 * status area of six stacked images (five of them animated), a warning panel with its buttons, and
 * entry points into the Bluetooth payment and ticket dialogs. onCreateView looks up the views and
 * connects adapter callbacks and LiveData observers on VirtualCardViewModel, many of them through
 * listener objects that receive this fragment and a numeric kind. setNfcState moves the integer
 * nfcState between search, read, success, fail and off values and switches the matching images.
 * updateCheckButton reads the selected card from the regional SharedPreferences and fills the
 * warning panel and buttons for that card's state. The panel's progress lives in
 * warningSlideState, which hideWarning, slideWarningDown and slideWarningUp read and change, so
 * panel visibility should go through those methods rather than through the views directly.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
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
import kotlin.math.abs
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.ServerConnectViewModel
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.fragment.BleVCardTicketViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import app.adapters.VirtualCardAdapter
import app.settings.AppConfig
import app.settings.MoneyFormatter
import app.settings.DateFormatSettings
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import app.settings.SettingsHelper
import app.tasks.HandlerTask

/**
 * Constructor arguments are held as plain properties, not in the arguments Bundle. Every parameter
 * has a default, so Kotlin also emits a no-argument constructor; the default fragment factory uses
 * it when it recreates the fragment, which leaves these values at null and false.
 * initialCardNumber starts a restore in onCreateView, fromCardSelection opens the card info, both
 * launchedFromFastPay and fromCardSelection hide the activity's settings item, and menuDisabled
 * suppresses the options menu and is also passed to the adapter.
 */
class FastPayFragment(
    val initialCardNumber: String? = null,
    val fromCardSelection: Boolean = false,
    val launchedFromFastPay: Boolean = false,
    val menuDisabled: Boolean = false,
) : BaseFragment() {
    /**
     * Scoped to this fragment; the view models below are obtained with activityViewModels, so they
     * are shared with the host activity and outlive this fragment's view.
     */
    private val virtualCardFragmentViewModel: VirtualCardFragmentViewModel by viewModels()
    val sharedCardInfoViewModel: SharedCardInfoViewModel by activityViewModels()
    val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()
    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()
    val sharedVirtualCardIssueViewModel: SharedVirtualCardIssueViewModel by activityViewModels()
    private val serverConnectViewModel: ServerConnectViewModel by activityViewModels()
    private val bleVCardTicketViewModel: BleVCardTicketViewModel by activityViewModels()
    /**
     * Inner layout root found by R.id.first inside the inflated view; the global layout listener
     * is attached to its view tree at the end of onCreateView.
     */
    lateinit var root: View
    /**
     * Set to childFragmentManager in onCreateView, so the BLE sheet and the card-issue continue
     * sheet shown through it become children of this fragment.
     */
    lateinit var mFragmentManager: FragmentManager
    var pendingDialog: PromoDialog? = null
    lateinit var buttonBalance: Button
    lateinit var buttonWarning: Button
    /**
     * Nullable, and hideWarning and slideWarningDown reach it through safe calls; it is looked up
     * in onCreateView.
     */
    var warningView: View? = null
    lateinit var warningMessageText: TextView
    /**
     * Created in onCreateView when the background warning is due, and kept so onDestroy can
     * dismiss it.
     */
    var backgroundWarningDialog: PromoDialog? = null
    lateinit var blePayContainer: View
    /**
     * Created in onCreateView when NFC is unavailable and Bluetooth payment is disabled; it is not
     * cancelable, so the user has to press one of its two buttons.
     */
    var cardRequirementDialog: PromoDialog? = null
    lateinit var bleTouchFrame: View
    lateinit var bleVcardPayTicket: View
    /**
     * Reused while visible: showBleDialog builds a new instance only when this is null or not
     * visible.
     */
    var bleDialogFragment: BleVCardDialogFragment? = null
    /**
     * Cleared by showNfcUnavailableState and by onResume when NFC is unusable, and set back to
     * true by onResume after SettingsHelper.refresh.
     */
    var nfcSetupDone: Boolean = true
    /**
     * The NFC methods make the image for the current state visible and set the others to
     * INVISIBLE, which keeps their layout space so the stacked area keeps its size.
     */
    lateinit var nfcSearchImageView: ImageView
    lateinit var nfcTransitionImageView: ImageView
    lateinit var nfcReadImageView: ImageView
    lateinit var nfcSuccessImageView: ImageView
    lateinit var nfcFailImageView: ImageView
    lateinit var nfcOffImageView: ImageView
    /**
     * Created in onCreateView from the anim_* drawables and set on the matching image views;
     * setNfcState and startNfcSearchAnimation check animNFCRead.isRunning so that a running read
     * animation is not replaced by the search image.
     */
    lateinit var animNFCSearch: AnimatedVectorDrawableCompat
    lateinit var animNFCTransition: AnimatedVectorDrawableCompat
    lateinit var animNFCRead: AnimatedVectorDrawableCompat
    lateinit var animNFCSuccess: AnimatedVectorDrawableCompat
    lateinit var animNFCFail: AnimatedVectorDrawableCompat
    lateinit var cardTabsAdapter: CardBalancePagerAdapter
    lateinit var cardScroller: ViewPager2
    lateinit var tabLayout: TabLayout
    /**
     * Holds CardPageTransformer(1); further transformers can be added to it without replacing the
     * transformer set on the pager.
     */
    lateinit var compositePageTransformer: CompositePageTransformer
    /**
     * hideWarning cancels both animation fields through safe calls, since either may still be
     * null.
     */
    var slideUpAnimation: Animation? = null
    var slideDownAnimation: Animation? = null
    /**
     * HIDE, SLIDEUP, SLIDEDOWN and SHOW are the values this class reads or writes. slideWarningUp
     * acts only from HIDE or SLIDEDOWN, slideWarningDown only from a state other than HIDE, and
     * hideWarning hides the views only from SLIDEUP.
     */
    var warningSlideState: PanelState = PanelState.HIDE
    lateinit var bleCardSelector: VirtualCardFirstBannerBottomSheet
    /**
     * setupVirtualCardIssue replaces this with a new instance before showing it, whenever the
     * current one is not visible.
     */
    lateinit var mVirtualCardContinueBottomSheetDialogFragment: VirtualCardContinueSheet
    /**
     * Set when the NFC-required dialog is shown. The field lives on the fragment instance, so a
     * later onCreateView on the same instance skips that dialog and checks the background warning
     * instead.
     */
    var isBackgroundWarningShown: Boolean = false
    /**
     * The item at the pager's current position is tested for "activate_" to choose the activation
     * path in updateCheckButton.
     */
    lateinit var virtualCardAdapter: VirtualCardAdapter
    lateinit var stateText: TextView
    lateinit var logoView: View
    lateinit var staticStateLogo: ImageView
    lateinit var cardStateDescription: TextView
    var hasInitialCard: Boolean = true
    lateinit var cardStateWarningDescription: TextView
    /**
     * Integer codes stored in nfcState. 0 is the value before the first transition and is handled
     * as its own case in setNfcState; integers other than these and 0 are ignored there.
     */
    val nfcSuccessState: Int = 3
    val nfcReadState: Int = 2
    val nfcSearchState: Int = 1
    val nfcOffState: Int = -1
    val nfcFailState: Int = -2
    @JvmField var nfcState: Int = 0

    /** The user has cards (FastPayCardObserver kind 13). */
    var cardListLoaded: Boolean = false

    /** Reloads the card pager from the stored cards (after a refresh of the cards). */
    suspend fun refreshVirtualCards() = VirtualCardRefreshCoroutine(this)()

    /**
     * Callable without a fragment instance; it reads only the global App preferences.
     */
    companion object {
        // Finds the pager position of the selected card by looking up the "virtual-card-selected"
        // id in the "|"-joined "virtual-card-user-set" list of the regional preferences. Example:
        // list "a|b|c" with selected "b" gives indexOf 1, which is returned. Any exception is
        // swallowed and gives the default position 0.
        fun getSelectedCardIndex(): Int {
            var selectedIndex = 0
            try {
                // Both reads use the same regional preference file with mode 0, which is
                // Context.MODE_PRIVATE.
                val currentSid =
                    App.appContext.getSharedPreferences(
                        SettingsKeys.getRegionalVCardGroupName(
                            SecureSettings.regionGroup,
                            AppConfig.regionId
                        ), 0
                    )
                        .getString("virtual-card-selected", "")

                val savedInitialCardSid =
                    App.appContext.getSharedPreferences(
                        SettingsKeys.getRegionalVCardGroupName(
                            SecureSettings.regionGroup,
                            AppConfig.regionId
                        ), 0
                    )
                        .getString("virtual-card-user-set", null)

                // A missing list becomes an empty list, so indexOf returns -1 and the result stays
                // 0.
                val order: Collection<String> = savedInitialCardSid?.split("|") ?: emptyList()
                val index = ArrayList(order).indexOf(currentSid)

                // A match at index 0 and a miss (-1) both keep the default 0, so only a positive
                // index changes the result.
                if (index > 0) {
                    selectedIndex = index
                }
            }
            catch (e: Exception) {
            }
            return selectedIndex
        }
    }

    /**
     * Shows a cancelable dialog titled with nfc_not_enabled_label; the negative button carries the
     * common_ok label and runs DialogActionListener kind 7 with cardTypeId, while the positive
     * button carries common_cancel and closes through DialogCloseListener kind 9 on the same
     * dialog.
     */
    fun showConfirmDialog(cardTypeId: String) {
        val dialog = PromoDialog(requireContext())
        dialog.setCancelable(true)
        dialog.setTitle(getString(R.string.nfc_not_enabled_label))
        dialog.setNegativeButton(getString(R.string.common_ok), DialogActionListener(this, 7, cardTypeId, dialog), null)
        dialog.setPositiveButton(getString(R.string.common_cancel), DialogCloseListener(dialog, 9), null)
        dialog.show()
    }

    /**
     * Opens the BLE dialog once the needed Bluetooth and location permissions are held, and
     * otherwise asks for them through the activity with request code 0, so the answer arrives at
     * the activity's onRequestPermissionsResult and this method does not continue by itself
     * afterwards. On Android 12 (S) and later five permissions are checked and requested; below S,
     * BLUETOOTH_ADMIN is checked first, then BLUETOOTH and both location permissions.
     */
    fun requestBlePermissions() {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_SCAN
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // sdk is at least S here, so the five-permission list is the one requested.
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    if (sdk >= Build.VERSION_CODES.S)
                        arrayOf<String>(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    else
                        arrayOf<String>(
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                    0
                )
                return
            }
        }
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API level S, so below it
        // BLUETOOTH_ADMIN is checked instead.
        if (sdk < Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_ADMIN
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // sdk is below S here, so the conditional yields the four-permission list with
                // BLUETOOTH_ADMIN.
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    if (sdk >= Build.VERSION_CODES.S)
                        arrayOf<String>(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    else
                        arrayOf<String>(
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                    0
                )
                return
            }
        }
        // On S and later this point is reached only when all five checks above passed; below S it
        // is reached once BLUETOOTH_ADMIN is held, and these three checks decide between opening
        // the dialog and asking again.
        if (ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            showBleDialog()
            return
        }
        // Reached only below S, when BLUETOOTH or a location permission is missing; the
        // four-permission list is requested.
        ActivityCompat.requestPermissions(
            requireActivity(),
            if (sdk >= Build.VERSION_CODES.S)
                arrayOf<String>(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            else
                arrayOf<String>(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
            0
        )
    }

    /**
     * Hides the panel and its button at once, without animation, but only from SLIDEUP; in other
     * states the views and warningSlideState stay as they are. Both slide animations are cancelled
     * on every call.
     */
    fun hideWarning() {
        if (this.warningSlideState == PanelState.SLIDEUP) {
            warningView?.visibility = View.GONE
            buttonWarning.visibility = View.GONE
            this.warningSlideState = PanelState.HIDE
        }
        slideDownAnimation?.cancel()
        slideUpAnimation?.cancel()
    }

    /**
     * Moves the NFC indicator to newState and does nothing when it equals the current nfcState.
     * Many image changes are posted as CardStateUpdater runnables on the image views, so they run
     * on the UI thread after this call returns, in posting order for the same view, while the
     * direct setVisibility calls take effect at once. Values other than 0, 1, 2, 3, -1 and -2 are
     * ignored.
     */
    fun setNfcState(newState: Int) {
        if (this.nfcState != newState) {
            // Back to 0: CardStateUpdater kind 0 is queued on the search image before the search
            // image is restored.
            if (newState == 0) {
                this.nfcSearchImageView.post(CardStateUpdater(this, 0))
                // From fail the search animation restarts through startNfcSearchAnimation, which
                // does nothing while animNFCRead runs; the fail, success and read animations are
                // not stopped on this path.
                if (this.nfcState == nfcFailState) {
                    this.nfcState = newState
                    this.startNfcSearchAnimation()
                } else {
                    // From search the animation restarts in place; from any other state
                    // showNfcSearch resets all six images. In both cases the fail, success and
                    // read animations are then stopped if they are running.
                    if (this.nfcState == nfcSearchState) {
                        this.nfcState = newState
                        this.startNfcSearchAnimation()
                    } else {
                        this.nfcState = newState
                        this.showNfcSearch()
                    }
                    if (this.animNFCFail.isRunning) {
                        this.animNFCFail.stop()
                    }

                    if (this.animNFCSuccess.isRunning) {
                        this.animNFCSuccess.stop()
                    }

                    if (this.animNFCRead.isRunning) {
                        this.animNFCRead.stop()
                    }
                }
            } else {
                // Moving to search queues kinds 8 and 9 and hides the off image at once; nfcState
                // is updated only when coming from fail, success or 0, and from read or off it
                // keeps its old value.
                if (newState == nfcSearchState) {
                    this.nfcReadImageView.post(CardStateUpdater(this, 8))
                    this.nfcSuccessImageView.post(CardStateUpdater(this, 9))
                    this.nfcOffImageView.setVisibility(View.INVISIBLE)
                    if (this.nfcState == nfcFailState) {
                        this.nfcState = newState
                        this.nfcFailImageView.post(CardStateUpdater(this, 10))
                    } else if (this.nfcState == nfcSuccessState) {
                        this.nfcState = newState
                        this.nfcSuccessImageView.post(CardStateUpdater(this, 11))
                    } else {
                        // From 0 the transition image replaces the search image and its animation
                        // starts.
                        if (this.nfcState == 0) {
                            this.nfcState = newState
                            this.nfcTransitionImageView.setVisibility(View.VISIBLE)
                            this.nfcSearchImageView.setVisibility(View.INVISIBLE)
                            this.animNFCTransition.start()
                        }
                    }
                } else if (newState == nfcReadState) {
                    this.nfcReadImageView.post(CardStateUpdater(this, 12))
                    this.nfcSuccessImageView.post(CardStateUpdater(this, 13))
                    this.nfcOffImageView.setVisibility(View.INVISIBLE)
                    if (this.nfcState == nfcFailState) {
                        this.nfcState = newState
                        this.nfcFailImageView.post(CardStateUpdater(this, 14))
                    } else if (this.nfcState == nfcSuccessState) {
                        this.nfcState = newState
                        this.nfcSuccessImageView.post(CardStateUpdater(this, 15))
                    } else if (this.nfcState == 0) {
                        this.nfcState = newState
                        this.nfcTransitionImageView.setVisibility(View.VISIBLE)
                        this.nfcSearchImageView.setVisibility(View.INVISIBLE)
                        this.animNFCTransition.start()
                    }
                } else if (newState == nfcFailState) {
                    this.nfcFailImageView.post(CardStateUpdater(this, 16))
                    this.nfcOffImageView.setVisibility(View.INVISIBLE)
                    this.nfcState = newState
                    if (this.animNFCRead.isRunning) {
                        this.nfcReadImageView.post(CardStateUpdater(this, 1))
                    }
                    this.nfcFailImageView.post(CardStateUpdater(this, 2))
                } else if (newState == nfcOffState) {
                    this.nfcState = newState
                    this.nfcOffImageView.post(CardStateUpdater(this, 3))
                    this.nfcOffImageView.post(CardStateUpdater(this, 4))
                } else
                    if (newState == nfcSuccessState) {
                    this.nfcSuccessImageView.post(CardStateUpdater(this, 5))
                    this.nfcState = newState
                    if (this.animNFCRead.isRunning) {
                        this.nfcReadImageView.post(CardStateUpdater(this, 6))
                    }

                    this.nfcSuccessImageView.post(CardStateUpdater(this, 7))
                }
            }
        }
    }

    /**
     * Inflates fast_pay_menu only when menuDisabled is false. The click listener goes on the
     * settings item's action view, so an item without an action view gets no listener here; any
     * exception is swallowed and leaves the menu as the superclass left it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            if (!menuDisabled) {
                inflater.inflate(R.menu.fast_pay_menu, menu)
                val action_settings = menu.findItem(R.id.action_open_settings)
                action_settings?.actionView?.setOnClickListener(FastPayClickListener(this, 4))
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Builds the screen in a fixed order: views are looked up and the NFC drawables created before
     * listeners and observers are registered, because setNfcState, updateCheckButton and the
     * listeners reach those lateinit fields, and reading one before assignment throws
     * UninitializedPropertyAccessException. The pager adapter is set before setCurrentItem and
     * before updateCheckButton reads the current item.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        DeviceUtils.logger.log("RESTORE", "onCreate $initialCardNumber")
        // Reset on each view creation, before restoreCard may be called near the end of this
        // method.
        virtualCardViewModel.isRestoring = false
        val view: View = inflater.inflate(R.layout.first, container, false)
        root = view.findViewById(R.id.first)
        // Stores the hosting activity in a global on App; each new view replaces it.
        App.currentActivity = requireActivity()
        val hideWarningClickArea = view.findViewById<View>(R.id.hideWarningClickArea)
        hideWarningClickArea.setOnClickListener(FastPayClickListener(this, 5))
        blePayContainer = view.findViewById<View>(R.id.blePayContainer)
        // Kept hidden until updateCheckButton finds a ready card with Bluetooth payment enabled.
        blePayContainer.visibility = View.GONE
        bleTouchFrame = view.findViewById<View>(R.id.bleTouchFrame)
        bleTouchFrame.setOnClickListener(
            FastPayClickListener(this, 0))
        bleVcardPayTicket = view.findViewById<View>(R.id.bleVcardPayTicket)
        bleVcardPayTicket.setOnClickListener(
            FastPayClickListener(this, 3))
        // A touch listener receives each touch before the view's own click handling, so when
        // SwipeDismissTouchListener consumes a touch the click listener set above does not fire.
        bleTouchFrame.setOnTouchListener(SwipeDismissTouchListener(this, 0))
        bleVcardPayTicket.setOnTouchListener(SwipeDismissTouchListener(this, 1))
        warningView = view.findViewById<View>(R.id.warningView)
        warningMessageText = view.findViewById<TextView>(R.id.warningMessageText)
        // Takes the cardIds value as it is at this moment; menuDisabled is passed through to the
        // adapter.
        virtualCardAdapter = VirtualCardAdapter(requireContext(), true, virtualCardViewModel.cardIds.value, menuDisabled)
        nfcSearchImageView = view.findViewById<ImageView>(R.id.search)
        this.nfcTransitionImageView = view.findViewById<ImageView>(R.id.transition)
        nfcReadImageView = view.findViewById<ImageView>(R.id.read)
        nfcSuccessImageView = view.findViewById<ImageView>(R.id.success)
        nfcFailImageView = view.findViewById<ImageView>(R.id.fail)
        nfcOffImageView = view.findViewById<ImageView>(R.id.nfc_off)
        staticStateLogo = view.findViewById<ImageView>(R.id.imgViewLogo)
        cardStateDescription = view.findViewById<TextView>(R.id.state)
        cardStateWarningDescription = view.findViewById<TextView>(R.id.stateWarningText)
        this.mFragmentManager = childFragmentManager
        // The host must be a FastPayActivity: this cast and the later ones throw
        // ClassCastException otherwise.
        this.cardTabsAdapter = CardBalancePagerAdapter(
            childFragmentManager,
            (activity as FastPayActivity).getSheetStyle(),
            virtualCardViewModel,
            requireContext()
        )
        this.bleCardSelector = VirtualCardFirstBannerBottomSheet(
            (activity as FastPayActivity).getSheetStyle()
        )
        this.mVirtualCardContinueBottomSheetDialogFragment = VirtualCardContinueSheet(
            (activity as FastPayActivity).getSheetStyle()
        )
        // create returns null when the drawable cannot be inflated, and the !! turns that into a
        // NullPointerException during view creation.
        this.animNFCSearch = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_search)!!
        this.animNFCTransition = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_transition)!!
        this.animNFCRead = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_read)!!
        this.animNFCSuccess = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_success)!!
        this.animNFCFail = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_fail)!!
        this.nfcSearchImageView.setImageDrawable(this.animNFCSearch)
        this.nfcReadImageView.setImageDrawable(this.animNFCRead)
        this.nfcTransitionImageView.setImageDrawable(this.animNFCTransition)
        this.nfcSuccessImageView.setImageDrawable(this.animNFCSuccess)
        this.nfcFailImageView.setImageDrawable(this.animNFCFail)
        // All six images start INVISIBLE; the NFC check further down decides what becomes visible.
        this.nfcSearchImageView.setVisibility(View.INVISIBLE)
        this.nfcTransitionImageView.setVisibility(View.INVISIBLE)
        this.nfcReadImageView.setVisibility(View.INVISIBLE)
        this.nfcSuccessImageView.setVisibility(View.INVISIBLE)
        this.nfcFailImageView.setVisibility(View.INVISIBLE)
        this.nfcOffImageView.setVisibility(View.INVISIBLE)
        // Each drawable gets its own NfcAnimationListener kind; the fail drawable uses kind 0.
        this.animNFCSearch.registerAnimationCallback(NfcAnimationListener(this, 1))
        this.animNFCTransition.registerAnimationCallback(NfcAnimationListener(this, 2))
        this.animNFCRead.registerAnimationCallback(NfcAnimationListener(this, 3))
        this.animNFCSuccess.registerAnimationCallback(NfcAnimationListener(this, 4))
        this.animNFCFail.registerAnimationCallback(NfcAnimationListener(this, 0))
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, and
        // the next onCreateView adds a new one.
        virtualCardViewModel.issueResult.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 14))
        this.tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        this.logoView = view.findViewById<View>(R.id.logo)
        this.cardScroller = view.findViewById<ViewPager2>(R.id.cardPager)
        // With clipping off and up to three pages kept on each side, neighbouring card pages stay
        // laid out and drawn beside the current one while CardPageTransformer moves them.
        this.cardScroller.setClipToPadding(false)
        this.cardScroller.setClipChildren(false)
        this.cardScroller.offscreenPageLimit = 3
        this.compositePageTransformer = CompositePageTransformer()
        this.compositePageTransformer.addTransformer(CardPageTransformer(1))
        this.cardScroller.setPageTransformer(this.compositePageTransformer)
        this.cardScroller.adapter = virtualCardAdapter
        this.cardScroller.isUserInputEnabled = true
        // ViewPager2 holds a RecyclerView as its first child; the safe cast and the try leave the
        // pager unchanged when that child is something else.
        try {
            (cardScroller.getChildAt(0) as? RecyclerView)?.let { recyclerView ->
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
            }
        } catch (e: Exception) {
        }
        this.cardScroller.registerOnPageChangeCallback(CardPageChangeCallback(this, 1))
        // Adapter callbacks are properties, each wrapped in a FastPayAdapterCallback with its own
        // kind; kinds 0 and 1 of the same class are used by showBleDialog.
        virtualCardAdapter.onCardLongClick = FastPayAdapterCallback(this, 2)
        virtualCardAdapter.onCardClick = FastPayAdapterCallback(this, 3)
        virtualCardAdapter.onSettingsClick = FastPayAdapterCallback(this, 4)
        virtualCardAdapter.onAddClick = FastPayAdapterCallback(this, 5)
        virtualCardAdapter.onCardSelected = FastPayAdapterCallback(this, 6)
        // CardListObserver is created with kind 0 and no reference to this fragment.
        virtualCardAdapter.registerAdapterDataObserver(CardListObserver(0))
        virtualCardAdapter.onDataChanged = FastPayAdapterCallback(this, 7)
        virtualCardViewModel.visualInfos.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 15))
        virtualCardViewModel.colorMap.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 16))
        virtualCardViewModel.cardSettings.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 17))
        virtualCardViewModel.balance.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 0))
        // Discount data is observed only with the feature flag on; onViewCreated checks the same
        // flag before scheduling its discount runnable.
        if (FeatureFlags.isDiscountsEnabled()) {
            virtualCardViewModel.discounts.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 1))
            virtualCardViewModel.discountLocations.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 2))
        }
        virtualCardViewModel.location.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 3))
        // With more than one card the pager jumps, without animation, to the position from
        // getSelectedCardIndex; with one card or none it stays at position 0.
        if (virtualCardAdapter.itemCount > 1) {
            this.hasInitialCard = true
            DeviceUtils.logger.log("CARD-SCROLLER", "SET 2")
            this.cardScroller.setCurrentItem(getSelectedCardIndex(), false)
        }
        // Tabs are GONE for zero or one card; checkWarningPosition handles hidden and visible tabs
        // differently.
        this.tabLayout.setVisibility(if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE)
        // TabLayoutMediator creates one tab per pager page through CardTabStrategy and keeps them
        // in step with the adapter once attached.
        TabLayoutMediator(this.tabLayout, this.cardScroller, CardTabStrategy(this, 3)).attach()
        this.stateText = view.findViewById<TextView>(R.id.stateText)
        buttonBalance = view.findViewById<Button>(R.id.buttonCheckBalance)
        buttonWarning = view.findViewById<Button>(R.id.buttonWarning)
        val buttonCardAction = view.findViewById<Button>(R.id.buttonCardAction)
        // The card action button and the active card body are hidden here, and this class sets no
        // listener on either.
        buttonCardAction.visibility = View.GONE
        val activeCardBody = view.findViewById<TextView>(R.id.activeCardBody)
        activeCardBody.visibility = View.GONE
        buttonBalance.setOnClickListener(FastPayClickListener(this, 1))
        buttonWarning.setOnClickListener(FastPayClickListener(this, 2))
        virtualCardViewModel.connectError.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 4))
        virtualCardViewModel.serverTime.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 5))
        virtualCardViewModel.cardUpdate.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 6))
        virtualCardViewModel.firstCard.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 7))
        virtualCardViewModel.barcode.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 8))
        virtualCardViewModel.balanceChange.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 9))
        virtualCardViewModel.bleTicket.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 10))
        virtualCardViewModel.qrCode.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 11))
        virtualCardViewModel.travelCardsRegistration.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 12))
        // Selects position 0 in the view model, independently of the pager position set above.
        virtualCardViewModel.selectCard(0)
        val mainHandler = Handler(Looper.getMainLooper())
        // A zero delay still defers HandlerTask 7 to a later pass of the main looper, after
        // onCreateView has returned.
        mainHandler.postDelayed(HandlerTask(7, this, mainHandler), 0)
        // Search animation when NFC is both enabled and available; otherwise
        // showNfcUnavailableState, which changes the images only when DeviceUtils.isNfcTurnedOff()
        // is true.
        if (DeviceUtils.isNfcEnabled && DeviceUtils.isNfcAvailable()) {
            showNfcSearch()
        } else {
            showNfcUnavailableState()
        }

        // These start hidden; updateCheckButton below shows the ones that fit the current card.
        logoView.visibility = View.INVISIBLE
        staticStateLogo.visibility = View.INVISIBLE
        cardStateDescription.visibility = View.INVISIBLE
        DeviceUtils.logger.log("VIR_POS", "updateCheckButton execute 3")
        // The current pager item picks the branch: an item containing "activate_" takes the
        // activation path.
        updateCheckButton(virtualCardAdapter.getItem(cardScroller.currentItem).contains("activate_"))
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        // Coming from card selection hides the settings item and opens the card info for the title
        // held in the shared card info view model.
        if (fromCardSelection) {
            (activity as FastPayActivity).showHideSettingsItem(false)
            virtualCardViewModel.openCardInfo(requireActivity(), sharedCardInfoViewModel.cardTitle)
        }
        // Startup dialogs are skipped when launched from fast pay, when coming from card
        // selection, or when there are no virtual cards. At most one of the two dialogs is shown
        // per call, and the NFC-required dialog takes precedence when NFC is unavailable and
        // Bluetooth payment is off.
        if (launchedFromFastPay) {
            (activity as FastPayActivity).showHideSettingsItem(false)
        } else if (!fromCardSelection && virtualCardViewModel.hasVirtualCards()) {
            if (!DeviceUtils.isNfcAvailable() && !this.isBackgroundWarningShown && !FeatureFlags.isBlePayEnabled()) {
                this.cardRequirementDialog = PromoDialog(requireContext())
                this.cardRequirementDialog?.setCancelable(false)
                this.cardRequirementDialog?.setTitle(getString(R.string.title_input_nfc_required_label))
                this.cardRequirementDialog?.setNegativeButton(getString(R.string.setting_title),
                    FastPayClickListener(this, 8), null)
                this.cardRequirementDialog?.setPositiveButton(getString(R.string.what_is_nfc_label),
                    FastPayClickListener(this, 9), null)
                this.isBackgroundWarningShown = true
                cardRequirementDialog?.show()
            } else if (virtualCardViewModel.isBackgroundWarningNeeded()) {
                // The background warning returns once the stored stamp is more than 30 days away
                // from now in either direction, since abs is applied. Example: a missing stamp
                // reads as 0, so the difference is the whole current epoch time and the dialog
                // shows; a stamp 10 days old gives 864,000,000 ms, under the 2,592,000,000 ms
                // limit, so nothing shows.
                if (abs(System.currentTimeMillis() - App.appContext.getSharedPreferences(
                         "settings", Context.MODE_PRIVATE).getLong("virtual-card-last-background-warning", 0)) > TimeUnit.DAYS.toMillis(30)) {
                    // The stamp, the counter reset and the cleared flag are all written before the
                    // dialog is shown, whichever button the user presses later.
                    DeviceUtils.putLong("virtual-card-last-background-warning", System.currentTimeMillis())
                    DeviceUtils.putInt(0, "settings", "virtual-card-background-warning-required-counter")
                    DeviceUtils.setBackgroundWarningRequired(false)
                    DeviceUtils.putLong(
                        "virtual-card-last-background-check",
                        System.currentTimeMillis()
                    )
                    this.backgroundWarningDialog = PromoDialog(requireContext())
                    this.backgroundWarningDialog?.setCancelable(false)
                    this.backgroundWarningDialog?.setTitle(getString(R.string.virtual_card_offline_title))
                    this.backgroundWarningDialog?.setNegativeButton(getString(R.string.virtual_card_offline_enable),
                        FastPayClickListener(this, 6), null)
                    this.backgroundWarningDialog?.setPositiveButton(getString(R.string.virtual_card_offline_ignore),
                        FastPayClickListener(this, 7), null)
                    backgroundWarningDialog?.show()
                }
            }
        }

        virtualCardViewModel.changedCard.observe(this.viewLifecycleOwner, FastPayCardObserver(this, 13))
        DeviceUtils.logger.log("RESTORE", "CHECK $initialCardNumber")
        // A non-empty initialCardNumber hides the settings item and asks the view model to restore
        // that card; the changedCard observer is already attached at this point.
        if (initialCardNumber != null && initialCardNumber.isNotEmpty()) {
            DeviceUtils.logger.log("RESTORE", initialCardNumber)
            (activity as FastPayActivity).showHideSettingsItem(false)
            virtualCardViewModel.restoreCard(initialCardNumber)
        }
        // LayoutObserver kind 4 is called on each global layout pass of root's view tree for as
        // long as it stays registered.
        root.viewTreeObserver.addOnGlobalLayoutListener(LayoutObserver(this, 4))
        return view
    }

    /**
     * Each dialog is dismissed in its own try block, so a failing dismiss does not stop the other
     * dismissals or super.onDestroy.
     */
    override fun onDestroy() {
        try {
            pendingDialog?.dismiss()
        }
        catch (e: Exception) {
        }
        try {
            backgroundWarningDialog?.dismiss()
        }
        catch (e: Exception) {
        }
        try {
            cardRequirementDialog?.dismiss()
        }
        catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Reconciles the NFC indicator with the system setting on each resume. When NFC is unusable
     * and nfcSetupDone is true, the flag is cleared and the off view is requested; when
     * nfcSetupDone is false, SettingsHelper.refresh runs and the flag is set back to true. Errors
     * in either branch are swallowed so the resume continues.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (!(DeviceUtils.isNfcEnabled && DeviceUtils.isNfcAvailable()) && nfcSetupDone) {
                nfcSetupDone = false
                // Changes the images only when DeviceUtils.isNfcTurnedOff() is true; nfcSetupDone
                // is false afterwards in either case.
                showNfcUnavailableState()
            } else if (!nfcSetupDone) {
                try {
                    SettingsHelper.refresh(requireActivity())
                } catch (e: Exception) {
                }
                nfcSetupDone = true
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Schedules CardStateUpdater kind 18 after 2000 ms and, with discounts enabled, kind 17 before
     * it; both run on the main looper after the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (FeatureFlags.isDiscountsEnabled()) {
            val discounts = virtualCardViewModel.discounts.value
            // The 1000 ms delay applies only when discounts already holds a non-empty list; with
            // null or an empty list the runnable is posted without delay.
            Handler(Looper.getMainLooper()).postDelayed(
                CardStateUpdater(this, 17),
                    if (!discounts.isNullOrEmpty()) 1000 else 0
                )
        }

        Handler(Looper.getMainLooper()).postDelayed(
            CardStateUpdater(this, 18),
                2000)
    }

    /**
     * Slides a visible warning panel down when it collides with the card area. With tabs visible
     * it slides when the panel's top is at or above the tabs' bottom; with tabs hidden it slides
     * when the top is at or above the pager's bottom. Example: tabs hidden, pager bottom 600 px,
     * panel top 580 px slides down, while top 620 px stays. An exception inside the try, such as
     * an uninitialised lateinit view, returns without change.
     */
    fun checkWarningPosition() {
        try {
            val warning = warningView
            if (warning == null || warning.visibility != View.VISIBLE) return
            // A warning overlapping the visible tabs is always slid down
            val overlapsTabs = tabLayout.visibility == View.VISIBLE && warning.top <= tabLayout.bottom
            if (!overlapsTabs) {
                if (tabLayout.visibility == View.VISIBLE) return
                if (warning.top > cardScroller.bottom) return
            }
        }
        catch (e: Exception) {
            return
        }
        // The current visibility of buttonWarning is handed on to the delayed ViewUpdateRunnable.
        slideWarningDown(buttonWarning.visibility == View.VISIBLE)
    }

    /**
     * Opens the Bluetooth payment sheet for the card stored as selected, mapped through
     * resolveCardNumber. A visible sheet is left alone; otherwise any old instance is dismissed,
     * with errors ignored, and a new one gets the dismiss and payment callbacks, is shown in the
     * child fragment manager under the tag "BLEDialog", and the BLE container, logo and state
     * description are hidden.
     */
    fun showBleDialog() {
        // Runs on each call, including when a visible sheet makes the rest of the method a no-op.
        DevSettings.clearLog()
        if (bleDialogFragment == null || !bleDialogFragment!!.isVisible) {
            try {
                bleDialogFragment?.dismiss()
            } catch (e: Exception) {
            }
            var selectedCardSid =
                App.appContext.getSharedPreferences(
                    SettingsKeys.getRegionalVCardGroupName(
                        SecureSettings.regionGroup,
                        AppConfig.regionId
                    ), 0
                )
                    .getString("virtual-card-selected", "")
            selectedCardSid = virtualCardViewModel.resolveCardNumber(selectedCardSid)
            bleDialogFragment = BleVCardDialogFragment(selectedCardSid, (activity as FastPayActivity).getSheetStyle())
            bleDialogFragment!!.onDismissCallback =
                FastPayAdapterCallback(this, 0)
            bleDialogFragment!!.onPaymentCallback =
                FastPayAdapterCallback(this, 1)
            bleDialogFragment!!.show(this.mFragmentManager, "BLEDialog")
            // INVISIBLE keeps the container's layout space while the sheet is up, whereas the logo
            // and description are set to GONE and give up theirs.
            this.blePayContainer.visibility = View.INVISIBLE
            this.logoView.visibility = View.GONE
            this.cardStateDescription.visibility = View.GONE
        }
    }

    /**
     * Loads the ticket list for the selected card, mapped through resolveCardNumber, on the
     * calling thread, and then shows it through the activity unless the activity's ticket dialog
     * is already visible. The coroutine runs in the activity's lifecycleScope, so it is cancelled
     * if the activity is destroyed first.
     */
    fun launchBleTicketFlow() {
        val sid = App.appContext.getSharedPreferences(
            SettingsKeys.getRegionalVCardGroupName(
                SecureSettings.regionGroup,
                AppConfig.regionId
            ), 0
        )
            .getString(
                "virtual-card-selected", ""
            )
        // The host must be a FastPayActivity; the ticket dialog and the coroutine scope both come
        // from it.
        val fastPayActivity = activity as FastPayActivity
        val tickets = bleVCardTicketViewModel.loadCardTickets(virtualCardViewModel.resolveCardNumber(sid))
        val ticketDialog = fastPayActivity.ticketDialog

        if (ticketDialog == null || !ticketDialog.isVisible) {
            fastPayActivity.lifecycleScope.launch {
                fastPayActivity.showBleTicketDialog(tickets)
            }
        }
    }

    /**
     * Clears the shared issue view model with reset and stores the new issue parameters in it,
     * then shows a fresh continue sheet. The color is looked up in colorMap by the profile's color
     * id and becomes null when the map, the profile or its color is missing. When a continue sheet
     * is already visible, the view model is still updated but no new sheet is shown.
     */
    fun setupVirtualCardIssue(
        operationId: String,
        name: String,
        cardTypeId: Int,
        cardProfile: CardProfile?
    ) {
        sharedVirtualCardIssueViewModel.reset()
        sharedVirtualCardIssueViewModel.operationId = operationId
        sharedVirtualCardIssueViewModel.cardTypeId = cardTypeId
        sharedVirtualCardIssueViewModel.name = name
        sharedVirtualCardIssueViewModel.cardProfile = cardProfile
        sharedVirtualCardIssueViewModel.cardColor = virtualCardViewModel.colorMap.value?.get(cardProfile?.color?.id)
        if (!this.mVirtualCardContinueBottomSheetDialogFragment.isVisible) {
            try {
                this.mVirtualCardContinueBottomSheetDialogFragment.dismiss()
            } catch (e: Exception) {
            }
            this.mVirtualCardContinueBottomSheetDialogFragment =
                VirtualCardContinueSheet(
                    (activity as FastPayActivity).getSheetStyle(),
                )
            this.mVirtualCardContinueBottomSheetDialogFragment.show(this.mFragmentManager, "VirtualCardContinueBottomSheetDialogFragment")
        }
    }

    /**
     * Acts only when isNfcTurnedOff is true, and then switches the images to the off
     * view. setNfcState does nothing if the state is already off.
     */
    fun showNfcUnavailableState() {
        // Clearing nfcSetupDone here makes the next onResume take its refresh branch.
        if (DeviceUtils.isNfcTurnedOff()) {
            this.nfcSetupDone = false
            this.nfcSearchImageView.setVisibility(View.INVISIBLE)
            this.nfcTransitionImageView.setVisibility(View.INVISIBLE)
            this.nfcReadImageView.setVisibility(View.INVISIBLE)
            this.nfcSuccessImageView.setVisibility(View.INVISIBLE)
            this.nfcFailImageView.setVisibility(View.INVISIBLE)
            this.nfcOffImageView.setVisibility(View.VISIBLE)
            // The state description shows title_what_is_nfc while the off image is shown.
            this.cardStateDescription.text = getString(R.string.title_what_is_nfc)
            this.setNfcState(nfcOffState)
        }
    }

    /**
     * Fills the buttons, logos and warning panel for the selected card. A card needing activation
     * shows the activation warning; otherwise the card id stored as "virtual-card-selected" is
     * checked, where state 200 with a card number is the ready path, and any other state or a
     * missing number picks a warning text and icon by state.
     */
    fun updateCheckButton(cardForActivation: Boolean) {
        DeviceUtils.logger.log("VIR_POS", "updateCheckButton start")
        // Clearing first leaves warningSlideState at HIDE or SLIDEDOWN, the two states from which
        // slideWarningUp acts, so each branch below can bring the panel back.
        this.hideWarning()
        slideWarningDown(false)

        // Activation path: both buttons get the activation text and blue background, the error
        // icon and activation description are shown, and the warning slides up; outside test
        // builds both buttons end up hidden.
        if (cardForActivation
        ) {
            DeviceUtils.logger.log("VIR_POS", "updateCheckButton card for activate")
            this.buttonBalance.visibility = View.VISIBLE
            this.blePayContainer.visibility = View.GONE
            this.buttonBalance.text = this.getString(R.string.activate_title)
            this.buttonBalance.setBackgroundResource(R.drawable.selector_blue_button)
            this.buttonWarning.text = this.getString(R.string.activate_title)
            this.buttonWarning.setBackgroundResource(R.drawable.selector_blue_button)
            this.buttonBalance.visibility = View.INVISIBLE
            this.buttonWarning.visibility = View.VISIBLE
            this.logoView.visibility = View.INVISIBLE
            this.cardStateDescription.visibility = View.INVISIBLE
            this.warningMessageText.text = this.getString(R.string.virtual_card_need_activate)
            this.staticStateLogo.setImageResource(R.drawable.ic_widget_error)
            this.staticStateLogo.visibility = View.VISIBLE
            this.cardStateWarningDescription.visibility = View.VISIBLE
            this.cardStateWarningDescription.text = this.getString(R.string.virtual_card_need_activate_description)
            DeviceUtils.logger.log("VIRTUAL_WARNING_UP", "6")
            slideWarningUp()
            if (!App.isTestBuild) {
                this.buttonBalance.visibility = View.INVISIBLE
                this.buttonWarning.visibility = View.GONE
            }
        } else {
            DeviceUtils.logger.log("VIR_POS", "updateCheckButton default card")
            val cardProfileId = App.appContext.getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    SecureSettings.regionGroup,
                    AppConfig.regionId
                ), 0
            )
                .getString("virtual-card-selected", "")

            // Ready path: card state 200 and a non-empty card number in cardItemsMap for this id.
            // Any other state, or state 200 without a number, goes to the state-based warnings
            // further down.
            if (virtualCardViewModel.getCardState(cardProfileId) == 200
                && !virtualCardViewModel.cardItemsMap.value?.get(cardProfileId)?.number.isNullOrEmpty()
            ) {
                DeviceUtils.logger.log("STATE", "0")
                if (App.isTestBuild) buttonBalance.visibility = View.VISIBLE else buttonBalance.visibility = View.GONE
                if (FeatureFlags.isBlePayEnabled()) blePayContainer.visibility = View.VISIBLE else blePayContainer.visibility = View.GONE
                // success stays false while the card is loading or when App.isRegistered throws.
                // The expiry branch below runs only when the card is not loading and isRegistered
                // returned false; in the other cases the loading-disabled warning is shown.
                val cardLoading = virtualCardViewModel.isCardLoading(cardProfileId)
                var success = false
                if (!cardLoading) {
                    virtualCardViewModel
                    try {
                        success = App.isRegistered(cardProfileId)
                    } catch (e: Exception) {
                    }
                }
                if (!cardLoading && !success) {
                    DeviceUtils.logger.log("STATE", "2")
                    val cardStatus = virtualCardViewModel.getExpDateStatus(cardProfileId)
                    // Not expired: the balance-check style is used; a LIMITED status also shows
                    // the limited-until-date warning, and otherwise a panel in SHOW is slid down.
                    if (cardStatus != VirtualCardExpDateStatus.EXPIRED) {
                        buttonBalance.text = this.getString(R.string.title_check_balance)
                        buttonBalance.setBackgroundResource(R.drawable.selector_balance_button)
                        buttonWarning.text = getString(R.string.title_check_balance)
                        buttonWarning.setBackgroundResource(R.drawable.selector_balance_button)
                        logoView.visibility = View.VISIBLE
                        cardStateDescription.visibility = View.VISIBLE
                        staticStateLogo.visibility = View.INVISIBLE
                        // With the indicator in the off state while DeviceUtils.isNfcTurnedOff()
                        // is false, the description is hidden; in every other case it is shown.
                        if (nfcState == nfcOffState && !DeviceUtils.isNfcTurnedOff()) {
                            cardStateDescription.visibility = View.INVISIBLE
                        } else cardStateDescription.visibility = View.VISIBLE
                        cardStateWarningDescription.visibility = View.INVISIBLE
                        val cardStatus = virtualCardViewModel.getExpDateStatus(cardProfileId)
                        if (cardStatus == VirtualCardExpDateStatus.LIMITED) {
                            buttonBalance.visibility = View.INVISIBLE
                            if (FeatureFlags.isBlePayEnabled()) blePayContainer.visibility =
                                View.VISIBLE else blePayContainer.visibility = View.GONE
                            if (App.isTestBuild) buttonWarning.visibility =
                                View.VISIBLE else buttonWarning.visibility = View.GONE
                            // The expiry date is converted from DateFormatSettings.sourceFormat to
                            // displayFormat and inserted into the limited-card template.
                            this.warningMessageText.text = String.format(
                                getString(R.string.virtual_card_ended_limited),
                                SecureSettings.reformatDate(
                                    virtualCardViewModel.getExpDate(cardProfileId),
                                    DateFormatSettings.sourceFormat(),
                                    DateFormatSettings.displayFormat()
                                )
                            )
                            slideWarningUp()
                        } else if (warningSlideState == PanelState.SHOW) slideWarningDown(
                            false
                        )
                    } else {
                        // Expired: the ended text and blue background on both buttons, the BLE
                        // container hidden, and buttonWarning visible only in test builds with
                        // card renewal enabled.
                        buttonBalance.text = this.getString(R.string.virtual_card_ended_title)
                        buttonBalance.setBackgroundResource(R.drawable.selector_blue_button)
                        buttonWarning.text = this.getString(R.string.virtual_card_ended_title)
                        buttonWarning.setBackgroundResource(R.drawable.selector_blue_button)
                        buttonBalance.visibility = View.INVISIBLE
                        blePayContainer.visibility = View.GONE
                        if (App.isTestBuild && FeatureFlags.isCardRenewalEnabled()) buttonWarning.visibility = View.VISIBLE else buttonWarning.visibility = View.GONE
                        logoView.visibility = View.INVISIBLE
                        cardStateDescription.visibility = View.INVISIBLE
                        // If anything in this block throws, the warning is not slid up, and a
                        // panel in SHOW is slid down.
                        try {
                            warningMessageText.text = String.format(
                                getString(R.string.virtual_card_ended),
                                SecureSettings.reformatDate(
                                    virtualCardViewModel.getExpDate(cardProfileId),
                                    DateFormatSettings.sourceFormat(),
                                    DateFormatSettings.displayFormat()
                                )
                            )
                            staticStateLogo.setImageResource(R.drawable.ic_widget_error)
                            staticStateLogo.visibility = View.VISIBLE
                            cardStateWarningDescription.visibility = View.VISIBLE
                            cardStateWarningDescription.text = getString(R.string.virtual_card_need_activate_description_expired)
                            slideWarningUp()
                        } catch (e: Exception) {
                            if (warningSlideState == PanelState.SHOW) slideWarningDown(false)
                        }
                    }
                } else {
                    // Card loading or registered: balance-check style, hidden buttons, and the
                    // loading-disabled warning with the pin icon, using separate texts in test
                    // builds.
                    blePayContainer.visibility = View.GONE
                    buttonBalance.text = this.getString(R.string.title_check_balance)
                    buttonBalance.setBackgroundResource(R.drawable.selector_balance_button)
                    buttonWarning.text = this.getString(R.string.title_check_balance)
                    buttonWarning.setBackgroundResource(R.drawable.selector_balance_button)
                    buttonBalance.visibility = View.INVISIBLE
                    buttonWarning.visibility = View.GONE
                    logoView.visibility = View.INVISIBLE
                    cardStateDescription.visibility = View.INVISIBLE
                    this.warningMessageText.text = this.getString(if (App.isTestBuild) R.string.virtual_card_loading_disabled_test else R.string.virtual_card_loading_disabled)
                    this.staticStateLogo.setImageResource(R.drawable.ic_widget_pin)
                    this.staticStateLogo.visibility = View.VISIBLE
                    this.cardStateWarningDescription.visibility = View.VISIBLE
                    this.cardStateWarningDescription.text = this.getString(if (App.isTestBuild) R.string.virtual_card_loading_disabled_description_test else R.string.virtual_card_loading_disabled_description)
                    slideWarningUp()
                }
            } else {
                // Not ready: the warning text, the icon and the description are each chosen from
                // getCardState, which is called again for each when below.
                buttonBalance.visibility = View.INVISIBLE
                blePayContainer.visibility = View.GONE
                buttonBalance.setBackgroundResource(R.drawable.selector_blue_button)
                logoView.visibility = View.INVISIBLE
                cardStateDescription.visibility = View.INVISIBLE
                // Example: state 1 with a card number, a profile id and 0 remaining days, with
                // payment and Bluetooth payment both enabled, gives
                // virtual_card_trip_need_pin_balance_payment; with 5 remaining days it gives
                // virtual_card_need_pin. States -1 and 0 only tell apart whether a number exists,
                // states -2 and 3 insert the minimal trip limit formatted as money, and other
                // states fall back to the loading-disabled text.
                this.warningMessageText.text = when (virtualCardViewModel.getCardState(cardProfileId)) {
                    -1, 0 -> {
                        val number = virtualCardViewModel.cardItemsMap.value?.get(cardProfileId)?.number
                        if (!number.isNullOrEmpty())
                            this.getString(R.string.virtual_card_need_pin)
                        else
                            this.getString(R.string.virtual_card_card_not_opened)
                    }
                    1, 2 -> {
                        val number = virtualCardViewModel.cardItemsMap.value?.get(cardProfileId)?.number
                        if (!number.isNullOrEmpty()) {
                            // Without a profile id for this card the remaining-days check is
                            // skipped and the plain need-pin text is used.
                            val profileId: Int? = virtualCardViewModel.cardProfileIds.value?.get(cardProfileId)
                            if (profileId != null && virtualCardViewModel.getRemainingDays(profileId) <= 0) {
                                if (FeatureFlags.isPaymentEnabled() && FeatureFlags.isBlePayEnabled())
                                    getString(R.string.virtual_card_trip_need_pin_balance_payment)
                                else if (FeatureFlags.isPaymentEnabled())
                                    getString(R.string.virtual_card_trip_need_pin_payment)
                                else
                                    getString(R.string.virtual_card_trip_need_pin)
                            } else {
                                getString(R.string.virtual_card_need_pin)
                            }
                        } else if (FeatureFlags.isPaymentEnabled() && FeatureFlags.isBlePayEnabled())
                            getString(R.string.virtual_card_no_card_need_pin_balance_payment)
                        else if (FeatureFlags.isPaymentEnabled())
                            getString(R.string.virtual_card_no_card_need_pin_payment)
                        else
                            getString(R.string.virtual_card_no_card_need_pin)
                    }
                    -2, 3 -> String.format(
                        getString(R.string.virtual_card_minimal_trip_limit),
                        MoneyFormatter.formatAmount(requireActivity(), FeatureFlags.getMinimalTripLimit())
                    )
                    else -> getString(if (App.isTestBuild) R.string.virtual_card_loading_disabled_test else R.string.virtual_card_loading_disabled)
                }

                // Only states -2 and 3 get the limit icon; every other state, including unknown
                // ones, gets the pin icon.
                staticStateLogo.setImageResource(
                    when (virtualCardViewModel.getCardState(cardProfileId)) {
                        -2, 3 -> R.drawable.ic_widget_limit
                        else -> R.drawable.ic_widget_pin
                    }
                )

                staticStateLogo.visibility = View.VISIBLE
                cardStateWarningDescription.visibility = View.VISIBLE
                // The description follows the same state groups as the message, with a no-balance
                // variant when the remaining days are zero or fewer.
                cardStateWarningDescription.text = when (virtualCardViewModel.getCardState(cardProfileId)) {
                    -2, 3 -> this.getString(R.string.virtual_card_no_balance_description)
                    -1, 0 -> this.getString(R.string.virtual_card_need_pin_description)
                    1, 2 -> {
                        val number = virtualCardViewModel.cardItemsMap.value?.get(cardProfileId)?.number
                        if (!number.isNullOrEmpty()) {
                            val profileId: Int? = virtualCardViewModel.cardProfileIds.value?.get(cardProfileId)
                            if (profileId != null && virtualCardViewModel.getRemainingDays(profileId) <= 0)
                                this.getString(R.string.virtual_card_need_pin_no_balance_description)
                            else
                                this.getString(R.string.virtual_card_need_pin_description)
                        } else this.getString(R.string.virtual_card_no_card_need_pin_description)
                    }
                    else -> {
                        this.getString(if (App.isTestBuild) R.string.virtual_card_loading_disabled_description_test else R.string.virtual_card_loading_disabled_description)
                    }
                }

                this.slideWarningUp()
            }
            // Outside test builds both buttons are hidden at the end of every non-activation path,
            // overriding the visibility set in the branches above.
            if (!App.isTestBuild) {
                this.buttonBalance.visibility = View.INVISIBLE
                this.buttonWarning.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the search image and starts its animation only while the read animation is not
     * running; otherwise the call does nothing, so an ongoing read animation stays on screen.
     */
    fun startNfcSearchAnimation() {
        if (!this.animNFCRead.isRunning) {
            this.nfcSearchImageView.setVisibility(View.VISIBLE)
            this.nfcTransitionImageView.setVisibility(View.INVISIBLE)
            this.nfcReadImageView.setVisibility(View.INVISIBLE)
            this.nfcSuccessImageView.setVisibility(View.INVISIBLE)
            this.nfcFailImageView.setVisibility(View.INVISIBLE)
            this.nfcOffImageView.setVisibility(View.INVISIBLE)
            this.animNFCSearch.start()
        }
    }

    /**
     * Unlike startNfcSearchAnimation, this shows the search image and starts its animation without
     * checking the read animation, hides the other five images, and also queues CardStateUpdater
     * kind 21 on the search image.
     */
    fun showNfcSearch() {
        this.nfcSearchImageView.post(CardStateUpdater(this, 21))
        this.nfcSearchImageView.setVisibility(View.VISIBLE)
        this.animNFCSearch.start()
        this.nfcTransitionImageView.setVisibility(View.INVISIBLE)
        this.nfcReadImageView.setVisibility(View.INVISIBLE)
        this.nfcSuccessImageView.setVisibility(View.INVISIBLE)
        this.nfcFailImageView.setVisibility(View.INVISIBLE)
        this.nfcOffImageView.setVisibility(View.INVISIBLE)
    }

    /**
     * Fades the warning panel out unless it is in HIDE. hideWarning runs first to cancel the
     * running animations and, from SLIDEUP, hide the panel at once; then the state becomes
     * SLIDEDOWN, a 150 ms fade_out starts on the panel, buttonWarning is hidden, and after 100 ms
     * a ViewUpdateRunnable kind 1 receives buttonWarningVisible. A second call while in SLIDEDOWN
     * repeats the fade, since only HIDE stops it.
     */
    fun slideWarningDown(buttonWarningVisible: Boolean) {
        if (warningSlideState != PanelState.HIDE) {
            DeviceUtils.logger.log("ANIM", "DOWNFAST | " + warningSlideState.name)
            this.hideWarning()
            warningSlideState = PanelState.SLIDEDOWN
            this.slideDownAnimation =
                AnimationUtils.loadAnimation(requireContext(), R.anim.fade_out)
            slideDownAnimation?.setDuration(150)
            warningView?.startAnimation(slideDownAnimation)
            buttonWarning.visibility = View.GONE
            Handler(Looper.getMainLooper()).postDelayed(
                ViewUpdateRunnable(
                    1,
                    this,
                    buttonWarningVisible
                ),
                100
            )
        }
    }

    /**
     * Schedules CardStateUpdater kind 19 after 100 ms, but only from HIDE or SLIDEDOWN; in any
     * other state the call only logs. Calling it right after slideWarningDown works because that
     * method leaves the state at SLIDEDOWN.
     */
    fun slideWarningUp() {
        DeviceUtils.logger.log("ANIM", "UP | " + warningSlideState.name)
        if (warningSlideState == PanelState.HIDE || warningSlideState == PanelState.SLIDEDOWN) {
            Handler(Looper.getMainLooper()).postDelayed(
                CardStateUpdater(
                    this, 19
                ), 100
            )
        }
    }
}
