/*
 * Runs the app's main screen as one activity that swaps a full-screen page fragment into
 * fragment_container, picked through a bottom navigation built from feature flags. Tab taps reach
 * onNavigationItemSelected, which calls the show* methods; each show* closes sheets and dialogs,
 * replaces the fragment and sets the theme and toolbar. A nullable field holds each page's last
 * fragment, and back, activity results and permission results check their isVisible to find the
 * page they apply to. A permission request first stores permissionRequestType, and
 * onRequestPermissionsResult reads it to resume that flow. onCreate shows the splash, or calls
 * initMainScreen at once for a PIN-pad or language restart; the splash later calls showMainScreen.
 */
package ru.cyvezo.transport.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import dagger.hilt.android.AndroidEntryPoint
import helpers.IntentHelper
import helpers.NfcPrompt
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import listeners.CitySelectionListener
import main.AccountTask
import main.ActivityActions
import main.CloseDialogsRunnable
import main.DecorInsetsListener
import app.ui.InsetsCallback
import app.background.NewMainDelayedRunnable
import main.EmptyObserver
import main.HideLoadingTask
import app.background.NewMainObserver
import app.background.NavigationVisibilityRunnable as MainRunnable
import main.MapTask
import main.NavigationListener
import app.background.NavigationVisibilityRunnable
import app.background.DeferredNavigationVisibility
import main.NewIntentTask
import app.background.NoOpClickListener
import main.NotificationTask
import main.OperationTask
import main.OsmMapTask
import main.PaymentTask
import main.PinPadFragment
import app.ui.ProfileFragment
import main.ServerConnectTask
import main.SettingsTask
import main.ShowLoadingTask
import main.SignUpFragment
import app.background.SplashFragment
import app.background.StatusBarInsetsListener
import app.background.NewMainRefreshClickListener
import main.TagDiscoveredTask
import network.ServerException
import app.util.AndroidUtils
import payment.PaymentData
import review.LocalReviewManager
import app.settings.LocaleSettings
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.operation.OperationItem
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.BlePayVirtualCardViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.adapters.DeeplinkRouter
import app.settings.SecureSettings
import ru.cyvezo.transport.virtualcard.HCEService
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ru.cyvezo.transport.virtualcard.ble.DevSettings
import screens.AboutFragment
import screens.AccountFragment
import app.ui.PromoDialog
import app.ui.cancel
import app.ui.onNotificationPermissionGranted
import screens.BackAction
import screens.CheckDefaultCardTask
import screens.CityBottomSheetDialogFragment
import screens.ClickAction
import screens.DialogDismissAction
import app.ui.DrawerBottomSheetDialogFragment
import screens.FaqFragment
import main.openMenuScreen
import screens.FeedbackFragment
import screens.NewsFragment
import screens.HistoryFragment
import screens.HomeFragment
import screens.HomeWaitingOperationTask
import screens.InsetsApplier
import screens.LoadVirtualCardsTask
import app.ui.MapFragment
import screens.OsmMapFragment
import screens.PaymentDetailsFragment
import screens.PaymentsFragment
import screens.RefreshVirtualCardsTask
import screens.ServicesFragment
import screens.SettingsFragment
import screens.SupportFragment
import screens.VirtualCardTask
import screens.WaitingOperationTask
import styles.TextStyles
import tasks.NfcCheckTask
import util.Features
import util.NfcHelper
import util.Settings
import util.Utils
import work.WorkNames
import ru.cyvezo.transport.workmanager.VirtualCardBackgroundUpdateWorkManager
import ru.cyvezo.transport.R

/**
 * Implements ReaderCallback so that enableReaderMode can register this activity as the tag
 * receiver; each tag then arrives in onTagDiscovered. Hilt's entry point lets the by viewModels()
 * fields below get their models from Hilt's factory, scoped to this activity.
 */
@AndroidEntryPoint
class NewMainActivity : Hilt_NewMainActivity(), NfcAdapter.ReaderCallback {
    /**
     * Each page field keeps the last fragment created for its page and is not cleared when another
     * page replaces it, so the code checks isVisible, not null, to learn which page is on screen.
     */
    var splashFragment: SplashFragment? = null
    var signUpFragment: SignUpFragment? = null
    var supportFragment: SupportFragment? = null
    var feedbackFragment: FeedbackFragment? = null
    var settingsFragment: SettingsFragment? = null
    var paymentsFragment: PaymentsFragment? = null
    var paymentDetailsFragment: PaymentDetailsFragment? = null
    var transportCardFragment: TransportCardFragment? = null
    var virtualCardIssueFragment: VirtualCardIssueFragment? = null
    var profileFragment: ProfileFragment? = null
    var historyFragment: HistoryFragment? = null
    var accountFragment: AccountFragment? = null
    var mapFragment: MapFragment? = null
    var osmMapFragment: OsmMapFragment? = null
    /**
     * When set, onLoadingFinished waits until no view model is loading and then restarts this
     * activity with the new_language extra, instead of hiding the loading overlay.
     */
    var languageChanged = false
    var aboutFragment: AboutFragment? = null
    var newsFragment: NewsFragment? = null
    var faqFragment: FaqFragment? = null
    /**
     * Only cleared, by onLoadingFinished once every loading flag it checks is idle.
     */
    var refreshPending = false
    /**
     * The last value given to setHomeAsUpEnabled; onResume applies it to the action bar again
     * unless actionBarLocked is set.
     */
    private var homeAsUpEnabled = false
    /**
     * Set just before a permission request with request code 0 so onRequestPermissionsResult can
     * tell the flows apart: 1 map tab, 2 scanner camera, 3 feedback camera, 4 web file chooser
     * camera, 8 from requestBluetoothPermissions; the result handler also reads 9.
     */
    var permissionRequestType = 0
    lateinit var toolbar: Toolbar
    lateinit var toolbarTitle: TextView
    lateinit var toolbarSubtitle: TextView
    lateinit var toolbarHomeTitle: TextView
    lateinit var toolbarHomeProfileIcon: ImageView
    lateinit var toolbarHomeNewsIconHolder: View
    lateinit var toolbarColored: Toolbar
    var pendingServiceItem: ServiceItem? = null
    lateinit var toolbarColoredTitle: TextView
    /**
     * Set from buildNavigationMenu's argument; the next profile or menu selection only clears it
     * instead of opening a page, and openMenuSection with it set just selects the menu item to use
     * it up.
     */
    var skipNextSelection = false
    lateinit var navigation: BottomNavigationView
    /**
     * Both counters go back to 0 each time openScanner starts ScanActivity.
     */
    var scanAttempts = 0
    var scanFailures = 0
    /**
     * The temp JPEG created by createPhotoFile for a camera capture; the camera writes to it
     * through photoUri, a FileProvider URI, and onActivityResult deletes it once the picture is
     * read or the pick is cancelled.
     */
    var photoFile: File? = null
    var photoUri: Uri? = null
    /**
     * Bytes of the last picked or captured image; cleared before each chooser opens and filled in
     * the pickImageRequestCode branch of onActivityResult, which hands them to the feedback page.
     */
    var pickedImageBytes: ByteArray? = null
    var instance: NewMainActivity? = null
    /**
     * A first back press on a root screen sets it and shows the exit hint; a second back press
     * while it is still set starts the exit. onPause and onResume clear it and hide the notice.
     */
    @JvmField
    var exitPressedOnce = false

    /** The purchase sheet over the tabs (SheetFragment), which back closes first. */
    @JvmField
    var sheetFragment: app.ui.RememberFragment? = null
    /**
     * Once set by the second back press, back presses, tab selections, the profile tab, the city
     * chooser and menu sections are all ignored.
     */
    var exiting = false
    /**
     * Set by openMenuSection when the menu sheet is not showing, so its own selection of navMenuId
     * does not open the sheet; onNavigationItemSelected clears it when it handles that selection.
     */
    var ignoreMenuSelection = false
    /**
     * While true, onResume leaves the action bar's up arrow as it is.
     */
    var actionBarLocked = false
    /**
     * Set in onPause; onResume sets it back to false only on the path that starts NfcCheckTask.
     */
    var paused = false
    /**
     * The keyboard's bottom inset in px, 0 while it is hidden. DecorInsetsListener and
     * InsetsCallback keep it; while it is not 0 the bottom navigation stays hidden.
     */
    var keyboardInset = 0
    /** The keyboard's inset when its last animation ended (InsetsCallback), 0 once it has closed. */
    var keyboardInsetAtEnd = 0
    lateinit var bottomNavShadow: View
    var topShadow: View? = null
    var bottomShadow: View? = null
    /**
     * The coloured backdrop: applyColoredToolbarTheme and showPinPad show it, while
     * applyDefaultToolbarTheme, applyHeaderTheme and nearly every page switch hide it.
     */
    lateinit var blueBG: View
    lateinit var rootGroup: ViewGroup
    /**
     * onCreate sets one of reviewManager and localReviewManager on API 24 and later, picked by
     * App.isFdroid; the other stays null.
     */
    var reviewManager: ReviewManager? = null
    var bottomBar: LinearLayout? = null
    var localReviewManager: LocalReviewManager? = null
    /**
     * True from enableReaderMode until disableReaderMode; onPause reads it to leave reader mode
     * before the activity goes to the background.
     */
    var readerModeEnabled = false
    private var startObserversAttached = false

    /** Discovered card tags are taken (NfcTagHandler, NfcIntentHandler); while false they are dropped. */
    var nfcAutoRegister = true

    /** The main content has taken over from the loading views (NewMainDelayedRunnable and the city line's clicks then do nothing). */
    @JvmField
    var actionBarUpdated = false
    /**
     * While false, observeVirtualCardWork schedules the background update work and attaches the
     * WorkManager observers, then sets it; later calls only refresh the cards, so the observers
     * are attached once.
     */
    var virtualCardWorkersStarted = false
    var cityBottomSheet: CityBottomSheetDialogFragment? = null
    /**
     * pendingRegion, pendingRegionGroup and pendingCity hold a region choice made on the splash;
     * applyPendingRegion commits it only when all three are set, and initMainScreen clears all
     * three.
     */
    var pendingRegion: Int? = null
    var drawerBottomSheet: DrawerBottomSheetDialogFragment? = null
    var pendingRegionGroup: Int? = null
    var homeFragment: HomeFragment? = null
    var pendingCity: Int? = null
    var servicesFragment: ServicesFragment? = null
    var pinPadFragment: PinPadFragment? = null

    /**
     * Request codes that onRequestPermissionsResult sends to the shown web page (services or home)
     * instead of to the permissionRequestType branches.
     */
    val geolocationRequestCode = 206789
    val cameraRequestCode = 235876

    // Ids of the bottom navigation items
    val navHomeId = 12300
    val navTransportId = 12301
    val navProfileId = 12302
    val navServicesId = 12303
    val navMapId = 12304
    val navMenuId = 12305

    /**
     * Values for updateTheme's mode and applyHeaderTheme's headerMode. currentThemeMode holds
     * themeHome or themeColored after a toolbar theme and 0 after a header theme.
     */
    val themeHome = 1
    val themeColored = 2
    val themeSplash = 3
    val themePinPad = 4
    /**
     * applyDefaultToolbarTheme and applyColoredToolbarTheme return at once when it already holds
     * their mode, so it must always match the toolbar on screen or a needed restyle is skipped.
     */
    var currentThemeMode = 0
    /**
     * Cities of the current region. Every lookup falls back to the first entry when the stored
     * city id matches none, and showCityChooser reads cityArray[0], so it expects at least one
     * city.
     */
    var cityList: List<MapListItem> = emptyList()
    /**
     * The NFC-off check runs at most once for each activity instance: onResume clears this before
     * it starts NfcCheckTask.
     */
    var nfcPromptPending = true
    /**
     * onResume turns NFC foreground dispatch on only while this is true.
     */
    var nfcDispatchEnabled = true
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, and openScanner
     * passes the literal 7763, the same value as scanRequestCode.
     */
    val pickImageRequestCode = 2342
    val scanRequestCode = 7763
    val fileChooserRequestCode = 4389

    private val backgroundThread = Thread()

    /**
     * Activity-scoped view models shared with the pages; onLoadingFinished gates on the loading
     * LiveData of six of them, treating null as not loading.
     */
    val favoriteCardsViewModel: FavoriteCardsViewModel by viewModels()
    val servicesViewModel: ServicesViewModel by viewModels()
    val bannersViewModel: BannersViewModel by viewModels()
    val faqViewModel: FaqViewModel by viewModels()
    val infoViewModel: InfoViewModel by viewModels()
    val newsViewModel: NewsViewModel by viewModels()
    val regionMapViewModel: RegionMapViewModel by viewModels()
    val serverConnectViewModel: ServerConnectViewModel by viewModels()
    val virtualCardViewModel: VirtualCardViewModel by viewModels()
    val blePayVirtualCardViewModel: BlePayVirtualCardViewModel by viewModels()
    /**
     * applyPendingRegion sets it to true when it commits a region.
     */
    var regionApplied = true

    companion object {
        const val defaultInt = 0

        /** The toolbar title of a page (the leading mask and the trailing flag are the call's defaults). */
        @JvmStatic
        fun updateTitle(mask: Int, title: String, subtitle: String?, activity: NewMainActivity, clickable: Boolean) {
            activity.setToolbarTitle(title, clickable, subtitle)
        }

        @JvmStatic
        fun showToolbarTitle(mask: Int, title: String, subtitle: String?, activity: NewMainActivity, clickable: Boolean) {
            updateTitle(mask, title, subtitle, activity, clickable)
        }

        // Mode the scanner was opened for, kept for the camera permission result
        var scanMode = 0

        /**
         * A terminal asks for the virtual card while the main screen is up (PushBridge.tryOpenScreen):
         * the card tab opens on the user's card. The call passes the card tab's defaults (the mask
         * 15, no tag, no payment, no animation), which this screen has no use for.
         */
        /**
         * The virtual-card issue (a deep link to the issue when the user has no virtual card yet).
         * The leading arguments are the defaults of the call (a mask and two nulls).
         */
        @JvmStatic
        fun openVirtualCardSetup(defaults: Int, tag: Tag?, payment: PaymentData?, activity: NewMainActivity, animate: Boolean) {
            activity.showVirtualCardIssue()
        }

        /** The card tab on the user's virtual card (a deep link to the virtual card); as showPayScreen. */
        @JvmStatic
        fun openVirtualCard(defaults: Int, tag: Tag?, payment: PaymentData?, activity: NewMainActivity, animate: Boolean) {
            activity.openTransportCardTab()
        }

        /**
         * As openVirtualCard, only the activity argument is used; the card tab opens through
         * openTransportCardTab with its defaults.
         */
        @JvmStatic
        fun showPayScreen(defaults: Int, tag: Tag?, payment: PaymentData?, activity: NewMainActivity, animate: Boolean) {
            activity.openTransportCardTab()
        }
    }

    /**
     * Opens the home page titled with the selected city. With refreshIfShown and home already
     * visible it only calls refresh and keeps theme, toolbar and sheets as they are.
     * operationNumber or operationId go to HomeFragment, which initMainScreen uses to open a
     * linked operation.
     */
    fun showHomeFragment(
        refreshIfShown: Boolean = false,
        operationNumber: String? = null,
        operationId: String? = null
    ) {

        setContentBackgroundColor(R.color.window_background_default)
        if (refreshIfShown) {
            if (homeFragment?.isVisible == true) {
                homeFragment!!.refresh()
                return
            }
        }
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        prepareScreenChange()
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }
        val cities = cityList
        // The title is the name of the city whose id matches the "city" pref in the current region
        // group, else the first city's name, and empty when cityList is empty. Example: cities
        // with ids [3, 7] and stored id 7 give the second name; stored id 9 gives the first.
        var name = ""
        if (cities.isNotEmpty()) {
            val groupName = SettingsKeys.getRegionalSettingsGroupName(Settings.currentRegionGroup())
            val cityId = AndroidUtils.getPref(0, cities[0].id, groupName, "city")
            name = cities[0].name
            // The loop does not stop at a match, so with two cities sharing an id the later one's
            // name wins.
            for (item in cities) {
                if (item.id == cityId) {
                    name = item.name
                }
            }
        }
        // A new fragment each time; refreshIfShown is also passed to the constructor.
        homeFragment = HomeFragment(name, operationNumber, operationId, refreshIfShown)
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
        ft.replace(R.id.fragment_container, homeFragment!!, "home_fragment")
        ft.commit()
        updateTheme(themeHome)
        // homePage true moves the city into the home title view and makes it clickable
        // (setToolbarTitle).
        setToolbarTitle(name, true, null, true)
        setHomeAsUpEnabled(false)
        // Clears pendingProfile so a later menu selection no longer highlights the profile section
        // (onNavigationItemSelected's navMenuId branch reads it).
        if (!App.offlineMode && App.pendingProfile) {
            App.pendingProfile = false
        }
    }

    /**
     * Goes back to the splash: zeroes the virtual card model's lastSyncTime and lastCheckTime,
     * cancels the card panel if there is one, applies the splash header with navigation hidden,
     * closes sheets and dialogs, and puts a new SplashFragment in place. Called at start, after a
     * region commit, when the session has ended and on errors 3 to 5 in handleServerError.
     */
    fun showSplash(animated: Boolean = false, animateExit: Boolean = true) {
        val model = virtualCardViewModel
        model.lastSyncTime = 0L
        model.lastCheckTime = 0L
        try {
            transportCardFragment?.cardPanel?.cancel()
        } catch (_: Exception) {
        }
        // Mode 0 sends themeSplash to applyHeaderTheme; showNavigation false hides the bottom
        // navigation whatever page is visible.
        updateTheme(0, themeSplash, false)
        try {
            blueBG.visibility = View.VISIBLE
        } catch (_: Exception) {
        }
        dismissBottomSheets()
        prepareScreenChange()
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }
        splashFragment = SplashFragment()
        val ft = supportFragmentManager.beginTransaction()
        // The new page always comes in with the hold animation; the old one fades out only when
        // both animated and animateExit are true, otherwise it holds too.
        ft.setCustomAnimations(R.anim.screen_hold, if (animated && animateExit) R.anim.screen_fade_out else R.anim.screen_hold)
        ft.replace(R.id.fragment_container, splashFragment!!, "splash_fragment")
        ft.commit()
        // An empty title clears both toolbar titles and, with homePage false, hides the home title
        // views.
        setToolbarTitle("")
    }

    /**
     * Opens a new card page built from all its arguments: a tag to read, a payment to continue, or
     * an operation (with its waiting state) to show. Unlike showHomeFragment it changes neither
     * theme, toolbar title nor the navigation's checked item; openTransportCardTab selects the tab
     * itself before calling it.
     */
    fun showTransportCard(
        tag: Tag? = null,
        payment: PaymentData? = null,
        openedFromLink: Boolean = false,
        readImmediately: Boolean = false,
        operationNumber: String? = null,
        showWaiting: Boolean = false,
        operationId: String? = null
    ) {
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        prepareScreenChange()
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }
        transportCardFragment = TransportCardFragment(
            tag, payment, openedFromLink, readImmediately, operationNumber, showWaiting, operationId
        )
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
        ft.replace(R.id.fragment_container, transportCardFragment!!, "transport_card_fragment")
        ft.commit()
    }

    /**
     * Same clearing steps as showTransportCard, then a VirtualCardIssueFragment built with null;
     * openVirtualCardSetup leads here.
     */
    fun showVirtualCardIssue() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        prepareScreenChange()
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }
        virtualCardIssueFragment = VirtualCardIssueFragment(null)
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
        ft.replace(R.id.fragment_container, virtualCardIssueFragment!!, "virtual_card_issue_fragment")
        ft.commit()
    }

    /**
     * Shows the loading overlay, checks the Transport tab and opens the card page as if from a
     * link, optionally with an operation and its waiting state. An exception is swallowed, and
     * then nothing hides the overlay here; onCardScreenShown hides it once the page is up.
     */
    fun openTransportCardTab(
        operationNumber: String? = null,
        showWaiting: Boolean = false,
        operationId: String? = null
    ) {
        try {
            showLoading()
            // Setting selectedItemId calls the navigation listener right away
            // (onNavigationItemSelected for navTransportId), so the page may be replaced twice:
            // first by that handler, then by the call below with these arguments.
            navigation.selectedItemId = navTransportId
            showTransportCard(
                openedFromLink = true,
                readImmediately = false,
                operationNumber = operationNumber,
                showWaiting = showWaiting,
                operationId = operationId
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Commits a region chosen on the splash. With region, group and city all pending it stores
     * group and region in the "settings" prefs and in Settings, stores the city, resets region
     * data and login, empties regionData, checks shortcuts and shows the splash again. Back on the
     * splash lands here too: without a full choice, or on any error, finishAffinity closes every
     * activity of the task.
     */
    fun applyPendingRegion() {
        try {
            val region = pendingRegion
            if (region != null) {
                val regionGroup = pendingRegionGroup
                if (regionGroup != null && pendingCity != null) {
                    regionApplied = true
                    // commit writes at once rather than in the background, so the new group and
                    // region are saved before the splash starts over.
                    val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    editor.putInt("region-group", regionGroup)
                    editor.commit()
                    Settings.regionGroup = regionGroup
                    val editor2 = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    editor2.putInt("region", region)
                    editor2.commit()
                    Settings.region = region
                    Settings.setCity(pendingCity!!, true)
                    Settings.resetRegionData()
                    Settings.setLoginRequired(!Settings.isAuthorized())
                    // An empty value makes the isNullOrEmpty check in initMainScreen load the new
                    // region's data on the next start.
                    regionMapViewModel.regionData.value = ""
                    VirtualCardShortcutHelper.checkShortcuts()
                    showSplash()
                    return
                }
            }
            finishAffinity()
        } catch (_: Exception) {
            finishAffinity()
        }
    }

    /**
     * True only when the active network reports NET_CAPABILITY_INTERNET. With no active network
     * the capabilities are null and the result false; any exception is logged and gives false. The
     * network is not checked for NET_CAPABILITY_VALIDATED.
     */
    private fun hasInternet(): Boolean {
        return try {
            val cm = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } catch (_: Exception) {
            Utils.log("INTERNET CHECK", "EXCEPTION")
            false
        }
    }

    /**
     * Selects the profile tab when the menu has one; buildNavigationMenu adds that tab only
     * without a home tab, so with home the profile opens as menu section 10 through
     * openMenuSection.
     */
    fun openProfileTab() {
        if (!exiting) {
            blueBG.visibility = View.GONE
            dismissBottomSheets()
            if (hasNavigationItem(navProfileId)) {
                navigation.selectedItemId = navProfileId
            } else {
                openMenuSection(10)
            }
        }
    }

    /**
     * Asks for Bluetooth and both location permissions under request code 0 with
     * permissionRequestType 8; API 31 and later add BLUETOOTH_SCAN and BLUETOOTH_CONNECT, older
     * versions BLUETOOTH_ADMIN.
     */
    fun requestBluetoothPermissions() {
        permissionRequestType = 8
        ActivityCompat.requestPermissions(
            this,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"
                )
            } else {
                arrayOf(
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"
                )
            },
            0
        )
    }

    /**
     * Switches to the colored toolbar: it becomes the support action bar, the window, content,
     * action bar and status bar take the colored colours, the default toolbar hides and blueBG
     * shows. Returns at once when currentThemeMode is already themeColored; an exception leaves
     * the mode unchanged, so the next call tries again.
     */
    fun applyColoredToolbarTheme() {
        if (currentThemeMode != themeColored) {
            try {
                // setSupportActionBar comes first so the supportActionBar calls below style this
                // toolbar and not the default one.
                setSupportActionBar(toolbarColored)
                window.setBackgroundDrawableResource(R.color.window_background_colored)
                setContentBackgroundColor(R.color.window_background_colored)
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_colored_background))
                )
                setStatusBarColors(R.color.status_bar_colored, R.color.window_background_colored)
                applyInsetsController(window, true)

                toolbar.visibility = View.GONE
                toolbarColored.visibility = View.VISIBLE

                blueBG.visibility = View.VISIBLE

                currentThemeMode = themeColored
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The status bar always gets isAppearanceLightStatusBars false, which draws its icons light.
     * The navigation bar's appearance is set only on API 35 and later, from lightNavigationBars;
     * the pin pad header passes false, all other callers true.
     */
    private fun applyInsetsController(w: Window, lightNavigationBars: Boolean) {
        val controller = WindowInsetsControllerCompat(w, w.decorView)
        controller.isAppearanceLightStatusBars = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            controller.isAppearanceLightNavigationBars = lightNavigationBars
        }
    }

    /**
     * color is a colour resource id resolved with ContextCompat; a null contentContainer (before
     * onCreate sets it) or any error leaves the background unchanged.
     */
    fun setContentBackgroundColor(color: Int) {
        try {
            contentContainer?.setBackgroundColor(ContextCompat.getColor(this, color))
        } catch (_: Exception) {
        }
    }

    /**
     * Both arguments are colour resource ids. On API 35 and later the decor view gets a
     * StatusBarInsetsListener built with both colours, replacing any insets listener set on the
     * decor view before, plus the background colour; older versions set window.statusBarColor
     * directly.
     */
    fun setStatusBarColors(statusColorId: Int, backgroundColorId: Int) {
        val statusColor = ContextCompat.getColor(this, statusColorId)
        val backgroundColor = ContextCompat.getColor(this, backgroundColorId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.setOnApplyWindowInsetsListener(
                StatusBarInsetsListener(statusColor, backgroundColor, 1)
            )
            window.decorView.setBackgroundColor(backgroundColor)
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = statusColor
        }
    }

    /**
     * Shows the review prompt only when all hold: API 24 or later, internet, Utils.reviewAllowed,
     * no earlier view, fewer than 3 questions, not the one excluded device, at least 3 successful
     * writes, and 23 or more whole days since question-last-time. Example: 4 writes, 1 question,
     * last asked 30 days ago gives the prompt; 22 days ago does not. Any exception means no
     * prompt.
     */
    fun showReviewDialogIfNeeded() {
        var show = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (hasInternet() && Utils.reviewAllowed) {
                    // askedBefore is true when viewed-before is set or question-count has reached
                    // 3; if reading the prefs throws, it also counts as asked.
                    val askedBefore: Boolean = try {
                        !(!App.appContext
                            .getSharedPreferences("review_status", Context.MODE_PRIVATE)
                            .getBoolean("viewed-before", false) && App.appContext
                            .getSharedPreferences("review_status", Context.MODE_PRIVATE)
                            .getInt("question-count", 0) < 3)
                    } catch (_: Exception) {
                        true
                    }
                    // One manufacturer and model pair, compared by exact string, never gets the
                    // prompt.
                    val xiaomiSmartphonesFix =
                        Utils.deviceManufacturer() == "Xiaomi" && Utils.deviceModel() == "Redmi Note 8 Pro"
                    if (!askedBefore && !xiaomiSmartphonesFix) {
                        if (App.appContext
                                .getSharedPreferences("review_status", Context.MODE_PRIVATE)
                                .getInt("success-writing-count", 0) >= 3
                        ) {
                            val diff = System.currentTimeMillis() - App.appContext
                                .getSharedPreferences("review_status", Context.MODE_PRIVATE)
                                .getLong("question-last-time", 0L)
                            // A question-last-time in the future gives a negative diff, counted as
                            // 0 days and so no prompt; a time never stored reads as 0, which gives
                            // a very large day count.
                            val diffDays = if (diff > 0L) TimeUnit.MILLISECONDS.toDays(diff) else 0L
                            show = diffDays >= 23L
                        }
                    }
                }
            }
        } catch (_: Exception) {
            show = false
        }
        if (show) {
            val alertDialogBuilder = PromoDialog(this)
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.setTitle(getString(R.string.review_dialog_title))
            val msg = if (App.isFdroid()) {
                getString(R.string.review_dialog_message_fdroid)
            } else {
                getString(R.string.review_dialog_message)
            }
            alertDialogBuilder.setMessage(msg)
            alertDialogBuilder.setPositiveButton(
                getString(R.string.review_dialog_rate),
                ClickAction(7, this, alertDialogBuilder),
                null
            )
            alertDialogBuilder.setNegativeButton(
                getString(R.string.review_dialog_later),
                DialogDismissAction(alertDialogBuilder, 12),
                ContextCompat.getColor(this, R.color.dialog_negative_button_text)
            )
            alertDialogBuilder.show()
        }
    }

    /**
     * First decides the bottom navigation: hidden while sign-up, splash or pin pad is visible,
     * while the card page's issue panel shows or a virtual card issue is in progress, or when
     * showNavigation is false. Then picks the theme: mode 0 gives applyHeaderTheme(headerMode),
     * themeHome the default toolbar, themeColored, themePinPad and themeSplash the colored
     * toolbar, and any other value applyHeaderTheme(null).
     */
    fun updateTheme(mode: Int, headerMode: Int? = null, showNavigation: Boolean = true) {
        try {
            // Visibility is read when this runs; a page whose transaction has been committed but
            // not yet executed still counts as not visible, which is why showMainScreen calls this
            // again afterwards.
            val navigationVisible = !(signUpFragment?.isVisible == true ||
                    splashFragment?.isVisible == true ||
                    pinPadFragment?.isVisible == true ||
                    transportCardFragment?.isIssuePanelShown() == true ||
                    virtualCardIssueFragment?.isIssueInProgress() == true ||
                    !showNavigation)
            setNavigationVisible(navigationVisible, false)
        } catch (_: Exception) {
        }
        try {
            if (mode == 0) {
                applyHeaderTheme(headerMode)
            } else if (mode == themeHome) {
                applyDefaultToolbarTheme()
            } else if (mode == themeColored) {
                applyColoredToolbarTheme()
            } else if (mode == themePinPad) {
                applyColoredToolbarTheme()
            } else if (mode == themeSplash) {
                applyColoredToolbarTheme()
            } else {
                applyHeaderTheme(null)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns whether the promo dialog was shown, so initMainScreen offers at most one of the
     * banner and the review prompt per start. Needs the virtual card and banner features, ads
     * allowed and internet, then the same asked-before test on the advbanner_status prefs; the 3
     * successful writes still come from review_status.
     */
    fun showAdBannerIfNeeded(): Boolean {
        var showBanner = false
        try {
            if (Features.isVirtualCardEnabled() && Features.isAdBannerEnabled() && Utils.isAdsAllowed()) {
                if (hasInternet()) {
                    val askedBefore: Boolean = try {
                        !(!App.appContext
                            .getSharedPreferences("advbanner_status", Context.MODE_PRIVATE)
                            .getBoolean("viewed-before", false) &&
                                App.appContext
                                    .getSharedPreferences("advbanner_status", Context.MODE_PRIVATE)
                                    .getInt("question-count", 0) < 3)
                    } catch (_: Exception) {
                        true
                    }
                    if (!askedBefore) {
                        if (App.appContext
                                .getSharedPreferences("review_status", Context.MODE_PRIVATE)
                                .getInt("success-writing-count", 0) >= 3
                        ) {
                            val diff = System.currentTimeMillis() - App.appContext
                                .getSharedPreferences("advbanner_status", Context.MODE_PRIVATE)
                                .getLong("question-last-time", 0L)
                            // Example: the banner was last shown 12 days ago, so 12 >= 10 shows it
                            // again; 9 days ago does not. A future time counts as 0 days.
                            val diffDays = if (diff > 0L) TimeUnit.MILLISECONDS.toDays(diff) else 0L
                            showBanner = diffDays >= 10L
                        }
                    }
                }
            }
        } catch (_: Exception) {
            showBanner = false
        }
        if (showBanner) {
            PromoDialog(this, servicesViewModel).dialog.show()
        }
        return showBanner
    }

    /**
     * Acts only when none of the six view models reports loading true. Then a pending language
     * change restarts this activity in a fresh task; otherwise the loading overlay hides, unless
     * sign-up is showing its confirmation step, which keeps it. While something still loads, a
     * pending language change shows the overlay.
     */
    fun onLoadingFinished() {
        if (regionMapViewModel.loading.value != true &&
            faqViewModel.loading.value != true &&
            newsViewModel.loading.value != true &&
            infoViewModel.loading.value != true &&
            bannersViewModel.loading.value != true &&
            servicesViewModel.loading.value != true
        ) {
            if (refreshPending) {
                refreshPending = false
            }
            if (languageChanged) {
                languageChanged = false
                val newIntent = Intent(App.appContext, NewMainActivity::class.java)
                newIntent.putExtra("new_language", true)
                // NEW_TASK with CLEAR_TASK drops this activity and starts a fresh one, so every
                // page is built again in the new language; onCreate sees new_language, skips the
                // splash and initMainScreen opens the profile.
                startActivity(newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                overridePendingTransition(R.anim.language_restart_fade, R.anim.language_restart_fade)
            } else {
                if (signUpFragment?.isVisible == true) {
                    if (signUpFragment?.confirmationFragment?.isVisible == true) {
                        return
                    }
                }
                hideLoading()
            }
        } else if (languageChanged) {
            showLoading()
        }
    }

    /**
     * Switches to the default toolbar, the counterpart of applyColoredToolbarTheme: the default
     * toolbar becomes the action bar, default colours apply, the colored toolbar and blueBG hide.
     * Returns at once when currentThemeMode is already themeHome.
     */
    fun applyDefaultToolbarTheme() {
        if (currentThemeMode != themeHome) {
            try {
                setSupportActionBar(toolbar)
                window.setBackgroundDrawableResource(R.color.window_background_default)
                setContentBackgroundColor(R.color.window_background_default)
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_default_background))
                )
                setStatusBarColors(R.color.status_bar_default, R.color.window_background_default)
                applyInsetsController(window, true)

                toolbar.visibility = View.VISIBLE
                toolbarColored.visibility = View.GONE
                blueBG.visibility = View.GONE

                currentThemeMode = themeHome
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Dismisses the menu and city sheets when they show and closes dialogs; nearly every page
     * switch calls it, so a new page never opens under a sheet.
     */
    fun dismissBottomSheets() {
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        if (cityBottomSheet?.isVisible == true) {
            cityBottomSheet?.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }
    }

    /**
     * Opens the city sheet for the current region. It finds the selected city (stored id, else the
     * first city) and, when the stored id matched no city, stores the first city's id so the pref
     * is valid again. Example: stored 9 with cities [3, 7] writes 3, and the sheet opens on 3.
     */
    fun showCityChooser() {
        if (!exiting) {
            if (cityBottomSheet?.isVisible == true) {
                cityBottomSheet?.dismiss()
            }

            dismissBottomSheets()

            val cityArray = cityList
            val groupName = SettingsKeys.getRegionalSettingsGroupName(Settings.currentRegionGroup())
            // cityArray[0] is read without a size check, so this needs cityList to hold at least
            // one city.
            val cityId = AndroidUtils.getPref(0, cityArray[0].id, groupName, "city")
            // Selected city, shared with the selection listener
            val selected = Ref.ObjectRef<MapListItem>()
            selected.element = cityArray[0]
            for (item in cityArray) {
                if (item.id == cityId) {
                    selected.element = item
                }
            }
            if (selected.element.id != cityId) {
                val selectedGroupName = SettingsKeys.getRegionalSettingsGroupName(Settings.currentRegionGroup())
                AndroidUtils.putPref(0, selected.element.id, selectedGroupName, "city")
            }

            val citiesArrayList = ArrayList(cityArray)
            val currentGroupName = SettingsKeys.getRegionalSettingsGroupName(Settings.currentRegionGroup())
            // Read after the possible write above, so city equals selected.element.id here.
            val city = AndroidUtils.getPref(0, selected.element.id, currentGroupName, "city")

            // The sheet is sized from the content container's height, so contentContainer must
            // already be set by onCreate.
            val sheet = CityBottomSheetDialogFragment(citiesArrayList, city, contentContainer!!.height)
            cityBottomSheet = sheet
            // The listener gets the same Ref holder, so it reads the selected city from, and
            // writes it to, the same place as this method.
            sheet.onCitySelected = CitySelectionListener(3, selected, this)
            sheet.show(supportFragmentManager, "CityBottomSheetDialogFragment")
        }
    }

    /**
     * Creates an empty tmp*.jpg in the app's external Pictures folder, making the folder when
     * needed. A null external folder fails the !! check, and createTempFile throws IOException
     * when the file cannot be made; both callers catch these.
     */
    @Throws(IOException::class)
    fun createPhotoFile() {
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        photoFile = File.createTempFile("tmp", ".jpg", storageDir)
    }

    /**
     * Reuses the single Notice instance: hides the current notice, clears message, action and
     * listener, drops queued handler callbacks, then shows the choose-card-number text for
     * DEFAULT_DURATION with no action.
     */
    fun showChooseCardNumberNotice() {
        notice?.hide()

        val fragmentManager = supportFragmentManager

        Notice.message = ""
        Notice.actionText = ""
        Notice.actionListener = null

        // Anything still queued on the notice's handler is removed before the instance is reused,
        // so it cannot act on the new message.
        try {
            Notice.handler?.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }

        Notice.fragmentManager = fragmentManager
        if (Notice.instance == null) {
            Notice.instance = Notice()
        }
        val current = Notice.instance!!
        notice = current
        current.duration = Notice.DEFAULT_DURATION
        Notice.message = getString(R.string.choose_card_number_notice)
        notice?.show()
    }

    /**
     * Rebuilds the bottom menu from feature flags, always in this order: home, transport card,
     * profile (only when there is no home), services (only with services loaded or online payment
     * on), map, and menu, which is always there and always last. Example: only home and map
     * enabled gives home at 0, map at 1, menu at 2.
     */
    fun buildNavigationMenu(skipSelection: Boolean) {
        skipNextSelection = skipSelection
        navigation.menu.clear()
        navigation.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
        var curPos: Int
        // Positions start at 1 after home, else at 0, and each added item moves the next one up by
        // 1.
        if (Features.isHomeEnabled()) {
            val item = navigation.menu.add(0, navHomeId, 0, "")
            item.setIcon(R.drawable.nav_icon_home)
            item.title = getString(R.string.nav_home)
            curPos = 1
        } else {
            curPos = 0
        }
        if (Features.isTransportCardEnabled()) {
            val item = navigation.menu.add(0, navTransportId, curPos, "")
            item.setIcon(R.drawable.nav_icon_transport_card)
            item.title = getString(R.string.nav_transport_card)
            curPos++
        }
        // Must run after home is added: hasNavigationItem reads the menu being built, so the
        // profile tab appears only when home was not added.
        if (!hasNavigationItem(navHomeId)) {
            val item = navigation.menu.add(0, navProfileId, curPos, "")
            item.setIcon(R.drawable.nav_icon_profile)
            item.title = getString(R.string.nav_profile)
            curPos++
        }
        if (Features.isServicesEnabled()) {
            if (!servicesViewModel.services.value.isNullOrEmpty() || Features.isOnlinePaymentEnabled()) {
                val item = navigation.menu.add(0, navServicesId, curPos, "")
                item.setIcon(R.drawable.nav_icon_services)
                item.title = getString(R.string.nav_services)
                curPos++
            }
        }
        if (Features.isMapEnabled()) {
            val item = navigation.menu.add(0, navMapId, curPos, "")
            item.setIcon(R.drawable.nav_icon_map)
            item.title = getString(R.string.nav_map)
            curPos++
        }
        val item = navigation.menu.add(0, navMenuId, curPos, "")
        item.setIcon(R.drawable.nav_icon_menu)
        item.title = getString(R.string.nav_menu)
        // The same listener type serves selection and reselection, so tapping the current tab also
        // runs onNavigationItemSelected.
        navigation.setOnItemReselectedListener(NavigationListener(this))
        navigation.setOnItemSelectedListener(NavigationListener(this))
    }

    /**
     * On API 35 and later the change is posted to the main looper with delay 0 as
     * DeferredNavigationVisibility, so it runs after the current main-thread work; earlier
     * versions set the navigation and its shadow at once. animate is only passed to the posted
     * runnable.
     */
    fun setNavigationVisible(visible: Boolean, animate: Boolean) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Handler(Looper.getMainLooper()).postDelayed(
                    DeferredNavigationVisibility(visible, this, animate),
                    0L
                )
            } else if (visible) {
                navigation.visibility = View.VISIBLE
                bottomNavShadow.visibility = View.VISIBLE
            } else {
                navigation.visibility = View.GONE
                bottomNavShadow.visibility = View.GONE
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The reverse of enableReaderMode: leaves reader mode and turns foreground dispatch back on.
     * readerModeEnabled is cleared only when both calls succeed; with no adapter the first call
     * throws and the flag stays true.
     */
    fun disableReaderMode() {
        Utils.log("READERTAG", "disableReaderMode")
        try {
            NfcAdapter.getDefaultAdapter(this).disableReaderMode(this)
            NfcHelper.enableForegroundDispatch(this)
            readerModeEnabled = false
        } catch (_: Exception) {
        }
    }

    /**
     * For a non-empty operation, starts the waiting-operation task on the page that can show it:
     * home when visible, else the card page when it is at its root with NFC reading on. Both need
     * online payment and waiting notifications enabled. The container's click listener is set
     * before the task starts; any other page ignores the call.
     */
    fun showWaitingOperationNotification(operation: String, time: Int?) {
        if (operation.isNotEmpty()) {
            if (homeFragment?.isVisible == true) {
                // основная страница
                val home = homeFragment
                if (home != null) {
                    Utils.log("Intent EXTRAS", "showWaitingOperatinNotification HOME")
                    if (Features.isOnlinePaymentEnabled() && Features.isWaitingNotificationEnabled()) {
                        home.waitingOperationNotificationContainer.setOnClickListener(ClickAction(3, home, time))
                        val viewModel = home.viewModel
                        val context: Context = home.requireContext()
                        viewModel.viewModelScope.launch(
                            block = HomeWaitingOperationTask(viewModel, operation, time, context)
                        )
                    }
                }
            } else if (isTransportCardShown()) {
                // если находимся на странице карты
                val cardNfcFragment = transportCardFragment?.cardNfcFragment
                if (cardNfcFragment != null) {
                    if (Features.isOnlinePaymentEnabled() && Features.isWaitingNotificationEnabled()) {
                        Utils.log("Notification", "ShowFragment")
                        cardNfcFragment.waitingOperationNotificationContainer.setOnClickListener(
                            ClickAction(1, time, cardNfcFragment)
                        )
                        val viewModel = cardNfcFragment.viewModel
                        val context = cardNfcFragment.requireContext()
                        viewModel.viewModelScope.launch(
                            block = WaitingOperationTask(viewModel, operation, time, context)
                        )
                    }
                }
            }
        }
    }

    /**
     * Turns on reader mode for NFC-A and NFC-V tags, with tags going to onTagDiscovered, then
     * turns foreground dispatch off so a tag is not also delivered as an intent. With no adapter,
     * reader mode is skipped but readerModeEnabled still becomes true.
     */
    fun enableReaderMode() {
        Utils.log("READERTAG", "enableReaderMode")
        try {
            val defaultAdapter = NfcAdapter.getDefaultAdapter(this)
            if (defaultAdapter != null) {
                val options = Bundle()
                // Passed in ms: how often the adapter checks that the tag is still in the field.
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
                defaultAdapter.enableReaderMode(
                    this,
                    this,
                    NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_V,
                    options
                )
            }

            Utils.log("READERTAG", "disableNfcForegroundDispatch")
            try {
                val adapter = NfcAdapter.getDefaultAdapter(baseContext)
                if (adapter != null && adapter.isEnabled) {
                    adapter.disableForegroundDispatch(this)
                }
            } catch (_: Exception) {
            }
            readerModeEnabled = true
        } catch (_: Exception) {
        }
    }

    /**
     * As showChooseCardNumberNotice, but with a scan action (ActivityActions(this, 0)) and a 5000
     * ms duration; the Transport tab shows it to an unauthorized user, and openTransportTab shows
     * it offline.
     */
    fun showScanCardNumberNotice() {
        notice?.hide()

        val fragmentManager = supportFragmentManager

        Notice.message = ""
        Notice.actionText = ""
        Notice.actionListener = null

        try {
            Notice.handler?.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }

        Notice.fragmentManager = fragmentManager
        if (Notice.instance == null) {
            Notice.instance = Notice()
        }
        notice = Notice.instance!!
        val actionText = getString(R.string.scan_card_number_action)
        Notice.actionListener = ActivityActions(this, 0)
        Notice.actionText = actionText
        val current = notice
        if (current != null) {
            current.duration = 5000
        }
        if (current != null) {
            Notice.message = getString(R.string.scan_card_number_notice)
        }
        notice?.show()
    }

    /**
     * An exception while reading the splash's state counts as not visible.
     */
    fun isSplashVisible(): Boolean {
        var visible = false
        try {
            if (splashFragment?.isVisible == true) {
                visible = true
            }
        } catch (_: Exception) {
        }
        return visible
    }

    /**
     * Stores mode in the companion's scanMode so it survives the permission prompt, then either
     * starts ScanActivity with both counters reset, or asks for the camera with
     * permissionRequestType 2; once granted, onRequestPermissionsResult calls this again with
     * scanMode.
     */
    fun openScanner(mode: Int) {
        scanMode = mode
        if (hasPermissions(arrayOf("android.permission.CAMERA"))) {
            scanAttempts = 0
            scanFailures = 0
            // 7763 equals scanRequestCode, so the scan result reaches that branch of
            // onActivityResult.
            startActivityForResult(Intent(this, ScanActivity::class.java), 7763)
        } else {
            permissionRequestType = 2
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), 0)
        }
    }

    /**
     * Opens a chooser for a feedback picture: the system image picker, plus a camera capture into
     * a FileProvider URI when the camera permission is granted. If the feedback page asked for the
     * camera and it is not granted, it asks with permissionRequestType 3 and returns; the result
     * calls this again.
     */
    fun pickFeedbackImage() {
        val permissions = arrayOf("android.permission.CAMERA")
        val cameraPermissions = arrayOf("android.permission.CAMERA")
        try {
            val feedback = feedbackFragment
            // The flag is cleared before the request, so the second call, after the prompt, opens
            // the chooser instead of asking again.
            if (feedback != null && feedback.cameraPermissionRequested) {
                feedback.cameraPermissionRequested = false
                if (!hasPermissions(cameraPermissions)) {
                    permissionRequestType = 3
                    ActivityCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), 0)
                    return
                }
            }
        } catch (_: Exception) {
        }
        var takePhoto: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var cameraIntent: Intent? = null
        if (hasPermissions(permissions)) {
            try {
                pickedImageBytes = null
                createPhotoFile()
                // resolveActivity returns null when no app handles image capture; then the chooser
                // offers only the picker.
                if (takePhoto!!.resolveActivity(packageManager) != null) {
                    photoUri = FileProvider.getUriForFile(this, packageName + ".fileprovider", photoFile!!)
                    takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                } else {
                    takePhoto = null
                }
                cameraIntent = takePhoto
            } catch (_: Exception) {
            }
        }
        val getContent: Intent
        // API 33 and later use the system photo picker action; older versions pick from
        // MediaStore's internal images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContent = Intent("android.provider.action.PICK_IMAGES")
            getContent.type = "image/*"
        } else {
            getContent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
        }
        // EXTRA_INITIAL_INTENTS puts the camera capture in the chooser next to the picker's own
        // targets; an empty array adds nothing.
        val extraItems: Array<Intent> = if (cameraIntent != null) arrayOf(cameraIntent) else arrayOf()
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getContent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_chooser_title))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraItems)
        startActivityForResult(chooserIntent, pickImageRequestCode)
    }

    /**
     * Writes title into both toolbars. For the home page the plain titles hide and the home title
     * shows it, with the news icon hidden while home shows an operation, ticket or web page;
     * otherwise all home views hide. Example: setToolbarTitle("Map") has no subtitle and no home
     * page, so only the plain title shows and the subtitle row hides.
     */
    fun setToolbarTitle(
        title: String,
        clickable: Boolean = false,
        subtitle: String? = null,
        homePage: Boolean = false
    ) {
        toolbarTitle.text = title
        toolbarColoredTitle.text = title
        if (homePage) {
            toolbarHomeTitle.text = title
            toolbarTitle.visibility = View.GONE
            toolbarColoredTitle.visibility = View.GONE

            val isInnerPage = homeFragment?.isVisible == true &&
                    (homeFragment?.operationPanel()?.isVisible == true ||
                            homeFragment?.ticketPanel()?.isVisible == true ||
                            homeFragment?.isWebPageShown() == true)
            if (isInnerPage) {
                toolbarHomeNewsIconHolder.visibility = View.GONE
            } else {
                toolbarHomeNewsIconHolder.visibility = View.VISIBLE
            }
        } else {
            toolbarHomeTitle.text = ""
            toolbarTitle.visibility = View.VISIBLE
            toolbarColoredTitle.visibility = View.VISIBLE
            // The profile icon is only hidden here; updateHomeToolbar shows it again once the home
            // root is back.
            toolbarHomeProfileIcon.visibility = View.GONE
            toolbarHomeTitle.visibility = View.GONE
            toolbarHomeNewsIconHolder.visibility = View.GONE
        }
        TextStyles.setTextColor(toolbarTitle, R.color.toolbar_title_text)
        // Taken for a non-empty subtitle or any home page. A home page with clickable false ends
        // in the plain subtitle branch and shows the subtitle, which may be null.
        if (!subtitle.isNullOrEmpty() || homePage) {
            if (clickable) {
                if (homePage) {
                    toolbarSubtitle.visibility = View.GONE
                    toolbarHomeTitle.text = title
                    TextStyles.setTextColor(toolbarHomeTitle, R.color.toolbar_home_title_text)
                    // The home title and the subtitle each get a NewMainRefreshClickListener, with
                    // 0 and 1 as their last argument.
                    toolbarHomeTitle.setOnClickListener(NewMainRefreshClickListener(this, clickable, 0))
                } else {
                    toolbarSubtitle.visibility = View.VISIBLE
                    toolbarSubtitle.text = subtitle
                    TextStyles.setTextColor(toolbarSubtitle, R.color.toolbar_subtitle_clickable_text)
                    toolbarSubtitle.setOnClickListener(NewMainRefreshClickListener(this, clickable, 1))
                }
            } else {
                toolbarSubtitle.visibility = View.VISIBLE
                toolbarSubtitle.text = subtitle
                TextStyles.setTextColor(toolbarSubtitle, R.color.toolbar_subtitle_text)
                toolbarSubtitle.setOnClickListener(NoOpClickListener(1))
            }
        } else {
            toolbarSubtitle.visibility = View.GONE
        }
    }

    /**
     * Slides the feedback page in from the right while the old page holds, with the up arrow on;
     * blackout goes to the fragment. If the transaction throws, the up arrow and title are not
     * changed.
     */
    fun showFeedback(blackout: Boolean) {
        prepareScreenChange()
        updateTheme(themeHome)
        blueBG.visibility = View.GONE
        try {
            closeDialogs()
        } catch (_: Exception) {
        }
        dismissBottomSheets()

        feedbackFragment = FeedbackFragment(blackout)
        try {
            val ft = supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
            ft.replace(R.id.fragment_container, feedbackFragment!!, "feedback_fragment")
            ft.commit()

            setHomeAsUpEnabled(true)
            setToolbarTitle(getString(R.string.feedback_title))
        } catch (_: Exception) {
        }
    }

    /**
     * Uses the same city lookup as showHomeFragment and shows the name as a clickable subtitle;
     * with no cities the subtitle is empty and so hidden.
     */
    fun setToolbarTitleWithCity(title: String) {
        val cityArray = cityList
        var name = ""
        if (cityArray.isNotEmpty()) {
            val groupName = SettingsKeys.getRegionalSettingsGroupName(Settings.currentRegionGroup())
            val cityId = AndroidUtils.getPref(0, cityArray[0].id, groupName, "city")
            name = cityArray[0].name
            for (item in cityArray) {
                if (item.id == cityId) {
                    name = item.name
                }
            }
        }
        setToolbarTitle(title, true, name)
    }

    /**
     * Kept in homeAsUpEnabled so onResume can apply it again; applied now only when an action bar
     * is set.
     */
    fun setHomeAsUpEnabled(enabled: Boolean) {
        homeAsUpEnabled = enabled
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(enabled)
        }
    }

    /**
     * Brings up the main screen after the splash or straight from onCreate: starts the server
     * check when online, loads region, news, services, banners and info data that is empty and
     * idle, loads favourites, offers the promo or review prompt, starts virtual cards and BLE when
     * enabled, removes the splash, builds the navigation and sets the HCE service. Last it routes
     * the start intent to a page.
     */
    fun initMainScreen() {
        pendingRegion = null
        pendingRegionGroup = null
        pendingCity = null

        App.onMainScreenStarted()

        if (!App.offlineMode) {
            // Earlier observers are removed first, so repeated calls do not attach a second
            // observer to connectionState.
            serverConnectViewModel.connectionState.removeObservers(this)
            serverConnectViewModel.connectionState.observe(this, NewMainObserver(this, 0))
            val model = serverConnectViewModel
            // A new ServerConnectTask starts only while checkPending is false.
            if (!model.checkPending) model.viewModelScope.launch(block = ServerConnectTask(model))
        }

        prepareScreenChange()

        // first-launch is stored with commit, so later reads of the "settings" prefs already see
        // false.
        if (Settings.firstLaunch) {
            Settings.firstLaunch = false
            val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putBoolean("first-launch", false)
            editor.commit()
        }

        // Each load runs only when its data is null or empty and loading is not true; a null
        // loading value counts as idle.
        if (regionMapViewModel.regionData.value.isNullOrEmpty() && regionMapViewModel.loading.value != true) {
            regionMapViewModel.loadRegionData()
        }
        if (newsViewModel.news.value.isNullOrEmpty() && newsViewModel.loading.value != true) {
            newsViewModel.loadNews()
        }
        if (servicesViewModel.services.value.isNullOrEmpty() && servicesViewModel.loading.value != true) {
            servicesViewModel.loadServices()
        }
        if (bannersViewModel.banners.value.isNullOrEmpty() && bannersViewModel.loading.value != true) {
            bannersViewModel.loadBanners()
        }
        if (infoViewModel.info.value.isNullOrEmpty() && infoViewModel.loading.value != true) {
            infoViewModel.loadInfo()
        }

        // false is passed every time; favourites reload on each call, with no empty check.
        favoriteCardsViewModel.loadFavorites(false)

        // Once a start: the promo banner when its time has come, else the review prompt.
        if (!showAdBannerIfNeeded()) showReviewDialogIfNeeded()

        if (Features.isVirtualCardEnabled()) {
            val model = virtualCardViewModel
            model.viewModelScope.launch(block = LoadVirtualCardsTask(model))

            if (Features.isBlePayEnabled()) {
                if (virtualCardViewModel.cardsByNumber.value.isNullOrEmpty()) {
                    virtualCardViewModel.loadCards()
                }
            }
            try {
                if (Features.isBlePayEnabled()) {
                    virtualCardViewModel.startBle()
                }
            } catch (_: Exception) {
            }
        }

        // The loading overlay shows from here until onLoadingFinished or the page opened below
        // hides it.
        showLoading()

        // The splash is only removed, since the page to show is added by the intent routing below.
        if (splashFragment?.isVisible == true) {
            supportFragmentManager.beginTransaction().remove(splashFragment!!).commit()
        }

        updateTheme(themeHome)

        // false: the first tab selection made below opens its page instead of being skipped.
        buildNavigationMenu(false)

        try {
            // Makes HCEService the preferred card emulation service while this activity is in
            // front; onResume sets it again and onStop unsets it.
            if (Utils.isHceSupported()) {
                val defaultAdapter = NfcAdapter.getDefaultAdapter(this)
                if (defaultAdapter != null) {
                    CardEmulation.getInstance(defaultAdapter)
                        .setPreferredService(this, ComponentName(this, HCEService::class.java))
                }
            }
        } catch (_: Exception) {
        }

        // An offline start with a card number, when authorized and NFC reading is on, opens the
        // Transport tab and skips the rest of the routing; otherwise routing goes on below.
        if (intent.hasExtra("number") && App.offlineMode) {
            if (Settings.isAuthorized() && Features.isNfcReadEnabled()) {
                openTransportTab()
                return
            }
        }

        if (intent.hasExtra("nid")) {
            val strNID = intent.getStringExtra("nid")
            // nid may come as a decimal string or as an int extra; an empty string falls back to
            // the int extra with -1. A non-numeric string makes toInt throw out of this method.
            val notificationId = if (!strNID.isNullOrEmpty()) {
                strNID.toInt(10)
            } else {
                intent.getIntExtra("nid", -1)
            }
            openNotification(notificationId)
        } else if ((intent.hasExtra("PINPad_action")
                    && intent.getIntExtra("PINPad_action", 8900) != 8900
                    && intent.getIntExtra("PINPad_action", 8900) != 8903) ||
            (intent.hasExtra("new_language") && intent.getBooleanExtra("new_language", false))
        ) {
            // PIN-pad actions other than 8900 and 8903, or a language restart, open the profile;
            // new_language is removed so a later call does not route here again.
            hideLoading()
            try {
                intent.removeExtra("new_language")
            } catch (_: Exception) {
            }
            openProfileTab()
        } else {
            // Operation links open the home page on that operation, with the number preferred over
            // the id; with operation links turned off, nothing is opened for them.
            val operationNumber = IntentHelper.operationNumber(intent)
            val operationID = IntentHelper.operationId(intent)
            if (!operationNumber.isNullOrEmpty() || !operationID.isNullOrEmpty()) {
                if (Features.isOperationLinksEnabled()) {
                    if (!operationNumber.isNullOrEmpty()) {
                        showHomeFragment(operationNumber = operationNumber)
                    } else {
                        showHomeFragment(operationId = operationID!!)
                    }
                }
            } else if (IntentHelper.isPaymentIntent(intent)) {
                // A pending payment opens the card page with it; without one the account opens
                // when online payment and waiting notifications are on, else the default tab. The
                // pending state is cleared in both cases.
                val payment = IntentHelper.pendingPayment()
                if (payment != null) {
                    IntentHelper.clearPending()
                    navigation.selectedItemId = navTransportId
                    showTransportCard(payment = payment)
                } else {
                    IntentHelper.clearPending()
                    if (Features.isOnlinePaymentEnabled() && Features.isWaitingNotificationEnabled()) {
                        showAccount()
                    } else {
                        openDefaultTab()
                    }
                }
            } else if (intent.action == Intent.ACTION_VIEW && intent.dataString != null) {
                // A link that started the app (the manifest's VIEW filters) opens on the default tab.
                openDefaultTab()
                // The default tab is selected first, so a link that opens nothing still leaves a
                // page under the error dialog.
                openLink(intent.dataString!!)
            } else {
                IntentHelper.clearPending()
                // A shortcut with virtual cards enabled goes to handleShortcut; with the feature
                // off it opens the default tab.
                if (intent.hasExtra("shortcut")) {
                    if (Features.isVirtualCardEnabled()) {
                        handleShortcut(intent)
                        return
                    }
                }
                openDefaultTab()
            }
        }
    }

    /**
     * Opens a chooser for any openable file for a web page's file input, adding a camera capture
     * when the permission is granted. If the services or home web client asked for the camera and
     * it is not granted, it asks with permissionRequestType 4 and returns; the result calls this
     * again.
     */
    fun pickFile() {
        try {
            val ss = arrayOf("android.permission.CAMERA")
            try {
                var cameraRequested = false
                val services = servicesFragment
                if (services != null) {
                    cameraRequested = try {
                        val client = services.webClient
                        if (client != null && client.cameraRequested) {
                            client.cameraRequested = false
                            true
                        } else {
                            false
                        }
                    } catch (_: Exception) {
                        false
                    }
                }
                // Only one request flag is used up per call: home's is checked only when services
                // had none set.
                if (!cameraRequested) {
                    val home = homeFragment
                    if (home != null) {
                        cameraRequested = try {
                            val client = home.webClient
                            if (client != null && client.cameraRequested) {
                                client.cameraRequested = false
                                true
                            } else {
                                false
                            }
                        } catch (_: Exception) {
                            false
                        }
                    }
                }
                // When the camera was not asked for, no prompt is shown, and the chooser opens
                // without the camera capture if the permission is not held.
                if (cameraRequested && !hasPermissions(ss)) {
                    permissionRequestType = 4
                    ActivityCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), 0)
                    return
                }
            } catch (_: Exception) {
            }
            var takePhoto: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            var cameraIntent: Intent? = null
            if (hasPermissions(ss)) {
                try {
                    pickedImageBytes = null
                    createPhotoFile()
                    if (takePhoto!!.resolveActivity(packageManager) != null) {
                        photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile!!)
                        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    } else {
                        takePhoto = null
                    }
                    cameraIntent = takePhoto
                } catch (_: Exception) {
                }
            }
            val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
            chooseFile.type = "*/*"
            val extraItems: Array<Intent> = if (cameraIntent != null) arrayOf(cameraIntent) else arrayOf()
            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, chooseFile)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.file_chooser_title))
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraItems)
            startActivityForResult(chooserIntent, fileChooserRequestCode)
        } catch (_: Exception) {
        }
    }

    /**
     * Every child job of lifecycleScope is cancelled first, including a show or hide loading task
     * or another screen task still running, so only the map task goes on; isFdroid builds open the
     * OSM map.
     */
    fun openMap() {
        if (App.isFdroid()) {
            lifecycleScope.coroutineContext.cancelChildren()
            lifecycleScope.launch(block = OsmMapTask(this))
        } else {
            lifecycleScope.coroutineContext.cancelChildren()
            lifecycleScope.launch(block = MapTask(this))
        }
    }

    /**
     * The first call schedules the background update work and watches its sync, update and cleanup
     * works with NewMainObserver 2, 3 and 4; later calls only refresh the cards. An authorized
     * user with virtual cards enabled gets a default-card check on every call.
     */
    fun observeVirtualCardWork() {
        try {
            // A VirtualCardTask runs in the view model's scope on every call, before the branch
            // below.
            virtualCardViewModel.viewModelScope.launch(block = VirtualCardTask(2))
            if (virtualCardWorkersStarted) {
                val model = virtualCardViewModel
                model.viewModelScope.launch(block = RefreshVirtualCardsTask(model))
            } else {
                VirtualCardBackgroundUpdateWorkManager.schedule(App.appContext)
                WorkManager.getInstance(App.appContext)
                    .getWorkInfosForUniqueWorkLiveData(WorkNames.syncWorkName())
                    .observe(this, NewMainObserver(this, 2))
                WorkManager.getInstance(App.appContext)
                    .getWorkInfosForUniqueWorkLiveData(WorkNames.updateWorkName())
                    .observe(this, NewMainObserver(this, 3))
                WorkManager.getInstance(App.appContext)
                    .getWorkInfosForUniqueWorkLiveData(WorkNames.cleanupWorkName())
                    .observe(this, NewMainObserver(this, 4))
                virtualCardWorkersStarted = true
            }
        } catch (_: Exception) {
        }

        try {
            if (Settings.isAuthorized()) {
                if (Features.isVirtualCardEnabled()) {
                    val model = virtualCardViewModel
                    model.viewModelScope.launch(block = CheckDefaultCardTask(model))
                }
            }
        } catch (_: Exception) {
        }
    }

    /** The splash has loaded what the main screen needs (SplashFragment.openNewMainActivity). */
    fun showMainScreen() {
        initMainScreen()
        // initMainScreen decides the navigation while the splash's removal is still pending, so
        // the splash counts as shown and the bottom navigation stays hidden. Once the splash is
        // gone it is decided again for the screen now shown (the theme stays as it is).
        try {
            supportFragmentManager.executePendingTransactions()
            // 0, the header theme, becomes themeHome; any other mode is passed back unchanged, so
            // the toolbar stays (the apply methods return early on a match) while navigation
            // visibility is worked out again.
            updateTheme(if (currentThemeMode == 0) themeHome else currentThemeMode)
        } catch (_: Exception) {
        }
    }

    /**
     * The splash has loaded the user's virtual cards: their background works are followed and
     * the cards refreshed (observeVirtualCardWork).
     */
    fun refreshVirtualCard() {
        observeVirtualCardWork()
    }

    /**
     * The opener methods below each launch their task in lifecycleScope; only showAccount and
     * openMap cancel the scope's other jobs first.
     */
    fun openNotification(notificationID: Int) {
        lifecycleScope.launch(block = NotificationTask(this, notificationID))
    }

    fun showPaymentScreen() {
        lifecycleScope.launch(block = PaymentTask(this))
    }

    fun openOperation(operationItem: OperationItem, saldo: String?) {
        lifecycleScope.launch(block = OperationTask(this, operationItem, saldo))
    }

    /**
     * Cancels every other lifecycleScope job first, so an earlier page task cannot finish after
     * the account opens.
     */
    fun showAccount() {
        lifecycleScope.coroutineContext.cancelChildren()
        lifecycleScope.launch(block = AccountTask(this))
    }

    fun showPinPad(action: Int, barcode: Boolean) {
        // Mode 0 with themePinPad gives the pin pad header colours and light navigation bar icons.
        updateTheme(0, themePinPad)
        blueBG.visibility = View.VISIBLE
        dismissBottomSheets()
        prepareScreenChange()
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }

        // action and barcode go to the fragment; back handling later reads pinPad.action.
        pinPadFragment = PinPadFragment(action, barcode)

        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_hold)
        ft.replace(R.id.fragment_container, pinPadFragment!!, "pinpad_fragment")
        ft.commit()

        setToolbarTitle("")
    }

    /**
     * Opens a new profile page with signChange and ticketPin and hides loading. If a profile was
     * pending (online only), the profile tab, or the menu item when there is no profile tab, is
     * checked, and the flag is cleared.
     */
    fun showProfile(signChange: Boolean, ticketPin: Boolean) {
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        prepareScreenChange()
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }

        profileFragment = ProfileFragment(1, signChange, ticketPin)
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
        ft.replace(R.id.fragment_container, profileFragment!!, "profile_fragment")
        ft.commit()

        hideLoading()
        if (!App.offlineMode && App.pendingProfile) {
            // isChecked only marks the item and runs no selection listener, so the page just
            // created is not opened again.
            navigation.menu.findItem(if (hasNavigationItem(navProfileId)) navProfileId else navMenuId)?.isChecked = true
            App.pendingProfile = false
        }
    }

    fun showSignUp(signChange: Boolean) {
        setToolbarTitle("")
        blueBG.visibility = View.GONE
        dismissBottomSheets()
        prepareScreenChange()
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }
        // The navigation and its shadow are hidden directly here, without going through
        // setNavigationVisible.
        navigation.visibility = View.GONE
        bottomNavShadow.visibility = View.GONE

        signUpFragment = SignUpFragment(signChange)
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
        ft.replace(R.id.fragment_container, signUpFragment!!, "signup_fragment")
        ft.commit()

        updateTheme(themeHome)
        setHomeAsUpEnabled(false)
    }

    /**
     * Support page with the default toolbar, no up arrow and the support title; same clearing
     * steps as the other pages.
     */
    fun showSupport() {
        prepareScreenChange()
        updateTheme(themeHome)

        try {
            blueBG.visibility = View.GONE
        } catch (_: Exception) {
        }
        if (drawerBottomSheet?.isVisible == true) {
            drawerBottomSheet!!.dismiss()
        }
        try {
            closeDialogs()
        } catch (_: Exception) {
        }

        dismissBottomSheets()

        supportFragment = SupportFragment()

        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
        ft.replace(R.id.fragment_container, supportFragment!!, "support_fragment")
        ft.commit()
        setHomeAsUpEnabled(false)
        setToolbarTitle(getString(R.string.support_title))
    }

    /** The region's questions and answers (the menu's Questions row). */
    fun showFaq() {
        faqFragment = FaqFragment()
        openMenuScreen(faqFragment!!, "faq_fragment", getString(R.string.faq_item_name))
    }

    /** Re-reads the user's state into the screen: the options menu, with the news icons, is rebuilt. */
    fun refreshUserState() {
        // Invalidating makes the system call the options menu callbacks again, which rebuilds the
        // menu.
        invalidateOptionsMenu()
    }

    /**
     * runOnUiThread runs the runnable at once when already on the main thread, else posts it
     * there.
     */
    fun closeDialogs() {
        runOnUiThread(CloseDialogsRunnable(this, 0))
    }

    /**
     * Colours the window, content, action bar and status bar for a page without a toolbar: null
     * keeps the current family (colored or default), themeSplash and themePinPad use their own
     * colours, themeColored the pin pad backgrounds under the colored status bar, and anything
     * else the defaults. Then both toolbars and blueBG hide and currentThemeMode becomes 0, so the
     * next toolbar theme always applies in full.
     */
    fun applyHeaderTheme(headerMode: Int?) {
        try {
            if (headerMode == null) {
                if (currentThemeMode == themeColored) {
                    window.setBackgroundDrawableResource(R.color.window_background_colored)
                    setContentBackgroundColor(R.color.window_background_colored)
                    supportActionBar?.setBackgroundDrawable(
                        ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_colored_background))
                    )
                    setStatusBarColors(R.color.status_bar_colored, R.color.window_background_colored)
                    applyInsetsController(window, true)
                } else {
                    window.setBackgroundDrawableResource(R.color.window_background_default)
                    setContentBackgroundColor(R.color.window_background_default)
                    supportActionBar?.setBackgroundDrawable(
                        ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_default_background))
                    )
                    setStatusBarColors(R.color.status_bar_default, R.color.window_background_default)
                    applyInsetsController(window, true)
                }
            } else if (headerMode == themeSplash) {
                window.setBackgroundDrawableResource(R.color.window_background_splash)
                setContentBackgroundColor(R.color.window_background_splash)
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_colored_background))
                )
                setStatusBarColors(R.color.status_bar_splash, R.color.window_background_splash)
                applyInsetsController(window, true)
            } else if (headerMode == themePinPad) {
                window.setBackgroundDrawableResource(R.color.window_background_pin_pad)
                setContentBackgroundColor(R.color.window_background_pin_pad)
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_colored_background))
                )
                setStatusBarColors(R.color.status_bar_pin_pad, R.color.window_background_splash)
                // Only the pin pad header passes false, so the navigation bar icons are drawn
                // light on API 35 and later.
                applyInsetsController(window, false)
            } else if (headerMode == themeColored) {
                window.setBackgroundDrawableResource(R.color.window_background_pin_pad)
                setContentBackgroundColor(R.color.window_background_pin_pad)
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_colored_background))
                )
                setStatusBarColors(R.color.status_bar_colored, R.color.window_background_colored)
                applyInsetsController(window, true)
            } else {
                window.setBackgroundDrawableResource(R.color.window_background_default)
                setContentBackgroundColor(R.color.window_background_default)
                supportActionBar?.setBackgroundDrawable(
                    ColorDrawable(ContextCompat.getColor(this, R.color.toolbar_default_background))
                )
                setStatusBarColors(R.color.status_bar_default, R.color.window_background_default)
                applyInsetsController(window, true)
            }
        } catch (_: Exception) {
        }
        // Runs even when the colouring above failed, so the toolbars always hide.
        toolbar.visibility = View.GONE
        toolbarColored.visibility = View.GONE
        blueBG.visibility = View.GONE
        currentThemeMode = 0
    }

    /**
     * Acts only while home is visible at its root, with no operation, web page or ticket shown:
     * then the home title and profile icon show, and the news holder follows newsHolderHidden. On
     * any other page it does nothing.
     */
    fun updateHomeToolbar(newsHolderHidden: Boolean) {
        if (homeFragment?.isVisible == true &&
            homeFragment?.isOperationShown() == false &&
            homeFragment?.isWebPageShown() == false &&
            homeFragment?.isTicketShown() == false
        ) {
            if (newsHolderHidden) {
                toolbarHomeNewsIconHolder.visibility = View.GONE
            } else {
                toolbarHomeNewsIconHolder.visibility = View.VISIBLE
            }
            toolbarHomeTitle.visibility = View.VISIBLE
            toolbarHomeProfileIcon.visibility = View.VISIBLE
        }
    }

    /**
     * True only when every permission is granted (0 is the platform's PERMISSION_GRANTED); an
     * empty array gives true.
     */
    fun hasPermissions(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                return false
            }
        }
        return true
    }

    /**
     * True when the user is at the root of the first tab: the home root when there is a home tab,
     * else the card root for an authorized user with a Transport tab, else the profile root.
     * Errors give false.
     */
    fun isOnRootScreen(): Boolean {
        var visibleStatus = false
        try {
            if (hasNavigationItem(navHomeId)) {
                if (navigation.selectedItemId != navHomeId) {
                    return visibleStatus
                }
                if (homeFragment?.isRootPage() != true) {
                    return visibleStatus
                }
            } else if (hasNavigationItem(navTransportId) && Settings.isAuthorized()) {
                if (navigation.selectedItemId != navTransportId || transportCardFragment?.isRootPage() != true) {
                    return visibleStatus
                }
            } else {
                if (navigation.selectedItemId != navProfileId) {
                    return visibleStatus
                }
                if (profileFragment?.isRootPage() != true) {
                    return visibleStatus
                }
            }
            visibleStatus = true
        } catch (_: Exception) {
        }
        return visibleStatus
    }

    /**
     * Runs HideLoadingTask in lifecycleScope, so it stops with the lifecycle, and cancelChildren
     * in openMap or showAccount cancels it if it is still running.
     */
    fun hideLoading() {
        lifecycleScope.launch(block = HideLoadingTask(this))
    }

    fun showLoading() {
        try {
            lifecycleScope.launch(block = ShowLoadingTask(this))
        } catch (_: Exception) {
        }
    }

    /**
     * Handles bottom navigation selections and reselections. The return value tells the view
     * whether to mark the item as selected: false leaves the old item checked (while exiting, an
     * unauthorized Transport tap, an unknown id, the menu sheet opening, or a page already at its
     * root); every other path returns true.
     */
    fun onNavigationItemSelected(item: MenuItem): Boolean {
        var state = false
        if (!exiting) {
            val itemId = item.itemId
            if (itemId == navHomeId) {
                if (drawerBottomSheet?.isVisible == true) {
                    drawerBottomSheet?.dismiss()
                }

                dismissBottomSheets()
                blueBG.visibility = View.GONE

                // Home already at its root: nothing is rebuilt and the item stays as it was.
                if (homeFragment?.isVisible == true && homeFragment?.isRootPage() == true) {
                    return state
                }
                showHomeFragment()
            } else if (itemId == navServicesId) {
                if (drawerBottomSheet?.isVisible == true) {
                    drawerBottomSheet?.dismiss()
                }

                dismissBottomSheets()
                blueBG.visibility = View.GONE

                // Services at its root: nothing opens, and any pendingServiceItem waits for the
                // next switch.
                if (servicesFragment?.isVisible == true && servicesFragment?.isWebPageShown() == false) {
                    return state
                }
                // Services reload on every switch to the tab, even when data is already loaded.
                servicesViewModel.loadServices()

                blueBG.visibility = View.GONE
                dismissBottomSheets()

                prepareScreenChange()
                if (drawerBottomSheet?.isVisible == true) {
                    drawerBottomSheet!!.dismiss()
                }
                try {
                    closeDialogs()
                } catch (_: Exception) {
                }
                // pendingServiceItem, set by openService, is handed to the page once and then
                // cleared.
                servicesFragment = ServicesFragment(pendingServiceItem)
                pendingServiceItem = null

                val ft = supportFragmentManager.beginTransaction()
                ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
                ft.replace(R.id.fragment_container, servicesFragment!!, "services_fragment")
                ft.commit()

                updateTheme(themeHome)

                setToolbarTitle(getString(R.string.services_title))
                setHomeAsUpEnabled(false)
                if (!App.offlineMode && App.pendingProfile) {
                    App.pendingProfile = false
                }
            } else if (itemId == navMenuId) {
                // A skip set by buildNavigationMenu uses up this one menu selection and opens
                // nothing.
                if (skipNextSelection) {
                    skipNextSelection = false
                } else {
                    blueBG.visibility = View.GONE
                    // The sheet opens only when it is not already showing and the selection did
                    // not come from openMenuSection.
                    if (drawerBottomSheet?.isVisible != true && !ignoreMenuSelection) {
                        // Section highlighted in the menu sheet for the current screen
                        val menuID: Int = if (!App.offlineMode && App.pendingProfile) {
                            // Example: with a profile pending and no home tab the profile section
                            // (10) is highlighted, with a home tab 18; the visible account page
                            // gives 12, the map 13, and no known page -1.
                            if (!hasNavigationItem(navHomeId)) 10 else 18
                        } else if (homeFragment?.isVisible == true) {
                            18
                        } else if (transportCardFragment?.isVisible == true) {
                            11
                        } else if (historyFragment?.isVisible == true) {
                            12
                        } else if (accountFragment?.isVisible == true) {
                            12
                        } else if (mapFragment?.isVisible == true) {
                            13
                        } else if (osmMapFragment?.isVisible == true) {
                            13
                        } else if (paymentsFragment?.isVisible == true) {
                            14
                        } else if (paymentDetailsFragment?.isVisible == true) {
                            14
                        } else if (settingsFragment?.isVisible == true) {
                            15
                        } else if (aboutFragment?.isVisible == true) {
                            16
                        } else if (profileFragment?.isVisible == true) {
                            10
                        } else if (supportFragment?.isVisible == true) {
                            17
                        } else if (feedbackFragment?.isVisible == true) {
                            17
                        } else {
                            -1
                        }
                        try {
                            closeDialogs()
                        } catch (_: Exception) {
                        }
                        dismissBottomSheets()

                        val cityArray = cityList
                        var city = ""
                        if (cityArray.isNotEmpty()) {
                            val groupName = SettingsKeys.getRegionalSettingsGroupName(Settings.currentRegionGroup())
                            val cityId = AndroidUtils.getPref(0, cityArray[0].id, groupName, "city")
                            city = cityArray[0].name
                            for (citee in cityArray) {
                                if (citee.id == cityId) {
                                    city = citee.name
                                }
                            }
                        }

                        // The sheet is sized from the content height and gets the highlighted
                        // section and the selected city name, found as in showHomeFragment.
                        val height = contentContainer!!.height
                        drawerBottomSheet = DrawerBottomSheetDialogFragment(height, menuID, city)
                        drawerBottomSheet!!.show(supportFragmentManager, "DrawerBottomSheetDialogFragment")
                        // Returns false, so the menu item does not become the checked one while
                        // the sheet is open.
                        return state
                    }
                    // Reached when the sheet is already showing or openMenuSection made the
                    // selection: sheets close and the flag is used up.
                    dismissBottomSheets()
                    ignoreMenuSelection = false
                }
            } else if (itemId == navProfileId) {
                if (skipNextSelection) {
                    skipNextSelection = false
                } else {
                    if (drawerBottomSheet?.isVisible == true) {
                        drawerBottomSheet?.dismiss()
                    }
                    dismissBottomSheets()
                    blueBG.visibility = View.GONE
                    if (profileFragment?.isVisible == true && profileFragment?.isRootPage() == true) {
                        return state
                    }
                    showProfile(signChange = false, ticketPin = false)
                }
            } else if (itemId == navTransportId) {
                if (drawerBottomSheet?.isVisible == true) {
                    drawerBottomSheet?.dismiss()
                }
                dismissBottomSheets()
                blueBG.visibility = View.GONE

                // An unauthorized user gets the scan notice and the tab stays unselected.
                if (!Settings.isAuthorized()) {
                    showScanCardNumberNotice()
                    return state
                }
                if (transportCardFragment?.isVisible == true && transportCardFragment?.isRootPage() == true) {
                    return state
                }
                showTransportCard()
            } else {
                if (itemId != navMapId) {
                    return state
                }
                if (drawerBottomSheet?.isVisible == true) {
                    drawerBottomSheet?.dismiss()
                }

                dismissBottomSheets()
                blueBG.visibility = View.GONE

                // The map needs Wi-Fi state, network state and both location permissions; when any
                // is not granted it asks for all four with permissionRequestType 1.
                if (hasPermissions(
                        arrayOf(
                            "android.permission.ACCESS_WIFI_STATE",
                            "android.permission.ACCESS_NETWORK_STATE",
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"
                        )
                    )
                ) {
                    if (mapFragment?.isVisible == true) {
                        return state
                    }
                    if (osmMapFragment?.isVisible == true) {
                        return state
                    }
                    openMap()
                } else {
                    // Loading shows while the prompt is up; the result handler then calls openMap.
                    showLoading()
                    permissionRequestType = 1
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            "android.permission.ACCESS_WIFI_STATE",
                            "android.permission.ACCESS_NETWORK_STATE",
                            "android.permission.ACCESS_FINE_LOCATION",
                            "android.permission.ACCESS_COARSE_LOCATION"
                        ),
                        0
                    )
                }
            }
            state = true
        }
        return state
    }

    /**
     * Errors, such as navigation not yet set, give false.
     */
    fun hasNavigationItem(preferredItemID: Int): Boolean {
        var hasItem = false
        try {
            if (navigation.menu.findItem(preferredItemID) != null) {
                hasItem = true
            }
        } catch (_: Exception) {
        }
        return hasItem
    }

    /**
     * Routes results by request code: the splash's code to the splash (not on isFdroid builds),
     * the image pick to the feedback attachment, the file chooser to the shown web page, and the
     * scanner to the card number field or the home ticket search. Everything is inside one try, so
     * a failure drops the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            App.currentActivity = this
            super.onActivityResult(requestCode, resultCode, data)
            // The splash handles it only while visible; if it throws, it is called again with 0 as
            // the result code.
            if (requestCode == SplashFragment.requestCode()) {
                if (!App.isFdroid()) {
                    try {
                        if (splashFragment?.isVisible == true) {
                            splashFragment?.handleActivityResult(resultCode)
                        }
                    } catch (_: Exception) {
                        splashFragment?.handleActivityResult(0)
                    }
                }
            } else if (requestCode == pickImageRequestCode) {
                // -1 is the platform's RESULT_OK; any other result code hides loading and deletes
                // the photo file.
                if (resultCode == -1) {
                    // A URI in data means the picker was used; none means the camera wrote to
                    // photoFile.
                    if (data != null && data.data != null) {
                        val selectedImage: Uri? = data.data
                        try {
                            pickedImageBytes = Utils.readImageBytes(this, selectedImage)
                        } catch (_: Exception) {
                        }
                        // The unused camera file is deleted once the picked image has been read.
                        photoFile?.delete()
                        val feedback = feedbackFragment
                        if (feedback != null) {
                            val bytes = pickedImageBytes
                            if (bytes != null) {
                                feedback.setAttachment(bytes)
                            }
                        }
                    } else {
                        // Camera path: the photo is read from the file and photoUri, then the file
                        // is deleted.
                        pickedImageBytes = Utils.readPhotoBytes(photoFile!!.absolutePath, this, photoUri)
                        photoFile!!.delete()
                        val feedback = feedbackFragment
                        if (feedback != null) {
                            val bytes = pickedImageBytes
                            if (bytes != null) {
                                feedback.setAttachment(bytes)
                            }
                        }
                    }
                } else {
                    // A cancelled pick hides the loading overlay and drops the unused photo file.
                    photoFile?.delete()
                    hideLoading()
                }
            } else if (requestCode == fileChooserRequestCode) {
                if (resultCode == -1) {
                    try {
                        // Only a visible services or home web page takes the file; without one the
                        // code falls through to the Uri.EMPTY answer below.
                        val webPageShown =
                            (servicesFragment?.isVisible == true && servicesFragment?.isWebPageShown() == true) ||
                                    (homeFragment?.isVisible == true && homeFragment?.isWebPageShown() == true)
                        if (webPageShown) {
                            if (data != null && data.data != null) {
                                photoFile?.delete()
                                val dataString = data.dataString
                                if (dataString != null) {
                                    if (servicesFragment?.isVisible == true) {
                                        // When both pages are shown, services takes the file; the
                                        // chosen URI is parsed from dataString.
                                        servicesFragment?.onFilesChosen(arrayOf(Uri.parse(dataString)))
                                        return
                                    }
                                    homeFragment?.onFilesChosen(arrayOf(Uri.parse(dataString)))
                                }
                                return
                            }
                            // No URI in data: the camera capture goes to the page as photoUri, and
                            // the file is kept for the page to read.
                            if (photoFile?.absolutePath != null) {
                                if (servicesFragment?.isVisible == true) {
                                    servicesFragment?.onFilesChosen(arrayOf(photoUri))
                                    return
                                }
                                homeFragment?.onFilesChosen(arrayOf(photoUri))
                            }
                            return
                        }
                    } catch (_: Exception) {
                        // On an error the page still gets one reply, an array holding Uri.EMPTY.
                        if (servicesFragment?.isVisible == true) {
                            servicesFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
                            return
                        }
                        homeFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
                        return
                    }
                }
                // A cancelled chooser or no web page: the temp file is deleted and the page
                // answered with Uri.EMPTY.
                photoFile?.delete()
                if (servicesFragment?.isVisible == true) {
                    servicesFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
                } else {
                    homeFragment?.onFilesChosen(arrayOf(Uri.EMPTY))
                }
            } else if (requestCode == scanRequestCode) {
                // The card number field comes before the home ticket search; the scanned number is
                // formatted before it fills the field, and an empty result changes nothing.
                if (transportCardFragment?.isCardNumberInputShown() == true && data != null) {
                    val cardNumberFragment = transportCardFragment?.cardNumberFragment
                    if (cardNumberFragment != null) {
                        val result: String? = data.getStringExtra(ScanActivity.cardNumberExtra())
                        if (!result.isNullOrEmpty()) {
                            cardNumberFragment.cardNumberEditText.setText(Settings.formatCardNumber(result, false))
                        }
                    }
                } else if (homeFragment?.isVisible == true && data != null) {
                    val home = homeFragment
                    if (home != null) {
                        val result: String? = data.getStringExtra(ScanActivity.ticketExtra())
                        if (!result.isNullOrEmpty()) {
                            home.ticketViewModel.findTicket(0, result)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Back goes down a fixed list of checks, and the first match handles it: splash, sign-up, home
     * inner views, card page, issue, services, maps, simple pages, news, profile, pin pad, payment
     * details, feedback, account. Only when none matches does the two-press exit run.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (exiting) {
            return
        }
        try {
            // The keyboard is hidden first, so it never stays over the next page.
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        } catch (_: Exception) {
        }
        // Back on the splash commits a complete region choice or closes the task
        // (applyPendingRegion).
        if (splashFragment?.isVisible == true) {
            val splash = splashFragment
            if (splash != null) {
                (splash.requireActivity() as NewMainActivity).applyPendingRegion()
            }
            return
        }
        prepareScreenChange()
        if (signUpFragment?.isVisible == true) {
            signUpFragment?.handleBack()
            return
        }
        // Home at its root does not match and goes on to the later checks, down to the exit path.
        if (homeFragment?.isVisible == true) {
            if (homeFragment?.isOperationShown() == true ||
                homeFragment?.isWebPageShown() == true ||
                homeFragment?.isTicketShown() == true
            ) {
                homeFragment?.handleBack()
                return
            }
        }
        if (transportCardFragment?.isVisible == true) {
            if (transportCardFragment?.isRootPage() != true) {
                transportCardFragment?.handleBack()
                return
            }
            // The card root with a home tab returns home; without one, back goes on to the later
            // checks and finally the exit path.
            if (hasNavigationItem(navHomeId)) {
                openDefaultTab()
                return
            }
        }
        if (virtualCardIssueFragment?.isVisible == true) {
            virtualCardIssueFragment?.handleBack()
            return
        }
        // A web page inside services goes back in its client; the services root returns to the
        // default tab.
        if (servicesFragment?.isVisible == true) {
            if (servicesFragment?.isWebPageShown() == true) {
                val services = servicesFragment
                if (services != null && services.isWebPageShown()) {
                    services.webClient?.goBack()
                }
            } else {
                openDefaultTab()
            }
            return
        }
        // Map: unless its list is open with network available, back closes the open drawer or,
        // with the drawer closed, returns to the default tab. With the list open it closes the
        // drawer first, else hides the list and shows the search action again.
        if (mapFragment?.isVisible == true) {
            val map = mapFragment
            if (!(map != null && map.listView.visibility == View.VISIBLE && BaseActivity.isNetworkAvailable())) {
                val current = mapFragment
                if (current == null) {
                    openDefaultTab()
                    return
                }
                val drawerLayout = current.drawerLayout
                if (drawerLayout == null) {
                    openDefaultTab()
                    return
                }
                if (!drawerLayout.isDrawerOpen(8388613)) {
                    openDefaultTab()
                    return
                }
            }
            val current = mapFragment!!
            val drawerLayout = current.drawerLayout
            var drawerOpen = false
            if (drawerLayout != null) {
                drawerOpen = drawerLayout.isDrawerOpen(8388613)
            }
            if (drawerOpen) {
                current.drawerLayout?.closeDrawers()
            } else if (current.listView.visibility == View.VISIBLE) {
                current.requireActivity() as BaseActivity
                if (BaseActivity.isNetworkAvailable()) {
                    try {
                        val searchItem = current.menu.findItem(R.id.action_search)
                        val closeItem = current.menu.findItem(R.id.action_close)
                        searchItem.isVisible = true
                        closeItem.isVisible = false
                    } catch (_: Exception) {
                    }
                    current.listView.visibility = View.GONE
                    current.listTopHolder.visibility = View.GONE
                }
            }
            return
        }

        // The OSM map takes the same steps, with hasInternet in place of
        // BaseActivity.isNetworkAvailable.
        if (osmMapFragment?.isVisible == true) {
            val map = osmMapFragment
            if (!(map != null && map.listView.visibility == View.VISIBLE && hasInternet())) {
                val current = osmMapFragment
                if (current == null) {
                    openDefaultTab()
                    return
                }
                val drawerLayout = current.drawerLayout
                var drawerOpen = false
                if (drawerLayout != null) {
                    drawerOpen = drawerLayout.isDrawerOpen(8388613)
                }
                if (!drawerOpen) {
                    openDefaultTab()
                    return
                }
            }
            val current = osmMapFragment!!
            val drawerLayout = current.drawerLayout
            var drawerOpen = false
            if (drawerLayout != null) {
                drawerOpen = drawerLayout.isDrawerOpen(8388613)
            }
            if (drawerOpen) {
                current.drawerLayout?.closeDrawers()
            } else if (current.listView.visibility == View.VISIBLE) {
                if (hasInternet()) {
                    val searchItem = current.menu.findItem(R.id.action_search)
                    val closeItem = current.menu.findItem(R.id.action_close)
                    searchItem.isVisible = true
                    closeItem.isVisible = false
                    current.listView.visibility = View.GONE
                    current.listTopHolder.visibility = View.GONE
                }
            }
            return
        }
        // History, payments, settings, about and questions all return to the default tab.
        if (historyFragment?.isVisible == true) {
            openDefaultTab()
            return
        }
        if (paymentsFragment?.isVisible == true) {
            openDefaultTab()
            return
        }
        if (settingsFragment?.isVisible == true) {
            openDefaultTab()
            return
        }
        if (aboutFragment?.isVisible == true || faqFragment?.isVisible == true) {
            openDefaultTab()
            return
        }
        // News handles back itself.
        if (newsFragment?.isVisible == true) {
            newsFragment?.handleBack()
            return
        }
        // A profile inner page goes back inside the profile. The profile root returns to the first
        // tab when that is home or an authorized Transport tab, else back goes on to the exit
        // path.
        if (profileFragment?.isVisible == true) {
            if (profileFragment?.isRootPage() != true) {
                profileFragment!!.handleBack()
                return
            }
            if (hasNavigationItem(navHomeId)) {
                openDefaultTab()
                return
            }
            if (hasNavigationItem(navTransportId) && Settings.isAuthorized()) {
                openDefaultTab()
                return
            }
        }
        if (supportFragment?.isVisible == true) {
            openDefaultTab()
            return
        }
        // With action 8900 this block is skipped and back goes on to the later checks. With 8901
        // or 8903 and a PIN typed, back only clears the PIN. Otherwise 8901 and 8903 clear the
        // saved-PIN flag, 8903 opens sign-up with signChange true, and the other actions close the
        // pin pad.
        if (pinPadFragment?.isVisible == true) {
            val pinPad = pinPadFragment
            if (!(pinPad != null && pinPad.action == 8900)) {
                if (pinPad != null) {
                    val action = pinPad.action
                    if ((action != 8901 && action != 8903) || pinPad.pin.length <= 0) {
                        if (pinPad.action == 8901 || pinPad.action == 8903) {
                            Settings.setPinSaved(false)
                        }
                        if (pinPad.action == 8903) {
                            (pinPad.requireActivity() as NewMainActivity).showSignUp(true)
                        } else {
                            pinPad.close()
                        }
                    } else {
                        pinPad.pin = ""
                        pinPad.clearPin()
                    }
                }
                return
            }
        }
        // Payment details go back to the payments list.
        if (paymentDetailsFragment?.isVisible == true) {
            showPaymentScreen()
            return
        }
        if (feedbackFragment?.isVisible == true) {
            feedbackFragment?.handleBack()
            return
        }
        // An account opened from the card returns to the Transport tab when NFC reading is on,
        // else to the default tab; otherwise the account page is opened again.
        if (accountFragment?.isVisible == true) {
            if (accountFragment?.openedFromCard == true) {
                if (Features.isNfcReadEnabled()) {
                    openTransportTab()
                } else {
                    openDefaultTab()
                }
            } else {
                showAccount()
            }
            return
        }

        // The first press sets exitPressedOnce, shows the hint and posts MainRunnable(this, 1)
        // after 3000 ms; a press while it is set sets exiting and posts MainRunnable(this, 0)
        // after 220 ms.
        if (exitPressedOnce) {
            exitPressedOnce = false
            exiting = true
            Handler(Looper.getMainLooper()).postDelayed(MainRunnable(this, 0), 220L)
        } else {
            exitPressedOnce = true
            showMessage(0, getString(R.string.press_back_again_to_exit))
            Handler(Looper.getMainLooper()).postDelayed(MainRunnable(this, 1), 3000L)
        }
    }

    /**
     * Builds the layout, view fields and insets handling, applies the splash header, then calls
     * initMainScreen for a PIN-pad action other than 8900 or a language restart, else shows the
     * splash. A failure in setup falls back to showSplash; if the early registration failed, or
     * showSplash also throws, the splash header and splash are tried once more at the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val splashTheme = themeSplash
        super.onCreate(savedInstanceState)
        var started = true
        try {
            App.currentActivity = this
            instance = this
        } catch (_: Exception) {
            started = false
        }
        if (started) {
            try {
                // One review manager on API 24 and later, picked by App.isFdroid; errors leave
                // both null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (App.isFdroid()) {
                        localReviewManager = LocalReviewManager(App.appContext.applicationContext, null)
                    } else {
                        reviewManager = ReviewManagerFactory.create(App.appContext)
                    }
                }
            } catch (_: Exception) {
            }

            try {
                setContentView(R.layout.activity_new_main)

                // Back presses from the dispatcher go to BackAction, tied to this activity's
                // lifecycle.
                onBackPressedDispatcher.addCallback(this, onBackPressed = BackAction(this, 23))

                // On API 35 and later keyboard animations reach InsetsCallback, which keeps
                // keyboardInset and keyboardInsetAtEnd.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val rootView = findViewById<View>(R.id.mainContainer)
                    ViewCompat.setWindowInsetsAnimationCallback(rootView, InsetsCallback(this, 27))
                }
                // Both animations hold, so the activity appears with no transition.
                overridePendingTransition(R.anim.screen_hold, R.anim.screen_hold)

                topShadow = findViewById(R.id.topShadow)
                bottomShadow = findViewById(R.id.bottomShadow)

                blueBG = findViewById(R.id.blueBG)
                rootGroup = findViewById(R.id.mainContainer)
                bottomBar = findViewById(R.id.bottomBar)
                findViewById<TextView>(R.id.bottomBarText)

                bottomNavShadow = findViewById(R.id.bottomNavShadow)

                navigation = findViewById(R.id.navigation)

                // contentContainer is the same view as rootGroup; setContentBackgroundColor and
                // the sheets' heights use it.
                contentContainer = findViewById<ViewGroup>(R.id.mainContainer)

                window.decorView.setOnApplyWindowInsetsListener(DecorInsetsListener(this))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    val listener = InsetsApplier(this, 2)
                    ViewCompat.setOnApplyWindowInsetsListener(rootGroup, listener)
                    ViewCompat.setOnApplyWindowInsetsListener(window.decorView, listener)
                }

                toolbar = findViewById(R.id.toolbar)

                toolbarTitle = toolbar.findViewById(R.id.toolbarTitle)
                toolbarSubtitle = toolbar.findViewById(R.id.toolbarSubtitle)
                toolbarHomeTitle = toolbar.findViewById(R.id.toolbarHomeTitle)
                toolbarHomeProfileIcon = toolbar.findViewById(R.id.toolbarHomeProfileIcon)
                // The home toolbar's profile icon opens through ActivityActions(this, 1).
                toolbarHomeProfileIcon.setOnClickListener(ActivityActions(this, 1))
                toolbarHomeNewsIconHolder = toolbar.findViewById(R.id.toolbarHomeNewsIconHolder)

                toolbarColored = findViewById(R.id.toolbarColored)
                toolbarColoredTitle = toolbarColored.findViewById(R.id.toolbarColoredTitle)
                toolbarColored.findViewById<TextView>(R.id.toolbarColoredSubtitle)

                // Splash colours with navigation hidden before any page exists.
                updateTheme(0, splashTheme, false)

                // Unlike initMainScreen's check, 8903 counts here, so a PIN-pad action 8903 skips
                // the splash but is not sent to the profile by initMainScreen.
                if ((intent.hasExtra("PINPad_action") && intent.getIntExtra("PINPad_action", 8900) != 8900) ||
                    (intent.hasExtra("new_language") && intent.getBooleanExtra("new_language", false))
                ) {
                    initMainScreen()
                } else {
                    showSplash()
                }

                // Runs after either path, so loading shown during setup does not stay.
                hideLoading()
                return
            } catch (_: Exception) {
                try {
                    showSplash()
                    return
                } catch (_: Exception) {
                }
            }
        }
        try {
            updateTheme(0, splashTheme, false)
        } catch (_: Exception) {
        }
        showSplash()
    }

    /**
     * The new intent goes to NewIntentTask in lifecycleScope.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lifecycleScope.launch(block = NewIntentTask(intent, this))
    }

    /**
     * Pauses the server check (online only), sets paused, leaves reader mode, and drops a pending
     * exit together with its notice.
     */
    override fun onPause() {
        super.onPause()
        Utils.log("READERTAG", "onPause")

        try {
            if (!App.offlineMode) {
                serverConnectViewModel.paused = true
            }
        } catch (_: Exception) {
        }

        paused = true
        try {
            // Reader mode is left while away; onResume does not turn it back on, it only turns
            // foreground dispatch on.
            if (readerModeEnabled) {
                disableReaderMode()
            }
        } catch (_: Exception) {
        }

        try {
            if (exitPressedOnce) {
                exitPressedOnce = false
                notice?.hide()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Two groups: the web-page codes go to the shown web page. Other codes go to the splash while
     * it is visible; when the splash is added but hidden they go to it too, and only if it throws
     * to the permissionRequestType flows 1 to 4. With no splash, flows 1, 2, 3, 4, 8 and 9 apply.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != geolocationRequestCode && requestCode != cameraRequestCode) {
            if (splashFragment?.isVisible == true) {
                splashFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } else if (splashFragment?.isAdded == true) {
                try {
                    splashFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
                } catch (_: Exception) {
                    try {
                        if (permissionRequestType == 1) {
                            openMap()
                        } else if (permissionRequestType == 2) {
                            // The scanner opens again only while the card number field shows, or
                            // home is visible with scanMode 1; the same check runs again after the
                            // grant check.
                            if (transportCardFragment?.isCardNumberInputShown() != true) {
                                if (homeFragment?.isVisible != true || scanMode != 1) {
                                    return
                                }
                            }
                            // The app's own requests use request code 0; a result for any other
                            // code is ignored here.
                            if (requestCode == 0) {
                                if (grantResults.isEmpty()) {
                                    if (scanMode == 1) {
                                        showMessage(0, getString(R.string.camera_permission_denied_scan))
                                    } else {
                                        showMessage(0, getString(R.string.camera_permission_denied))
                                    }
                                    return
                                }
                                // An empty result (the request was interrupted) or any denied
                                // entry shows the denial message, worded for scanning when
                                // scanMode is 1.
                                for (result in grantResults) {
                                    if (result != 0) {
                                        if (scanMode == 1) {
                                            showMessage(0, getString(R.string.camera_permission_denied_scan))
                                        } else {
                                            showMessage(0, getString(R.string.camera_permission_denied))
                                        }
                                        return
                                    }
                                }
                                if (transportCardFragment?.isCardNumberInputShown() != true) {
                                    if (homeFragment?.isVisible != true || scanMode != 1) {
                                        return
                                    }
                                }
                                openScanner(scanMode)
                            }
                        } else if (permissionRequestType == 3) {
                            // The feedback camera flow calls pickFeedbackImage again only for
                            // request code 0 with the feedback page visible; an empty result shows
                            // the denial message, and a denied entry still calls
                            // pickFeedbackImage.
                            if (feedbackFragment?.isVisible == true && requestCode == 0) {
                                if (grantResults.isEmpty()) {
                                    showMessage(0, getString(R.string.feedback_permission_denied))
                                    return
                                }
                                if (feedbackFragment?.isVisible == true) {
                                    pickFeedbackImage()
                                }
                            }
                        } else if (permissionRequestType == 4) {
                            // Both checks run, so pickFile is called twice when services and home
                            // both report a web page.
                            if (servicesFragment?.isWebPageShown() == true && requestCode == 0) {
                                pickFile()
                            }
                            if (homeFragment?.isWebPageShown() == true && requestCode == 0) {
                                pickFile()
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            } else {
                // Same flows as the fallback above, plus 8 and 9.
                try {
                    if (permissionRequestType == 1) {
                        openMap()
                    } else if (permissionRequestType == 2) {
                        if (transportCardFragment?.isCardNumberInputShown() != true) {
                            if (homeFragment?.isVisible != true || scanMode != 1) {
                                return
                            }
                        }
                        if (requestCode == 0) {
                            if (grantResults.isEmpty()) {
                                if (scanMode == 1) {
                                    showMessage(0, getString(R.string.camera_permission_denied_scan))
                                } else {
                                    showMessage(0, getString(R.string.camera_permission_denied))
                                }
                                return
                            }
                            for (result in grantResults) {
                                if (result != 0) {
                                    if (scanMode == 1) {
                                        showMessage(0, getString(R.string.camera_permission_denied_scan))
                                    } else {
                                        showMessage(0, getString(R.string.camera_permission_denied))
                                    }
                                    return
                                }
                            }
                            if (transportCardFragment?.isCardNumberInputShown() != true) {
                                if (homeFragment?.isVisible != true || scanMode != 1) {
                                    return
                                }
                            }
                            openScanner(scanMode)
                        }
                    } else if (permissionRequestType == 3) {
                        if (feedbackFragment?.isVisible == true && requestCode == 0) {
                            if (grantResults.isEmpty()) {
                                showMessage(0, getString(R.string.feedback_permission_denied))
                                return
                            }
                            if (feedbackFragment?.isVisible == true) {
                                pickFeedbackImage()
                            }
                        }
                    } else if (permissionRequestType == 4) {
                        if (servicesFragment?.isWebPageShown() == true && requestCode == 0) {
                            pickFile()
                        }
                        if (homeFragment?.isWebPageShown() == true && requestCode == 0) {
                            pickFile()
                        }
                    } else if (permissionRequestType == 8) {
                        // Type 8 answers the home notifications page when it is visible and the
                        // card panel when it asked; a denial shows the message and returns before
                        // the card panel is checked.
                        val home = homeFragment
                        if (home != null) {
                            var notificationsShown = false
                            try {
                                notificationsShown = home.notificationsFragment?.isVisible == true
                            } catch (_: Exception) {
                            }
                            if (notificationsShown) {
                                if (grantResults.isEmpty()) {
                                    showMessage(0, getString(R.string.notifications_permission_denied))
                                    return
                                }
                                for (result in grantResults) {
                                    if (result != 0) {
                                        showMessage(0, getString(R.string.notifications_permission_denied))
                                        return
                                    }
                                }
                                val current = homeFragment
                                if (current != null) {
                                    try {
                                        current.notificationsFragment?.onNotificationPermissionGranted()
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                        }
                        if (transportCardFragment?.isNotificationPermissionRequested() == true) {
                            if (grantResults.isEmpty()) {
                                showMessage(0, getString(R.string.notifications_permission_denied))
                                return
                            }
                            for (result in grantResults) {
                                if (result != 0) {
                                    showMessage(0, getString(R.string.notifications_permission_denied))
                                    return
                                }
                            }
                            transportCardFragment?.cardPanel?.onNotificationPermissionGranted()
                        }
                    } else if (permissionRequestType == 9) {
                        // Type 9 goes to the profile's settings page only while its virtual card
                        // settings page is visible; a denial shows that page's message.
                        val settings = profileFragment?.settingsFragment
                        if (settings != null) {
                            val visible = try {
                                settings.virtualCardsSettingsFragment.isVisible
                            } catch (_: Exception) {
                                false
                            }
                            if (visible) {
                                if (grantResults.isEmpty()) {
                                    showMessage(0, getString(R.string.virtual_card_settings_permission_denied))
                                    return
                                }
                                for (result in grantResults) {
                                    if (result != 0) {
                                        showMessage(0, getString(R.string.virtual_card_settings_permission_denied))
                                        return
                                    }
                                }
                                val profile = profileFragment
                                if (profile != null && profile.settingsFragment?.isVisible == true) {
                                    profile.settingsFragment?.onPermissionsGranted()
                                }
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
        } else {
            // Only the first result decides: allowed means the array is not empty and entry 0 is
            // granted.
            val allowed = grantResults.isNotEmpty() && grantResults[0] == 0

            // Both web pages are told when both report a page shown.
            if (servicesFragment?.isWebPageShown() == true) {
                if (requestCode == geolocationRequestCode) {
                    servicesFragment?.onGeolocationPermission(allowed)
                } else if (allowed) {
                    servicesFragment?.onCameraPermissionGranted()
                } else {
                    showMessage(0, getString(R.string.web_camera_permission_denied))
                }
            }
            if (homeFragment?.isWebPageShown() == true) {
                if (requestCode == geolocationRequestCode) {
                    homeFragment?.onGeolocationPermission(allowed)
                } else if (allowed) {
                    homeFragment?.onCameraPermissionGranted()
                } else {
                    showMessage(0, getString(R.string.web_camera_permission_denied))
                }
            }
        }
    }

    /**
     * Clears the background time and checks the session: a visible splash, sign-up or pin pad
     * counts as active, otherwise Settings.isSessionActive decides. An ended session goes back to
     * the splash. An active one resumes the server check, refreshes cards if flagged, turns NFC
     * dispatch on, runs the one-time NFC check, restores the up arrow, hides notices and a pending
     * exit, sets the HCE service again and, on API 35 and later, posts MainRunnable(this, 2) after
     * 100 ms.
     */
    public override fun onResume() {
        super.onResume()
        try {
            App.backgroundTime = -1L
            App.currentActivity = this
            var sessionActive = false
            try {
                var blockingScreenShown = isSplashVisible()
                if (!blockingScreenShown) {
                    try {
                        if (signUpFragment?.isVisible == true) {
                            blockingScreenShown = true
                        }
                    } catch (_: Exception) {
                    }
                }
                if (!blockingScreenShown) {
                    try {
                        if (pinPadFragment?.isVisible == true) {
                            blockingScreenShown = true
                        }
                    } catch (_: Exception) {
                    }
                }
                // Checking the session while the splash, sign-up or pin pad is on screen would
                // send those pages straight back to the splash.
                sessionActive = if (blockingScreenShown) true else Settings.isSessionActive
            } catch (_: Exception) {
            }
            if (!sessionActive) {
                showSplash()
            } else {
                try {
                    serverConnectViewModel.paused = false
                } catch (_: Exception) {
                }
                try {
                    val model = virtualCardViewModel
                    if (model.needsRefresh) {
                        model.refresh(true)
                    }
                } catch (_: Exception) {
                }
                try {
                    if (nfcDispatchEnabled) {
                        NfcHelper.enableForegroundDispatch(this)
                    }
                    var nfcActive = false
                    // With DevSettings.nfcAvailability equal to 1 the adapter is not checked, so
                    // nfcActive stays false and the prompt path runs.
                    if (DevSettings.nfcAvailability != 1) {
                        nfcActive = try {
                            val nfcManager = App.appContext.getSystemService(Context.NFC_SERVICE) as NfcManager
                            val defaultAdapter = nfcManager.defaultAdapter
                            defaultAdapter != null && defaultAdapter.isEnabled
                        } catch (_: Exception) {
                            false
                        }
                    }
                    if (!nfcActive && nfcPromptPending) {
                        nfcPromptPending = false
                        val permissionCheck = NfcPrompt(this, this)
                        val task = NfcCheckTask(20, this, permissionCheck)
                        // paused is set false just before the check starts; NfcCheckTask runs on a
                        // new plain thread, not in a coroutine.
                        paused = false
                        Thread(task).start()
                    }
                } catch (_: Exception) {
                }
                try {
                    if (!actionBarLocked && supportActionBar != null) {
                        supportActionBar!!.setDisplayHomeAsUpEnabled(homeAsUpEnabled)
                    }
                } catch (_: Exception) {
                }
                try {
                    val current = notice
                    if (current != null) {
                        if (current.noticeFragment?.isVisible == true) {
                            val shown = notice
                            // A notice with duration -2 stays on screen; any other visible notice
                            // hides on return.
                            if ((shown == null || shown.duration != -2) && shown != null) {
                                shown.hide()
                            }
                        }
                    }
                    if (exitPressedOnce) {
                        exitPressedOnce = false
                        notice?.hide()
                    }
                } catch (_: Exception) {
                }

                try {
                    if (Utils.isHceSupported()) {
                        val defaultAdapter = NfcAdapter.getDefaultAdapter(this)
                        if (defaultAdapter != null) {
                            CardEmulation.getInstance(defaultAdapter)
                                .setPreferredService(this, ComponentName(this, HCEService::class.java))
                        }
                    }
                } catch (_: Exception) {
                }

                // Posted after 100 ms on API 35 and later only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    Handler(Looper.getMainLooper()).postDelayed(MainRunnable(this, 2), 100L)
                }
            }
        } catch (_: Exception) {
            showSplash()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Each observer is attached once with this activity as owner, so it is removed when
            // the activity is destroyed.
            if (startObserversAttached) return
            regionMapViewModel.cities.observe(this, NewMainObserver(this, 1))
            regionMapViewModel.regionSettings.observe(this, EmptyObserver())
            infoViewModel.loading.observe(this, NewMainObserver(this, 5))

            regionMapViewModel.loading.observe(this, NewMainObserver(this, 6))

            faqViewModel.loading.observe(this, NewMainObserver(this, 7))
            newsViewModel.loading.observe(this, NewMainObserver(this, 8))
            startObserversAttached = true
        } catch (_: Exception) {
            // A failure while attaching is sent as ServerException(-1), which handleServerError
            // shows as the generic error when online, or the no-internet message.
            handleServerError(ServerException(-1))
        }
    }

    override fun onStop() {
        super.onStop()
        Utils.log("READERTAG", "onStop")
        // onResume sets it back to -1, so it holds a time only while the activity is stopped.
        App.backgroundTime = System.currentTimeMillis()
        try {
            // Gives up the preferred HCE service set in initMainScreen and onResume.
            if (Utils.isHceSupported()) {
                val defaultAdapter = NfcAdapter.getDefaultAdapter(this)
                if (defaultAdapter != null) {
                    CardEmulation.getInstance(defaultAdapter).unsetPreferredService(this)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The tag, possibly null, goes to TagDiscoveredTask in lifecycleScope instead of being handled
     * on the callback's thread.
     */
    override fun onTagDiscovered(tag: Tag?) {
        Utils.log("READERTAG", "onTagDiscovered")
        lifecycleScope.launch(block = TagDiscoveredTask(this, tag))
    }

    /**
     * True only when the card page is visible at its root and NFC reading is enabled;
     * showWaitingOperationNotification uses it.
     */
    fun isTransportCardShown(): Boolean {
        val card = transportCardFragment
        if (card != null) {
            if (card.isVisible && Features.isNfcReadEnabled()) {
                if (transportCardFragment?.isRootPage() == true) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Opens the virtual card service page in the home page for templateNumber; fails silently when
     * no home page was ever created.
     */
    fun openVirtualCardService(templateNumber: String) {
        try {
            homeFragment!!.openService(
                ServiceItem(templateNumber, -1, "https://cards.example/virtualnaya-transportnaya-karta/")
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Stores the item in pendingServiceItem and selects the Services tab, whose handler builds
     * ServicesFragment with it. If Services is already at its root, the handler returns early and
     * the item waits for the next switch.
     */
    fun openService(item: ServiceItem?) {
        pendingServiceItem = item
        blueBG.visibility = View.GONE

        dismissBottomSheets()

        navigation.selectedItemId = navServicesId
    }

    /**
     * Turns a failure into feedback, and no internet comes first. ServerException codes: 2 app
     * outdated, 3 to 5 log out to the splash, 7 and 8 their own messages (8 also drops the server
     * key and salt), 100 to 199 a lock message, 500 and 503 server messages, -2 no connection, and
     * any other code the generic error.
     */
    fun handleServerError(e: Exception) {
        hideLoading()

        if (!hasInternet()) {
            showMessage(0, getString(R.string.no_internet_connection))
        } else if (e is ServerException) {
            val errorStatus: Int = e.code
            when {
                errorStatus == 2 -> onAppOutdated()
                errorStatus == 3 || errorStatus == 4 || errorStatus == 5 -> {
                    Settings.setLoggedIn(false)
                    showSplash()
                }
                errorStatus == 7 -> showMessage(0, getString(R.string.error_code_7))
                errorStatus == 8 -> {
                    showMessage(0, getString(R.string.error_session_expired))
                    Utils.serverKey = null
                    Utils.serverSalt = null
                }
                errorStatus in 100..199 -> {
                    val message = getString(R.string.error_locked_until)
                    val calendar: Calendar = Calendar.getInstance()
                    // The lock ends code minus 100 minutes from now. Example: code 130 gives a
                    // time 30 minutes ahead, formatted dd.MM.yyyy HH:mm into the message.
                    calendar.add(Calendar.MINUTE, errorStatus - 100)
                    val date = SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.time)
                    showMessage(0, String.format(message, date))
                }
                errorStatus == 500 -> showMessage(0, getString(R.string.error_server_500))
                errorStatus == 503 -> showMessage(0, getString(R.string.error_server_503))
                errorStatus == -2 -> showMessage(0, getString(R.string.no_internet_connection))
                else -> showMessage(0, getString(R.string.error_generic))
            }
        } else {
            showMessage(0, getString(R.string.error_generic))
        }
    }

    /**
     * Does nothing while a card issue is in progress. Otherwise it selects the shortcut's card
     * only when the number is among the user's saved numbers, then opens the card tab either way.
     * Example: saved "A|B" with shortcut "B" selects B; with "C" the tab opens on the current
     * card.
     */
    fun handleShortcut(intent: Intent) {
        if (transportCardFragment?.isIssuePanelShown() != true &&
            virtualCardIssueFragment?.isIssueInProgress() != true
        ) {
            try {
                val templateNumber = intent.getStringExtra("shortcut")
                val groupName = SettingsKeys.getRegionalVCardGroupName(
                    Settings.currentRegionGroup(),
                    Settings.region
                )
                val savedNumbers = App.appContext
                    .getSharedPreferences(groupName, Context.MODE_PRIVATE)
                    .getString("virtual-card-user-set", null)
                // The saved numbers are one string joined with "|"; with none stored the list is
                // empty and nothing is selected.
                val userTemplates: Collection<String> = savedNumbers?.split("|") ?: emptyList()
                if (ArrayList(userTemplates).contains(templateNumber)) {
                    virtualCardViewModel.selectCard(templateNumber!!)
                }
            } catch (_: Exception) {
            }

            openTransportCardTab()
        }
    }

    /**
     * Posts NewMainDelayedRunnable on the main looper after delay ms; the runnable also gets the
     * delay.
     */
    fun postDelayedUpdate(delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed(NewMainDelayedRunnable(this, delay), delay)
    }

    /**
     * An authorized user gets the Transport tab; an unauthorized user offline gets the scan
     * notice; otherwise nothing opens.
     */
    fun openTransportTab() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()

        if (Settings.isAuthorized()) {
            navigation.selectedItemId = navTransportId
        } else if (App.offlineMode) {
            showScanCardNumberNotice()
        }
    }

    /**
     * Selecting an id runs onNavigationItemSelected; when the menu has no such item the selection
     * does nothing.
     */
    fun openHomeTab() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()

        navigation.selectedItemId = navHomeId
    }

    fun openMapTab() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()

        navigation.selectedItemId = navMapId
    }

    /**
     * Picks the first tab in order: home when present, else Transport for an authorized user, else
     * the profile. Most back paths that leave a page end here.
     */
    fun openDefaultTab() {
        blueBG.visibility = View.GONE
        dismissBottomSheets()

        if (hasNavigationItem(navHomeId)) {
            navigation.selectedItemId = navHomeId
        } else {
            if (hasNavigationItem(navTransportId) && Settings.isAuthorized()) {
                openTransportTab()
                return
            }
            openProfileTab()
        }
    }

    /**
     * Checks the menu item, then opens the section: 10 profile, 12 account, 14 payments, 15
     * settings, 16 about, 17 support; any other value only checks the menu item. With
     * skipNextSelection set, it only selects the menu item, which uses up the skip.
     */
    fun openMenuSection(modeID: Int) {
        if (exiting) {
            return
        }

        blueBG.visibility = View.GONE
        if (!skipNextSelection) {
            // With the sheet showing, the flag stays false, and the selection below closes the
            // sheet instead of opening it again.
            ignoreMenuSelection = drawerBottomSheet?.isVisible != true

            navigation.selectedItemId = navMenuId

            when (modeID) {
                10 -> {
                    showProfile(signChange = false, ticketPin = false)
                }
                12 -> {
                    showAccount()
                }
                14 -> {
                    showPaymentScreen()
                }
                15 -> {
                    prepareScreenChange()
                    // Settings opens through SettingsTask, without cancelling other lifecycleScope
                    // jobs.
                    lifecycleScope.launch(block = SettingsTask(this, null))
                }
                16 -> {
                    updateTheme(themeHome)
                    blueBG.visibility = View.GONE
                    dismissBottomSheets()

                    prepareScreenChange()
                    if (drawerBottomSheet?.isVisible == true) {
                        drawerBottomSheet!!.dismiss()
                    }
                    try {
                        closeDialogs()
                    } catch (_: Exception) {
                    }

                    aboutFragment = AboutFragment()
                    val ft = supportFragmentManager.beginTransaction()
                    ft.setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
                    ft.replace(R.id.fragment_container, aboutFragment!!, "about_fragment")
                    ft.commit()

                    setHomeAsUpEnabled(false)
                    setToolbarTitle(getString(R.string.about_title))
                }
                17 -> {
                    showSupport()
                }
            }
        } else {
            navigation.selectedItemId = navMenuId
        }
    }

    /*
     * The names other screens and the deep-link router (DeeplinkRouter) use for this activity's
     * screens and tabs.
     */

    /** The coloured background behind the colored toolbar (blueBG). */
    val blueBg: View
        get() = blueBG

    /** A service's page in the Services tab (ServicesWebViewClient); see openService. */
    fun openServiceDetails(item: ServiceItem) {
        openService(item)
    }

    /** A section of the menu sheet by its DrawerBottomSheetDialogFragment.SELECT_* number. */
    fun navigateByCode(code: Int) {
        selectMenuItem(code)
    }

    /**
     * The screen of the menu sheet's row [item] (a DrawerBottomSheetDialogFragment.SELECT_* value,
     * the one the sheet highlights): the tabs, the news list, the questions, else openMenuSection's.
     */
    fun selectMenuItem(item: Int) {
        when (item) {
            DrawerBottomSheetDialogFragment.SELECT_PROFILE -> openProfileTab()
            DrawerBottomSheetDialogFragment.SELECT_CARD -> openTransportTab()
            DrawerBottomSheetDialogFragment.SELECT_LOCATION -> openMapTab()
            DrawerBottomSheetDialogFragment.SELECT_NEWS -> openNotification(0)
            DrawerBottomSheetDialogFragment.SELECT_FAQ -> showFaq()
            DrawerBottomSheetDialogFragment.SELECT_HOME -> openHomeTab()
            else -> openMenuSection(item)
        }
    }

    /** The main (home) tab: the menu sheet's SELECT_HOME row and the link main. */
    fun selectSettingsTab() {
        openHomeTab()
    }

    /** The map tab: the menu sheet's SELECT_LOCATION row and the link maps. */
    fun selectSupportTab() {
        openMapTab()
    }

    /** The profile: the menu sheet's SELECT_PROFILE row and the link profile. */
    fun selectDefaultTab() {
        openProfileTab()
    }

    /**
     * Same as openTransportTab: the tab only for an authorized user, the scan notice offline.
     */
    fun selectTransportTab() {
        openTransportTab()
    }

    /** The user's operations (the link history, the menu sheet's SELECT_HISTORY row). */
    fun openCardSetup() {
        selectMenuItem(DrawerBottomSheetDialogFragment.SELECT_HISTORY)
    }

    /** The default tab (NfcIntentHandler). */
    fun selectDefaultNav() {
        openDefaultTab()
    }

    /** The Transport tab on a card: the one just held to the phone, or the card with [cardNumber]. */
    fun openCardScreen(withTag: Tag? = null, cardNumber: String? = null) {
        // A tag opens the card page and reads it at once; otherwise the page opens as from a link,
        // with cardNumber passed as its operationNumber.
        if (withTag != null) showTransportCard(tag = withTag, readImmediately = true)
        else showTransportCard(openedFromLink = true, operationNumber = cardNumber)
    }

    /** A link another app or a notification handed over (its payload, else its arguments). */
    fun openFromPayload(kind: Int, payload: String?, args: String?, animate: Boolean) {
        // payload is used before args; with both null it returns without routing.
        DeeplinkRouter.process(payload ?: args ?: return, this)
    }

    /**
     * A link another app handed over (a VIEW intent the manifest's filters let in): the app's own
     * schemes go to DeeplinkRouter, a page of a service host to that service; a link neither opens
     * gets the message the app gives a link it cannot open (as PromoBannerAction).
     */
    fun openLink(link: String) {
        // opened is false for a link of neither kind, a service link matching no visible service
        // by exact url, or any exception; for inner links the router's own result decides.
        val opened = try {
            if (DeeplinkRouter.isInnerDeeplink(link)) {
                DeeplinkRouter.process(link, this)
            } else if (DeeplinkRouter.isServiceDeeplink(link)) {
                val service = servicesViewModel.visibleServices.value?.firstOrNull { it.url == link }
                service?.let { openServiceDetails(it) } != null
            } else false
        } catch (_: Exception) {
            false
        }
        // Every link that did not open ends in the one-button error dialog.
        if (!opened) showErrorDialog(getString(R.string.service_unavailable))
    }

    /** The main screen the card screen leaves for when the session ended: the default tab. */
    fun openMainScreen() {
        openDefaultTab()
    }

    fun getRegionId(): Int = SecureSettings.regionId

    /** The sheet on top of the screen (the menu sheet). */
    val bottomSheet: DialogFragment?
        get() = drawerBottomSheet

    /*
     * The card screen (CardNavigationFragment) drives the activity's chrome by its step: 1 is its
     * first page, 2 a page opened over it (with the back arrow).
     */

    fun navigateTo(step: Int, title: String?, animate: Boolean) {
        // Step 1 hides the up arrow and any other step shows it; a null title leaves the toolbar
        // text as it is.
        setHomeAsUpEnabled(step != 1)
        if (title != null) setToolbarTitle(title)
    }

    fun updateScreenForMode(step: Int, title: String?, animate: Boolean) {
        navigateTo(step, title, animate)
    }

    fun showTitleWithCity(title: String) {
        setToolbarTitleWithCity(title)
    }

    fun setToolbarVisible(visible: Boolean) {
        if (visible) supportActionBar?.show() else supportActionBar?.hide()
    }

    /** The card screen is in place: the loading shown while it opened goes. */
    fun onCardScreenShown() {
        hideLoading()
    }

    /** The payment page was left before the payment began, or an attach was cancelled: the card tab starts over. */
    fun onPaymentClosed() {
        // Both open a new card page with no arguments.
        showTransportCard()
    }

    fun onAttachCancelled() {
        showTransportCard()
    }

    fun showFeedbackFragment(blackout: Boolean) {
        showFeedback(blackout)
    }

    fun openNotificationById(id: Int) {
        openNotification(id)
    }

    fun openSignUp(signChange: Boolean) {
        showSignUp(signChange)
    }

    /** What a signed-out user gets from a profile entry that needs an account. */
    fun showSnackbarMessage() {
        showMessage(0, getString(R.string.profile_sign_in_first))
    }

    /** The position of the app's language in the language list (languages_codes). */
    fun currentLanguageIndex(): Int =
        resources.getStringArray(R.array.languages_codes).indexOf(LocaleSettings.languageCode())

    /** Sign-in for a signed-out user (a service without a page); sign-up is where the app signs in. */
    fun openLogin() {
        showSignUp(false)
    }

    fun showProgress() {
        showLoading()
    }

    /** An error the user has to acknowledge, in a dialog with one button that closes it. */
    fun showErrorDialog(message: String) {
        // Loading is hidden first; the dialog has an empty title, and its negative button gets
        // empty text and no action.
        hideLoading()
        val dialog = PromoDialog(this)
        dialog.setTitle("")
        dialog.setMessage(message)
        // The OK button closes the dialog through DialogDismissAction.
        dialog.setPositiveButton(getString(android.R.string.ok), DialogDismissAction(dialog, 0), null)
        dialog.setNegativeButton("", null, null)
        dialog.show()
    }
}
