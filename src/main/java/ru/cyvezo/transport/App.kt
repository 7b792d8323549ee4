package ru.cyvezo.transport

import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration

import dagger.hilt.internal.GeneratedComponentManager

import app.settings.HexCodec

import java.security.SecureRandom
import java.security.Security

import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * The application. Its companion holds the application context, the current activity and the
 * app-wide state that screens, workers and the HCE service read and write. The screen-bound
 * operations on that state (changeCardState, setCurrentActivity, sendWidgetUpdates, …) are in the
 * companion of app.di.PushBridge.
 */
class App : Application(), GeneratedComponentManager<Any>, Configuration.Provider {

    /** The object graph, built once in onCreate. */
    lateinit var component: AppComponent

    /** What Hilt's glue reaches through the application: the graph. */
    override fun generatedComponent(): Any = component

    /** WorkManager starts on demand from this (the card status workers); the default configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // SecureSettings and the card workers ask for provider "SC" (SHA-256, AES/CBC/PKCS7Padding),
        // so it has to be registered before anything reads a stored key.
        Security.addProvider(BouncyCastleProvider())
        // The DI object graph is created here.
        component = AppComponent(this)
    }

    companion object {
        // getMagic returns 32 bytes as upper-case hex.
        private const val MAGIC_HEX_LENGTH = 64

        private var cachedMagic: String? = null

        @JvmStatic
        lateinit var appContext: Context

        /** Set by PushBridge.setCurrentActivity, which sets isFastPay with it. */
        @JvmStatic
        var currentActivity: FragmentActivity? = null

        /** True while the current activity is FastPayActivity. */
        @JvmStatic
        var isFastPay = false

        /** Set when the splash could not reach the server and the app runs on stored data. */
        @JvmStatic
        var offlineMode = false

        /** Set once the splash has loaded the online data; cleared in offline mode. */
        @JvmStatic
        var onlineLoaded = false

        @JvmStatic
        var isEdgeToEdge = false

        /**
         * Shows the balance and warning action buttons of the virtual-card screens and picks the
         * "_test" variants of their loading-disabled texts.
         */
        @JvmStatic
        var isTestBuild = false

        @JvmStatic
        var isDemo = false

        @JvmStatic
        var featuresEnabled = true

        @JvmStatic
        var newsEnabled = true

        /** The bills header above the trips; its close button clears it. */
        @JvmStatic
        var showBillsHeader = true

        @JvmStatic
        var pendingProfile = false

        @JvmStatic
        var pendingUpdate = false

        @JvmStatic
        var splashPrepared = false

        @JvmStatic
        var ready = false

        @JvmStatic
        var serverAvailable = false

        /**
         * When the main activity was last stopped; -1 while it is resumed. PushBridge.openFastPay
         * reads it to decide whether a payment started right after leaving the app.
         */
        @JvmStatic
        var backgroundTime = 0L

        /** The main activity is between onResume and onStop. */
        @JvmStatic
        val isForeground: Boolean
            get() = backgroundTime < 0

        /** The last state given to PushBridge.changeCardState (1 read, 2 write, 3 success, -2 error). */
        @JvmStatic
        var lastCardState = 0

        @JvmStatic
        var awaitingFastPayState = false

        @JvmStatic
        var isChangingState = false

        /** The next SELECT MF runs the card availability checks. */
        @JvmStatic
        var cardCheckRequired = true

        /** A terminal on source 1 has selected the service. */
        @JvmStatic
        var serviceSelected = false

        @JvmStatic
        var apduCompleted = false

        @JvmStatic
        var selectedCardId: String? = null

        /** Decrypted virtual cards by vid. */
        @JvmStatic
        val virtualCards = HashMap<String, Any?>()

        /** Vids whose status is being updated in the background. */
        @JvmStatic
        val registeredVids = HashSet<String>()

        /** Vids with a counted decryption error. */
        @JvmStatic
        val pendingVids = HashSet<String>()

        @JvmStatic
        fun isRuStore(): Boolean = BuildConfig.FLAVOR == "rustore"

        @JvmStatic
        fun isFdroid(): Boolean = BuildConfig.FLAVOR == "fdroid"

        @JvmStatic
        fun onMainScreenStarted() {
            ready = true
        }

        /**
         * Key material for the ctrl-magic layer of SecureSettings: a random value made once per
         * install. SecureSettings.storeCtrlMagic stores it after the ciphertext in the "ctrl-magic"
         * preference, so it is read back from there; before anything is stored a new one is made.
         */
        @JvmStatic
        @Synchronized
        fun getMagic(): String {
            cachedMagic?.let { return it }
            val stored = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("ctrl-magic", null)
            val magic = if (stored != null && stored.length > MAGIC_HEX_LENGTH) {
                stored.substring(stored.length - MAGIC_HEX_LENGTH)
            } else {
                HexCodec.toHex(ByteArray(MAGIC_HEX_LENGTH / 2).also { SecureRandom().nextBytes(it) })
            }
            cachedMagic = magic
            return magic
        }

        @JvmStatic
        @Synchronized
        fun getVirtualCard(vid: String): Any? = virtualCards[vid]

        @JvmStatic
        @Synchronized
        fun putVirtualCard(vid: String, card: Any?) {
            virtualCards[vid] = card
        }

        @JvmStatic
        @Synchronized
        fun removeVirtualCard(vid: String) {
            virtualCards.remove(vid)
        }

        @JvmStatic
        @Synchronized
        fun isRegistered(vid: String): Boolean = vid in registeredVids

        @JvmStatic
        @Synchronized
        fun registerVid(vid: String) {
            registeredVids.add(vid)
        }

        @JvmStatic
        @Synchronized
        fun unregisterVid(vid: String) {
            registeredVids.remove(vid)
        }

        @JvmStatic
        @Synchronized
        fun isPending(vid: String): Boolean = vid in pendingVids

        @JvmStatic
        @Synchronized
        fun addPendingVid(vid: String) {
            pendingVids.add(vid)
        }
    }
}
