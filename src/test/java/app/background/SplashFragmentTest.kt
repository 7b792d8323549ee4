package app.background

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import dagger.hilt.internal.GeneratedComponentManager
import app.settings.FeatureFlags
import app.settings.SecureSettings
import app.settings.SettingsState
import app.ui.CustomSnackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.cyvezo.transport.ActivityComponent
import ru.cyvezo.transport.App
import ru.cyvezo.transport.AppComponent
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.SplashFragmentViewModel
import ru.cyvezo.transport.api.BackendTestBase
import ru.cyvezo.transport.utils.MigrationHelperImpl
import helpers.RegionsHelper
import session.SessionHelper

/**
 * The splash as the app runs it: update check (RuStore stand-in: no update, as this host has no Play
 * services), push token (stand-in: none), then regions and configuration from the backend stand-in.
 * The application is Robolectric's own with App.appContext set: App.onCreate puts SpongyCastle first
 * among the security providers, and on the JVM OkHttp's trust store (PKCS12) then fails to load.
 */
@RunWith(RobolectricTestRunner::class)
class SplashFragmentTest : BackendTestBase() {

    /**
     * Hosts the splash; the view models get the app's backend objects by their constructor types.
     * The splash is a Hilt fragment (BaseFragment), so the host hands it the app's activity
     * component as an @AndroidEntryPoint activity does.
     */
    class Host : BaseActivity(), GeneratedComponentManager<Any> {
        private val component by lazy { ActivityComponent(AppComponent(application)) }
        override fun generatedComponent(): Any = component

        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val ctor = modelClass.constructors.maxByOrNull { it.parameterCount }!!
                val args = ctor.parameterTypes.map { type ->
                    when (type) {
                        CityExport::class.java -> CityExport(applicationContext)
                        MigrationHelperImpl::class.java -> MigrationHelperImpl(applicationContext)
                        RegionsHelper::class.java -> RegionsHelper(applicationContext)
                        SessionHelper::class.java -> SessionHelper(CityExport(applicationContext))
                        Context::class.java -> applicationContext
                        else -> try { type.getDeclaredConstructor().newInstance() } catch (e: Exception) { null }
                    }
                }
                @Suppress("UNCHECKED_CAST")
                return ctor.newInstance(*args.toTypedArray()) as T
            }
        }
        override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() = factory

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = CONTAINER })
            // The splash's own view model comes from the same factory.
            supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentPreCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                    if (f is SplashFragment) ViewModelProvider(f.viewModelStore, factory)[SplashFragmentViewModel::class.java]
                }
            }, false)
        }
    }

    @Before
    fun prepare() {
        App.appContext = context
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("region-group", 1).commit()
        // No stored user: a signed-in user's splash also sets up the virtual cards of NewMainActivity.
        context.getSharedPreferences("settings_1", Context.MODE_PRIVATE).edit().clear().commit()
        SettingsState.userId = 0
        SettingsState.unregisteredMode = false
        SecureSettings.regionGroup = 1
        SecureSettings.regionId = 1
        App.onlineLoaded = false
        App.offlineMode = false
        FeatureFlags.appFeatures = null
        CustomSnackbar.instance = null
        CustomSnackbar.message = ""
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun startSplash(): Pair<Host, SplashFragment> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val splash = SplashFragment()
        host.supportFragmentManager.beginTransaction().add(CONTAINER, splash).commitNow()
        return host to splash
    }

    /** Runs the main looper until done() holds; the backend answers on OkHttp's threads. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsRegionsAndConfigThenStartsTheMainFlow() {
        val (host, splash) = startSplash()
        runUntil { !splash.splashAllowed && splash.splashViewModel.configState.value == false }

        assertTrue(splash.updateFlowDone)
        assertEquals(false, splash.splashViewModel.configState.value)
        assertTrue(splash.splashViewModel.regionsLiveData.value!!.isNotEmpty())
        assertNotNull(FeatureFlags.appFeatures)
        assertTrue(App.onlineLoaded)
        assertFalse(App.offlineMode)
        // The main flow started (the main screen opens 3 s later) with no error shown.
        assertFalse(splash.splashAllowed)
        assertEquals(false, splash.splashViewModel.showLoader.value)
        assertTrue(host.snackbar == null || host.snackbar!!.type != -2 || host.snackbar!!.dialog == null)
    }

    @Test
    fun withTheBackendDownTheRetryMessageIsShown() {
        server.stop(0)
        val (host, splash) = startSplash()
        runUntil { splash.splashStatus == splash.retryCode }

        assertEquals(splash.retryCode, splash.splashStatus)
        assertEquals(context.getString(R.string.problemSplashInternetSocket), CustomSnackbar.message)
        assertEquals(-2, host.snackbar!!.type)
        assertTrue(host.snackbar!!.dialog!!.isAdded)
        assertFalse(App.offlineMode)
    }

    @Test
    fun withoutNetworkAnUnregisteredUserGoesOnOffline() {
        SettingsState.unregisteredMode = true
        SettingsState.encryptedKey = null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val (host, splash) = startSplash()
        runUntil { host.snackbar?.dialog != null }

        assertTrue(App.offlineMode)
        assertFalse(App.onlineLoaded)
        assertEquals(0, splash.splashStatus)
        // The offline message with its replay button; the splash waits there for the network.
        assertEquals(context.getString(R.string.exceptionSplash), CustomSnackbar.message)
        assertEquals(context.getString(R.string.replay), CustomSnackbar.buttonText)
        assertEquals(-2, host.snackbar!!.type)
        assertTrue(splash.splashAllowed)
        host.supportFragmentManager.beginTransaction().remove(splash).commitNow()
    }

    @After
    fun online() {
        SettingsState.unregisteredMode = false
    }

    private companion object {
        const val CONTAINER = 0x7f0b7001
    }
}
