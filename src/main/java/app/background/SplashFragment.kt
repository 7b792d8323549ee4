/*
 * Runs the app's start-up screen in phases. An in-app update check comes first, through RuStore
 * when Play services are unavailable and through Google Play otherwise. Once that phase ends, the
 * screen checks the network and registers the push token, or falls back to offline mode. It then
 * loads configuration and every shared view model, and finally starts the main flow or shows an
 * error snackbar. The fields updateFlowDone, splashStatus, splashAllowed and viewModelsReadyFlag
 * carry state between phases. The LiveData observers registered in onCreateView re-enter
 * checkAndLoadData and showSnackbarIfReady as each load finishes, so the order in which loads
 * complete does not matter.
 */
package app.background

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.work.impl.WorkManagerImpl
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import app.api.ApiException
import app.settings.ActivityUtils
import app.settings.AppConfig
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.ui.BaseFragment
import app.ui.ClickableDialog
import app.ui.CustomSnackbar
import app.ui.DelayedRunnable
import app.work.WorkScheduler
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import app.di.PushBridge
import ru.cyvezo.transport.App
import ru.cyvezo.transport.BuildConfig
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.LocationViewModel
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SplashFragmentViewModel
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.fragment.ProfileViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardShortcutHelper
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.UpdateAvailability as RuStoreUpdateAvailability
import ru.rustore.sdk.pushclient.RuStorePushClient
import app.settings.SecureSettings

/**
 * The splash flow's state lives in plain fields of this fragment instance. Only splashViewModel is
 * scoped to the fragment; the other view models come from the activity, so the data loaded here
 * stays in them after the splash.
 */
class SplashFragment : BaseFragment(7) {

    val splashViewModel: SplashFragmentViewModel by viewModels()
    val regionMapViewModel: RegionMapViewModel by activityViewModels()
    val faqViewModel: FaqViewModel by activityViewModels()
    val newsViewModel: NewsViewModel by activityViewModels()
    val infoViewModel: InfoViewModel by activityViewModels()
    val profileViewModel: ProfileViewModel by activityViewModels()
    val bannersViewModel: BannersViewModel by activityViewModels()
    val servicesViewModel: ServicesViewModel by activityViewModels()
    val locationViewModel: LocationViewModel by activityViewModels()
    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()
    var viewModelsReady = false
    lateinit var appUpdateManager: AppUpdateManager
    lateinit var appUpdateManagerRustore: RuStoreAppUpdateManager
    lateinit var appUpdateListener: AppUpdateStateListener
    lateinit var appUpdateListenerRustore: LazyHolder
    /**
     * splashStatus equals this value after handleError sees code -2 with no cached card. onResume
     * then opens the main activity directly, and showSnackbarIfReady picks the socket message
     * instead of the general splash one.
     */
    val retryCode = 1
    /**
     * Set from Play's update info. saveUpdateTimestamp writes it to "update-version" only when it
     * is above 0, so a RuStore run never overwrites the stored version.
     */
    var availableVersionCode = 0
    /**
     * startMainFlow clears this, so readiness callbacks that arrive after the main flow has
     * started stop in showSnackbarIfReady.
     */
    var splashAllowed = true
    /**
     * Whole days since the stored "update-time". A value of -1 means less than a day or a
     * non-positive difference, and 0 means the update should be offered now.
     */
    var daysSinceUpdate = 0L
    /**
     * Either 0 or retryCode. checkConnectionAndToken's offline branch and openMainScreen reset it
     * to 0.
     */
    var splashStatus = 0
    /**
     * One-way latch that ends the update phase. Every update callback checks it before calling
     * prepareSplash and checkConnectionAndToken. onStart and the permission result continue the
     * start-up only after it is set.
     */
    var updateFlowDone = false
    /**
     * Set in onPause and cleared in onResume. It is also cleared right before each DelayedRunnable
     * thread starts.
     */
    var isPaused = false
    lateinit var dotsFront: View
    lateinit var dotsBack: View
    var versionText: TextView? = null
    /**
     * True only after checkAndLoadData has started every load. Until then showSnackbarIfReady
     * returns at its first check.
     */
    var viewModelsReadyFlag = false
    /**
     * onStart checks these one by one, but when a request is needed it asks for the whole array at
     * once with request code 0.
     */
    val requiredPermissions = arrayOf(
        "android.permission.INTERNET",
        "android.permission.CAMERA",
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_NOTIFICATION_POLICY",
        "android.permission.FOREGROUND_SERVICE",
        "android.permission.POST_NOTIFICATIONS"
    )
    /**
     * A postponed update of the same version is offered again once daysSinceUpdate reaches this
     * value.
     */
    val minUpdateDays = 7
    val isSplashScreen = true
    /**
     * Cleared by the Play install-state listener once an update state arrives.
     */
    var initialized = false
    /**
     * The line under the logo; the install-state listener shows the download state in it.
     */
    val regionName: TextView
        get() = requireView().findViewById<TextView>(R.id.regionName)!!

    /**
     * The update check waits for the first value of the work-info LiveData for WorkScheduler's
     * unique work key. The fragment itself, not the view, is the owner of that observer.
     */
    override fun onViewCreated(v: View, saved: Bundle?) {
        super.onViewCreated(v, saved)
        // Local to this view creation. It makes every later emission of the work LiveData a no-op,
        // so one view creation starts one update check.
        var updateCheckStarted = false
        WorkManagerImpl.getInstance(App.appContext).getWorkInfosForUniqueWorkLiveData(WorkScheduler.getWorkKey()).observe(this) {
            if (!updateCheckStarted) {
                updateCheckStarted = true
                if (PushBridge.isPlayServicesUnavailable()) {
                    initRustoreUpdate()
                } else {
                    startAppUpdateCheck()
                }
            }
        }
    }

    /**
     * The result of super is ignored; the fragment inflates its own layout and wires every
     * observer before onViewCreated starts the update check.
     */
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        super.onCreateView(i, c, s)
        // A new process holds no settings: the splash loads them, and the key unless a PIN locks it.
        SecureSettings.restoreAuthentication()

        // Throws if the fragment is not attached, before any view work begins.
        requireContext()
        val inflater = i.inflate(R.layout.fragment_splash, c, false)
        dotsFront = inflater.findViewById<View>(R.id.splashViewFront)!!
        dotsBack = inflater.findViewById<View>(R.id.splashViewBehind)!!
        versionText = inflater.findViewById(R.id.versionText)
        inflater.rootView
        // Region not covered by this build: hide the logo and show the notice instead
        if (AppConfig.regionId != 0 && !BuildConfig.REGIONS.contains(AppConfig.regionId)) {
            val logoImage = inflater.findViewById<ImageView>(R.id.logoImage)!!
            logoImage.visibility = View.GONE
            val logoText = inflater.findViewById<TextView>(R.id.logoText)!!
            logoText.setText(R.string.grantNeeded)
            val splashTF = inflater.findViewById<androidx.constraintlayout.widget.Guideline>(R.id.splashTF)!!
            splashTF.setGuidelinePercent(ResourcesCompat.getFloat(App.appContext.resources, R.dimen.dp_86))
        }
        // Both catches report ApiException(-1). In handleError that code falls to the general
        // error dialog when online, and to the internet message with a retry thread when offline.
        try {
            regionMapViewModel.regionsState.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) {
                    if (splashViewModel.configState.value == true) showSnackbarIfReady()
                }
            }
            // The observers read false as finished; true and null are ignored. The end of the
            // config or settings load gives checkAndLoadData another chance to pass its guard.
            splashViewModel.configState.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) checkAndLoadData()
            }
            // Each finished load below calls the readiness check. Because showSnackbarIfReady
            // re-checks every loading flag itself, whichever load ends last is the one that gets
            // past it.
            profileViewModel.profileState.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) {
                    showSnackbarIfReady()
                }
            }
            splashViewModel.settingsState.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) checkAndLoadData()
            }
            newsViewModel.loading.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) showSnackbarIfReady()
            }
            faqViewModel.loading.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) showSnackbarIfReady()
            }
            profileViewModel.loading.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) showSnackbarIfReady()
            }
            infoViewModel.loading.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) showSnackbarIfReady()
            }
            bannersViewModel.loading.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) showSnackbarIfReady()
            }
            servicesViewModel.loading.observe(viewLifecycleOwner) { isLoading ->
                if (isLoading == false) showSnackbarIfReady()
            }
            // In this branch any regionState value, null included, triggers a readiness check.
            if (!AppConfig.locationMode) {
                regionMapViewModel.regionState.observe(viewLifecycleOwner) {
                    showSnackbarIfReady()
                }
            }
            // prepareSplash sets this value. Any change re-runs checkAndLoadData, which returns
            // early unless the value is false.
            splashViewModel.virtualCardMode.observe(viewLifecycleOwner) {
                checkAndLoadData()
            }
            // Once the push-token step is over, registered or not, the splash goes online.
            splashViewModel.registrationState.observe(viewLifecycleOwner) {
                // Both true and false open the main screen. A null value, which prepareSplash
                // sets, is skipped.
                if (it != null) openMainScreen()
            }
            // A start-up call the backend refused or could not answer.
            splashViewModel.errorState.observe(viewLifecycleOwner, LiveDataObserver(this, 2))
        } catch (e: Exception) {
            handleError(ApiException(-1))
        } catch (e: NoClassDefFoundError) {
            handleError(ApiException(-1))
        }
        return inflater
    }

    /**
     * Looks only at the first permission that is not granted. In location mode without an active
     * virtual card keypair, it requests all of them and returns, leaving the continuation to
     * onRequestPermissionsResult. In any other case it stops checking. Example: with CAMERA
     * denied, location mode on and no keypair, the request goes out with code 0 and
     * checkConnectionAndToken is skipped here.
     */
    override fun onStart() {
        super.onStart()
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(
                    App.appContext,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                continue
            }
            if (AppConfig.locationMode && (!AppConfig.hasVirtualKeypair() || !AppConfig.isVirtualCardActive())) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    requiredPermissions,
                    0
                )
                return
            }
            break
        }
        // On the first start the update phase is not over yet, so nothing runs here. A later start
        // repeats the network and token step.
        if (updateFlowDone) checkConnectionAndToken()
    }

    /**
     * Update info is queried again on every resume, which covers returning from an update flow.
     * For RuStore, a result with no update available ends the update phase if it is still open.
     * For Play, the info goes through handleAppUpdateInfo, which may offer the flow again. Any
     * exception is swallowed, including access to a manager property that has not been set.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (PushBridge.isPlayServicesUnavailable()) {
                appUpdateManagerRustore.getAppUpdateInfo()
                    .addOnSuccessListener { info ->
                        if (info.updateAvailability != RuStoreUpdateAvailability.UPDATE_AVAILABLE && !updateFlowDone) {
                            updateFlowDone = true
                            prepareSplash()
                            checkConnectionAndToken()
                        }
                    }
            } else {
                appUpdateManager.appUpdateInfo.addOnSuccessListener { info: AppUpdateInfo ->
                    handleAppUpdateInfo(
                        this,
                        info
                    )
                }
            }
        } catch (e: Exception) {
        }
        isPaused = false
        try {
            ActivityUtils.prepare(requireActivity())
        } catch (e: Exception) {
        }
        // After a -2 error has set the retry status, coming back to the screen goes straight to
        // the main activity.
        if (splashStatus == retryCode) {
            try {
                openNewMainActivity()
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /**
     * Grant results are not inspected. Whatever the user chose, the start-up continues, but only
     * once the update phase is over.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            if (updateFlowDone) {
                checkConnectionAndToken()
            }
        } catch (e: NoClassDefFoundError) {
            handleError(ApiException(-1))
        }
    }

    /**
     * The dots stay hidden while the check runs. handleAppUpdateInfo shows them again only in its
     * no-update branch. appUpdateManager is created only on this Play path; a failed query ends
     * the update phase once.
     */
    fun startAppUpdateCheck() {
        dotsFront.visibility = View.INVISIBLE
        dotsBack.visibility = View.INVISIBLE
        appUpdateManager = AppUpdateManagerFactory.create(App.appContext)
        val appUpdateInfo = appUpdateManager.appUpdateInfo
        appUpdateInfo
            .addOnSuccessListener { info: AppUpdateInfo ->
                handleAppUpdateInfo(this, info)
            }
            .addOnFailureListener {
                if (!updateFlowDone) {
                    updateFlowDone = true
                    prepareSplash()
                    checkConnectionAndToken()
                }
            }
    }

    /**
     * Removes the listener left by an earlier call. On the first call the property is not set yet,
     * so the access throws and the inner catch absorbs it. A new LazyHolder is registered only
     * when an update is available, and the flow then starts with default options. The other
     * result, a failed task or an exception all end the update phase once.
     */
    fun initRustoreUpdate() {
        try {
            dotsFront.visibility = View.INVISIBLE
            dotsBack.visibility = View.INVISIBLE
            val context = App.appContext
            appUpdateManagerRustore = RuStoreAppUpdateManagerFactory.create(context)
            try {
                appUpdateManagerRustore.unregisterListener(appUpdateListenerRustore)
            } catch (e: Exception) {
            }
            val mainHandler = Handler(Looper.getMainLooper())
            appUpdateListenerRustore = LazyHolder(mainHandler, this)
            val task = appUpdateManagerRustore.getAppUpdateInfo()
            task.addOnSuccessListener { info ->
                if (info.updateAvailability == RuStoreUpdateAvailability.UPDATE_AVAILABLE) {
                    appUpdateManagerRustore.registerListener(appUpdateListenerRustore)
                    appUpdateManagerRustore.startUpdateFlow(info, AppUpdateOptions.Builder().build())
                } else if (!updateFlowDone) {
                    updateFlowDone = true
                    prepareSplash()
                    checkConnectionAndToken()
                }
            }
            task.addOnFailureListener {
                if (!updateFlowDone) {
                    updateFlowDone = true
                    prepareSplash()
                    checkConnectionAndToken()
                }
            }
        } catch (e: Exception) {
            DeviceUtils.log("UPDATE APP", "EXCEPTION ${e.message}")
            if (!updateFlowDone) {
                updateFlowDone = true
                prepareSplash()
                checkConnectionAndToken()
            }
        }
    }

    /**
     * Both values go to the "settings" preferences with commit, which writes synchronously.
     * handleAppUpdateInfo reads them back to decide whether the same version is offered again. Any
     * exception leaves the earlier values in place.
     */
    fun saveUpdateTimestamp() {
        try {
            if (availableVersionCode > 0) {
                val pref = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putInt("update-version", availableVersionCode)
                editor.commit()
            }
            val currentTime = System.currentTimeMillis()
            val pref = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.putLong("update-time", currentTime)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Location updates start first in location mode. The network and token step runs only when
     * virtualCardMode is exactly false; true or null skip it. On a failed token fetch,
     * registrationState is posted as true, and the observer in onCreateView turns that into
     * openMainScreen.
     */
    fun checkConnectionAndToken() {
        try {
            if (AppConfig.locationMode) {
                locationViewModel.startLocationUpdates()
            }
        } catch (e: Exception) {
        }
        try {
            // In virtual-card mode no network call is made here, so neither registration nor an
            // offline fallback follows.
            if (splashViewModel.virtualCardMode.value == false) {
                val hasInternet = try {
                    val connectivityManager =
                        App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // A missing active network or missing capabilities counts as no internet.
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
                } catch (e: Exception) {
                    DeviceUtils.log("INTERNET CHECK", "EXCEPTION")
                    false
                }
                if (hasInternet) {
                    if (PushBridge.isPlayServicesUnavailable()) {
                        val token = RuStorePushClient.getToken()
                        // getDeviceToken is expected to drive registrationState. The failure path
                        // posts true itself so the splash still reaches openMainScreen.
                        token.addOnSuccessListener { result ->
                            splashViewModel.getDeviceToken(result)
                        }
                        token.addOnFailureListener {
                            splashViewModel.registrationState.postValue(true)
                        }
                    } else {
                        FirebaseMessaging.getInstance().token
                            .addOnCompleteListener { result ->
                                if (result.isSuccessful) {
                                    splashViewModel.getDeviceToken(result.result.toString())
                                } else {
                                    splashViewModel.registrationState.postValue(true)
                                }
                            }
                    }
                } else {
                    // Offline with a known or keyless-unregistered user outside location mode, the
                    // app enters offline mode. Otherwise handleError(-2) runs. Because the network
                    // is down, handleError then takes its no-internet branch: it shows the
                    // internet message and starts the retry thread.
                    splashStatus = 0
                    if (!AppConfig.locationMode && (SecureSettings.isUnregisteredWithoutKey() || SecureSettings.checkUserIdStored())) {
                        startOfflineMode()
                    } else {
                        handleError(ApiException(-2))
                    }
                }
            }
        } catch (e: Exception) {
            try {
                handleError(ApiException(-1))
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Adds one more registrationState observer that calls checkAndLoadData on true. If there is no
     * view, viewLifecycleOwner throws and the catch absorbs it.
     */
    fun observeSplashState() {
        try {
            viewLifecycleOwner.let { owner ->
                splashViewModel.registrationState.observe(owner) { state ->
                    if (state == true) {
                        checkAndLoadData()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The default config loads in the background while checkAndLoadData runs at once. With
     * onlineLoaded false and virtualCardMode false, its guard lets the loads start right away.
     */
    fun startOfflineMode() {
        DeviceUtils.log("SPLASH_PROBLEM", "OFFLINE MODE")
        lifecycleScope.launch {
            splashViewModel.getDefaultConfig()
        }
        App.offlineMode = true
        App.onlineLoaded = false
        checkAndLoadData()
    }

    /**
     * getAdditionalConfig runs in lifecycleScope and ends with the fragment. loadConfig runs in
     * viewModelScope and ends when splashViewModel is cleared. Marking onlineLoaded true makes a
     * later showSnackbarIfReady start the main flow rather than show the offline snackbar.
     */
    fun openMainScreen() {
        try {
            splashStatus = 0
            lifecycleScope.launch {
                splashViewModel.getAdditionalConfig()
            }
            try {
                if ((activity as BaseActivity).snackbar != null) {
                    (activity as BaseActivity).snackbar!!.dismiss()
                }
            } catch (e: Exception) {
            }
            App.onlineLoaded = true
            val model = splashViewModel
            model.viewModelScope.launch {
                model.loadConfig()
            }
        } catch (e: Exception) {
            handleError(ApiException(-2))
        }
    }

    /**
     * Passes only when virtualCardMode is false and at least one holds: registration false,
     * onlineLoaded false, or configState false. Example: registration true, onlineLoaded true and
     * configState null returns here. When configState becomes false, the configState observer
     * calls back and the loads start.
     */
    fun checkAndLoadData() {
        if (!(splashViewModel.virtualCardMode.value == false &&
                (splashViewModel.registrationState.value == false || !App.onlineLoaded || splashViewModel.configState.value == false))
        ) return
        // The flag is false while the loads are being started. Any readiness callback that fires
        // in the middle returns at the flag, and the check happens only once all loads are issued.
        viewModelsReadyFlag = false
        regionMapViewModel.loadRegions()
        profileViewModel.load()
        faqViewModel.load()
        newsViewModel.load()
        infoViewModel.load()
        bannersViewModel.load()
        servicesViewModel.load()
        viewModelsReadyFlag = true
        // Each call replaces this view's earlier observer; null values are ignored.
        regionMapViewModel.loading.removeObservers(viewLifecycleOwner)
        regionMapViewModel.loading.observe(viewLifecycleOwner) {
            if (it != null) showSnackbarIfReady()
        }
        VirtualCardShortcutHelper.checkShortcuts()
        // Virtual cards load only for a stored user with the feature flag on.
        if (SecureSettings.checkUserIdStored()) {
            if (FeatureFlags.isVirtualCardEnabled()) {
                virtualCardViewModel.loadCards()
                virtualCardViewModel.loadKeys()
                (requireActivity() as NewMainActivity).refreshVirtualCard()
            }
        }
    }

    /**
     * Only a loading value of true blocks; null counts as finished. When online data has loaded,
     * this starts the main flow. Otherwise it shows the offline snackbar with a replay button.
     */
    fun showSnackbarIfReady() {
        if (!viewModelsReadyFlag) return
        if (regionMapViewModel.loading.value == true) return
        if (faqViewModel.loading.value == true) return
        if (bannersViewModel.loading.value == true) return
        if (servicesViewModel.loading.value == true) return
        if (newsViewModel.loading.value == true) return
        if (infoViewModel.loading.value == true) return
        if (profileViewModel.loading.value == true) return
        // The region's configuration is still loading; its end loads the data again and comes back here.
        if (splashViewModel.configState.value == true) return
        // An error snackbar is already on screen
        val snackbar = (activity as BaseActivity).snackbar
        if (snackbar != null) {
            // The dialog is cast as nullable, so a snackbar with no dialog is passed over.
            val dialog = snackbar.dialog as ClickableDialog?
            if (dialog != null && dialog.isVisible) {
                val currentSnackbar = (activity as BaseActivity).snackbar
                // Both snackbar paths in this fragment mark their snackbar with type -2. A visible
                // error from showErrorDialog or an earlier offline snackbar therefore holds the
                // splash.
                if (currentSnackbar != null && currentSnackbar.type == -2) {
                    DeviceUtils.log("SPLASH", "PREPARE COMPLETE BUT SNACKBAR")
                    return
                }
            }
        }
        if (!splashAllowed) {
            DeviceUtils.log("SPLASH", "PREPARE COMPLETE BUT SNACKBAR")
            return
        }
        // Still online (not in offline mode) and the push-token step not over: going online
        // calls this again, so nothing is shown yet.
        if (!App.offlineMode && splashViewModel.registrationState.value == null) return
        if (App.onlineLoaded) {
            startMainFlow()
            return
        }
        // Reached only in offline mode once every load has ended.
        val baseActivity = activity as BaseActivity
        val fragmentManager = parentFragmentManager
        // Reset the shared snackbar state before configuring it again
        CustomSnackbar.message = ""
        CustomSnackbar.buttonText = ""
        CustomSnackbar.buttonListener = null
        try {
            // Drops anything still queued on the shared snackbar handler before it is reused.
            CustomSnackbar.handler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
        }
        CustomSnackbar.fragmentManager = fragmentManager
        // One shared instance is created lazily and reused by every later snackbar.
        if (CustomSnackbar.instance == null) {
            CustomSnackbar.instance = CustomSnackbar(0)
        }
        baseActivity.snackbar = CustomSnackbar.instance!!
        if ((activity as BaseActivity).snackbar != null) {
            val buttonText = getString(R.string.replay)
            CustomSnackbar.buttonListener = ActivityClickListener(this, 1)
            CustomSnackbar.buttonText = buttonText
        }
        (activity as BaseActivity).snackbar?.type = -2
        if ((activity as BaseActivity).snackbar != null) {
            // Example: the offline path through checkConnectionAndToken sets splashStatus to 0
            // first, so the exceptionSplash text is shown.
            val message = if (splashStatus == retryCode) {
                getString(R.string.problemSplashInternetSocket)
            } else {
                getString(R.string.exceptionSplash)
            }
            CustomSnackbar.message = message
        }
        (activity as BaseActivity).snackbar?.show()
        lifecycleScope.launch {
            splashViewModel.cancelLoading()
        }
        // A DelayedRunnable with mode 1 starts on a new thread only when no retry is pending.
        // isPaused is cleared before it starts.
        if (splashStatus == 0) {
            val r: Runnable = DelayedRunnable(this, 1)
            isPaused = false
            Thread(r).start()
        }
    }

    /**
     * Widget-update errors are swallowed so they cannot stop the splash. Clearing splashAllowed
     * blocks further readiness callbacks. After 3000 ms, DelayedRunnable mode 3 runs on the main
     * thread through a main-looper handler.
     */
    fun startMainFlow() {
        try {
            PushBridge.sendWidgetUpdates()
        } catch (e: Exception) {
        }
        lifecycleScope.launch {
            splashViewModel.completeSplash()
        }
        splashAllowed = false
        Handler(Looper.getMainLooper()).postDelayed(DelayedRunnable(this, 3), 3000)
    }

    /**
     * Every caller follows this with checkConnectionAndToken. A null registrationState means the
     * token step is not over, and the observers and showSnackbarIfReady wait on it.
     */
    fun prepareSplash() {
        val model = splashViewModel
        model.viewModelScope.launch {
            model.registrationState.value = null
        }
        val keypairVirtual = AppConfig.hasVirtualKeypair()
        // Example: a stored keypair with an inactive card gives false, so the network and data
        // steps run. A keypair with an active card gives true and skips them.
        model.virtualCardMode.value = keypairVirtual && AppConfig.isVirtualCardActive()
        try {
            val pref = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = pref.edit()
            editor.remove("mifare")
            editor.commit()
        } catch (e: Exception) {
        }
        try {
            App.splashPrepared = true
        } catch (e: Exception) {
        }
        val hasInternet = try {
            val connectivityManager =
                App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            ) ?: false
        } catch (e: Exception) {
            DeviceUtils.log("INTERNET CHECK", "EXCEPTION")
            false
        }
        // With no network, this goes straight to the offline handling in checkConnectionAndToken.
        if (!hasInternet) {
            checkConnectionAndToken()
        }
    }

    /**
     * Any failure in the activity cast or navigation is reported as ApiException(-1). A second
     * failure in that report is swallowed.
     */
    fun openNewMainActivity() {
        viewModelsReady = false
        try {
            // With a PIN the stored key is locked: the pad asks for it, then opens the main screen.
            if (SecureSettings.isPinSecure()) (activity as NewMainActivity).showPinPad(8900, false)
            else (activity as NewMainActivity).showMainScreen()
        } catch (e: Exception) {
            try {
                handleError(ApiException(-1))
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Replaces any visible snackbar with an error whose button uses ActivityClickListener mode 0.
     * Its type -2 holds showSnackbarIfReady while the dialog is visible.
     */
    fun showErrorDialog(e: String) {
        try {
            if ((activity as BaseActivity).snackbar != null) {
                (activity as BaseActivity).snackbar!!.dismiss()
            }
        } catch (e: Exception) {
        }
        val baseActivity = activity as BaseActivity
        val fragmentManager = parentFragmentManager
        CustomSnackbar.message = ""
        CustomSnackbar.buttonText = ""
        CustomSnackbar.buttonListener = null
        try {
            CustomSnackbar.handler?.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
        }
        CustomSnackbar.fragmentManager = fragmentManager
        if (CustomSnackbar.instance == null) {
            CustomSnackbar.instance = CustomSnackbar(0)
        }
        baseActivity.snackbar = CustomSnackbar.instance!!
        if ((activity as BaseActivity).snackbar != null) {
            val buttonText = getString(R.string.Redirect)
            CustomSnackbar.buttonListener = ActivityClickListener(this, 0)
            CustomSnackbar.buttonText = buttonText
        }
        (activity as BaseActivity).snackbar?.type = -2
        if ((activity as BaseActivity).snackbar != null) {
            CustomSnackbar.message = e
        }
        (activity as BaseActivity).snackbar?.show()
        lifecycleScope.launch {
            splashViewModel.cancelLoading()
        }
    }

    /**
     * Without a network, it shows the internet message and starts the DelayedRunnable mode 0
     * thread, whatever the error code. With a network, it maps ApiException codes to actions.
     * Codes 3 to 5 end the login and open the main activity, and 8 clears the stored guid and its
     * key first. Any other exception, or an unlisted code, shows the general error.
     */
    fun handleError(e: Exception) {
        lifecycleScope.launch {
            splashViewModel.cancelLoading()
        }
        val hasInternet = try {
            val connectivityManager =
                App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } catch (e: Exception) {
            DeviceUtils.log("INTERNET CHECK", "EXCEPTION")
            false
        }
        if (!hasInternet) {
            (activity as BaseActivity).showMessage(
                -2,
                getString(R.string.problemSplashInternet)
            )
            val r: Runnable = DelayedRunnable(this, 0)
            isPaused = false
            Thread(r).start()
        } else {
            if (e is ApiException) {
                val code = e.code
                if (code == 2) {
                    (activity as BaseActivity).logout()
                } else if (code == 3 || code == 4 || code == 5) {
                    SecureSettings.setLoggedIn(false)
                    openNewMainActivity()
                } else if (code == 7) {
                    (activity as BaseActivity).showMessage(
                        0,
                        getString(R.string.problemSplashMC)
                    )
                } else if (code == 8) {
                    DeviceUtils.guid = null
                    DeviceUtils.guidKey = null
                    (activity as BaseActivity).showMessage(
                        0,
                        getString(R.string.problemSplashGuid)
                    )
                } else if (code in 100..199) {
                    // Codes 100 to 199 carry a lock time in minutes. Example: code 130 with the
                    // current time 10:00 gives 10:30 of today in the lockedProfile text.
                    val baseDialogText = getString(R.string.lockedProfile)
                    val instance = Calendar.getInstance()
                    instance.add(Calendar.MINUTE, code - 100)
                    val date = instance.time
                    // The pattern uses the default locale and time zone.
                    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
                    val strDate = dateFormat.format(date)
                    showErrorDialog(String.format(baseDialogText, strDate))
                } else if (code == 500) {
                    showErrorDialog(getString(R.string.exception500))
                } else if (code == 503) {
                    showErrorDialog(getString(R.string.maintenance))
                } else if (code == -2) {
                    // Outside location mode with a cached card, splashStatus stays unchanged and
                    // the dialog is shown from a coroutine. In every other case, the retry status
                    // makes the next resume open the main activity.
                    if (!AppConfig.locationMode && FeatureFlags.cachedCard != null) {
                        getString(R.string.problemSplashInternetSocket)
                        lifecycleScope.launch {
                            showErrorDialog(getString(R.string.problemSplashInternetSocket))
                        }
                    } else {
                        splashStatus = retryCode
                        showErrorDialog(getString(R.string.problemSplashInternetSocket))
                    }
                } else {
                    showErrorDialog(getString(R.string.exceptionGeneral))
                }
            } else {
                showErrorDialog(getString(R.string.exceptionGeneral))
            }
        }
    }

    /**
     * RESULT_OK saves the timestamp and leaves the update phase open; nothing here continues the
     * start-up. Any other code unregisters the listener and ends the update phase. Only
     * RESULT_CANCELED saves the timestamp, which starts the postponement. If anything throws, the
     * timestamp is saved and the start-up steps run without setting updateFlowDone.
     */
    fun handleUpdateResult(resultCode: Int): Unit {
        try {
            dotsFront.visibility = View.VISIBLE
            dotsBack.visibility = View.VISIBLE
            if (resultCode == Activity.RESULT_OK) {
                saveUpdateTimestamp()
            } else {
                appUpdateManager.unregisterListener(appUpdateListener)
                if (resultCode == Activity.RESULT_CANCELED) {
                    saveUpdateTimestamp()
                }
                updateFlowDone = true
                prepareSplash()
                checkConnectionAndToken()
            }
        } catch (e: Exception) {
            saveUpdateTimestamp()
            prepareSplash()
            checkConnectionAndToken()
        }
    }

    /**
     * Instance form that passes this fragment to the companion function.
     */
    fun handleAppUpdateInfo(info: AppUpdateInfo) = handleAppUpdateInfo(this, info)

    /**
     * The activity's result of the Play update flow (request code requestCode()).
     */
    fun handleActivityResult(resultCode: Int) = handleUpdateResult(resultCode)

    companion object {
        // Request code of the Google Play in-app update flow
        private val IN_APP_UPDATE_CODE = 376981

        // @JvmStatic also exposes this as a static method to Java callers; requestCode is another
        // name for the same value.
        @JvmStatic
        fun getInAppUpdateCode(): Int {
            return IN_APP_UPDATE_CODE
        }

        @JvmStatic
        fun requestCode(): Int = getInAppUpdateCode()

        // Without an offered update, the dots are shown and the update phase ends once. With one,
        // it compares the stored time and version to decide whether to start the FLEXIBLE flow or
        // continue the start-up. Any exception, for example from requireActivity when detached,
        // ends the update phase once.
        @JvmStatic
        fun handleAppUpdateInfo(self: SplashFragment, info: AppUpdateInfo): Unit {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try {
                    // Kept on the fragment so saveUpdateTimestamp can store it when the user
                    // postpones.
                    self.availableVersionCode = info.availableVersionCode()
                    val now = System.currentTimeMillis()
                    val sharedPref = App
                        .appContext
                        .getSharedPreferences("settings", Context.MODE_PRIVATE)
                    val lastUpdateTime = sharedPref.getLong("update-time", 0)
                    val timeDiff = now - lastUpdateTime
                    // toDays rounds down. Example: 36 hours since the last save gives 1, and a
                    // missing "update-time" of 0 gives a very large count.
                    self.daysSinceUpdate = if (timeDiff > 0)
                        TimeUnit.MILLISECONDS.toDays(timeDiff) else -1
                    // Less than a day gives 0, which is turned into -1 so it does not mean "offer
                    // now".
                    if (self.daysSinceUpdate == 0L) self.daysSinceUpdate = -1
                    val sharedPref2 = App
                        .appContext
                        .getSharedPreferences("settings", Context.MODE_PRIVATE)
                    // Defaults to the available version, so a version that was never saved
                    // compares as equal.
                    val lastUpdateVersion = sharedPref2.getInt(
                        "update-version", self.availableVersionCode
                    )
                    // A newer version than the one postponed before asks again right away
                    if (self.availableVersionCode != lastUpdateVersion) self.daysSinceUpdate = 0L
                    // Example: version 120 postponed 3 days ago gives 3, below 7, so start-up
                    // continues. After 7 days the flow is offered again, and version 121 is
                    // offered at once.
                    if (self.daysSinceUpdate == 0L || self.daysSinceUpdate >= self.minUpdateDays
                    ) {
                        val handler = Handler(Looper.getMainLooper())
                        // A new listener is registered before the flow starts. The flow's result
                        // reaches the activity with IN_APP_UPDATE_CODE.
                        self.appUpdateListener = AppUpdateStateListener(
                            handler, self
                        )
                        self.appUpdateManager.registerListener(self.appUpdateListener)
                        self.appUpdateManager.startUpdateFlowForResult(
                            info,
                            AppUpdateType.FLEXIBLE, self.requireActivity(),
                            IN_APP_UPDATE_CODE
                        )
                    } else if (!self.updateFlowDone) {
                        self.updateFlowDone = true
                        self.prepareSplash()
                        self.checkConnectionAndToken()
                    }
                } catch (e: Exception) {
                    if (!self.updateFlowDone) {
                        self.updateFlowDone = true
                        self.prepareSplash()
                        self.checkConnectionAndToken()
                    }
                }
            } else {
                // No update offered: show the dots hidden during the check and continue once.
                self.dotsFront.visibility = View.VISIBLE
                self.dotsBack.visibility = View.VISIBLE
                if (!self.updateFlowDone) {
                    self.updateFlowDone = true
                    self.prepareSplash()
                    self.checkConnectionAndToken()
                }
            }
        }
    }

}
