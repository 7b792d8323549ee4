/*
 * Hosts the payment web page for virtual card issuance inside a parent VirtualCardIssueFragment
 * and hands off to external apps through deep links. onCreateView configures the WebView, asks the
 * parent to show progress and loads the URL from the shared issue operation; failures go to the
 * parent's showError. After a deep link starts an activity, returnedFromDeeplink makes onResume
 * schedule a delayed check that reports an error unless the fragment pauses first. The Hilt
 * plumbing mirrors BaseInjectFragment.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.events.CardEvents
import app.issue.CardIssueEvent
import app.settings.AppLogger
import app.settings.DeviceUtils
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.hilt.internal.Preconditions
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.activity.VirtualCardIssueFragment
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import java.net.URISyntaxException

class PayIssueFragment : Fragment(), GeneratedComponentManager<Any> {

    var webView: WebView? = null
    private val viewModel: SharedVirtualCardIssueViewModel by activityViewModels()
    private val virtualCardViewModel: VirtualCardViewModel by activityViewModels()
    val finishPage = "finish.html"

    /**
     * Caches the browser query made in excludeKnownBrowsers. It stays null until the first call
     * and is then reused for the fragment's lifetime.
     */
    var browserApps: MutableList<ResolveInfo>? = null
    /**
     * Set only after openDeepLinkUri starts an activity. The delayed return check clears it once
     * it has reported the error.
     */
    var returnedFromDeeplink = false
    /**
     * Main-looper handler for the return check. onPause clears all of its callbacks, so a pending
     * check is dropped when the fragment pauses.
     */
    private val returnCheckHandler = Handler(Looper.getMainLooper())

    val componentLock = Any()
    @Volatile
    var componentManager: FragmentComponentManager? = null
    var contextWrapper: ContextWrapper? = null
    var injected = false
    var contextReady = false

    fun getSharedViewModel(): SharedVirtualCardIssueViewModel {
        return this.viewModel
    }

    /**
     * Runs on the fragment's lifecycle scope, and does nothing if webView is null at that point.
     */
    fun loadPaymentUrl(str: String) {
        lifecycleScope.launch {
            webView?.loadUrl(str)
        }
    }

    /**
     * Posts a CardIssueEvent with the current operation ID and value before starting the activity.
     * If the operation value is null, the call throws inside the try, so no activity starts, the
     * deeplink-operation key is removed and false is returned.
     */
    fun openDeepLink(uri: Uri): Boolean {
        val logger = DeviceUtils.logger
        AppLogger.log(logger, "MURL", "URI:$uri")
        val intent = Intent().apply { this.data = uri }
        var success = false
        try {
            val svm = getSharedViewModel()
            CardEvents.post(CardIssueEvent(svm.issueOperationID, svm.issueOperationLiveData.value!!))
            startActivity(intent)
            success = true
        } catch (_: Exception) {
            AppLogger.log(logger, "DEEPLINK", "payException")
            val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.remove("deeplink-operation")
            // commit writes synchronously, so the key is gone before the method returns.
            editor.commit()
        }
        return success
    }

    /**
     * Unlike openDeepLink, this posts no event and returns nothing. Parse errors propagate as
     * URISyntaxException. A failed launch removes deeplink-operation and leaves
     * returnedFromDeeplink false.
     */
    @Throws(URISyntaxException::class)
    fun openDeepLinkUri(str: String) {
        val logger = DeviceUtils.logger
        AppLogger.log(logger, "MURL", "URI:$str")
        val intent = Intent.parseUri(str, 1).apply {
            flags = 1024
        }
        try {
            startActivity(intent)
            returnedFromDeeplink = true
        } catch (_: Exception) {
            AppLogger.log(logger, "DEEPLINK", "payException")
            val editor = App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.remove("deeplink-operation")
            editor.commit()
        }
    }

    /**
     * Builds the Hilt wrapper once from the base context. contextReady keeps the flag check so
     * getContext can go on returning the wrapper after detach.
     */
    fun initContextWrapper() {
        if (contextWrapper == null) {
            val context = super.getContext()
            contextWrapper = FragmentComponentManager.createContextWrapper(context, this)
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    /**
     * The lock is taken only while componentManager is still null. The second check inside it
     * stops two threads from building separate managers.
     */
    override fun generatedComponent(): Any {
        if (componentManager == null) {
            synchronized(componentLock) {
                if (componentManager == null) {
                    componentManager = FragmentComponentManager(this)
                }
            }
        }
        return componentManager!!.generatedComponent()
    }

    /**
     * Returns null before attach unless contextReady is set; otherwise it returns the wrapper, not
     * the raw base context.
     */
    override fun getContext(): Context? {
        if (super.getContext() == null && !contextReady) {
            return null
        }
        initContextWrapper()
        return contextWrapper
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initContextWrapper()
        // The injected flag limits the component lookup to one per instance, even though both
        // onAttach overloads can run.
        if (!injected) {
            injected = true
            (generatedComponent() as PayIssueComponent).javaClass
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        AppLogger.log(DeviceUtils.logger, "PAY ISSUE", "ONCreateView")
        super.onCreateView(layoutInflater, viewGroup, bundle)
        val lay = layoutInflater.inflate(R.layout.issue_pay, viewGroup, false)
        // A failure while setting up the WebView is reported to the parent, but the method still
        // goes on to show progress and load the URL.
        try {
            webView = lay.findViewById(R.id.webview)
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.domStorageEnabled = true
            webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
            webView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webView!!.settings.textZoom = 100
            webView!!.webViewClient = IssueWebViewClient(this, 1)
        } catch (e: Exception) {
            (requireParentFragment() as VirtualCardIssueFragment).showError(e)
        }

        (requireParentFragment() as VirtualCardIssueFragment).showProgress()
        try {
            // The operation value and its url must both be non-null. If either is null, this
            // throws and the parent shows the error, after progress was already shown.
            loadPaymentUrl(getSharedViewModel().issueOperationLiveData.value!!.url!!)
        } catch (e: Exception) {
            (requireParentFragment() as VirtualCardIssueFragment).showError(e)
        }
        return lay
    }

    override fun onGetLayoutInflater(bundle: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(bundle)
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    override fun onResume() {
        super.onResume()
        // Each resume schedules a fresh check, because onPause dropped the previous one.
        if (returnedFromDeeplink) {
            scheduleReturnCheck()
        }
    }

    override fun onPause() {
        returnCheckHandler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    /**
     * Hides the parent's progress, then waits 5000 ms. If the fragment still has an activity, it
     * reports a generic error to the parent and clears returnedFromDeeplink; otherwise it re-posts
     * itself for another 5000 ms. Example: resuming at t=0 and staying in the foreground shows the
     * error at t=5s, unless onPause runs first.
     */
    fun scheduleReturnCheck() {
        try {
            (requireParentFragment() as VirtualCardIssueFragment).hideProgress()
            val mainHandler = returnCheckHandler
            mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    try {
                        if (activity != null) {
                            (parentFragment as VirtualCardIssueFragment).showError(Exception())
                            returnedFromDeeplink = false
                        } else {
                            mainHandler.postDelayed(this, 5000L)
                        }
                    } catch (_: Exception) {
                    }
                }
            }, 5000L)
        } catch (_: Exception) {
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // On VANILLA_ICE_CREAM and later, pads bottom_navigation2 by the system-bar bottom inset
        // of App.currentActivity. It falls back to 0 when the insets are missing or the lookup
        // throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val bottomNavigationView: View = view.findViewById(R.id.bottom_navigation2)
                bottomNavigationView.setPadding(0, 0, 0, try {
                    ViewCompat.getRootWindowInsets(App.currentActivity!!.window.decorView)
                        ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
                } catch (_: Exception) {
                    0
                })
            } catch (_: Exception) {
            }
        }
    }

    /**
     * If a wrapper already exists, the new activity must be the one it was built from, or
     * checkState throws. The same wrapper and one-time injection steps as in onAttach(Context)
     * then run.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val wrapper = contextWrapper
        Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.")
        initContextWrapper()
        if (!injected) {
            injected = true
            (generatedComponent() as PayIssueComponent).javaClass
        }
    }

    companion object {

        /**
         * Returns the entries of resolveInfos whose package is not among the apps that answer an
         * https VIEW intent. That query runs once per fragment and is cached in browserApps.
         * Example: given a browser package and a payment app package, only the payment app entry
         * is returned. An entry whose package lookup throws is dropped.
         */
        fun excludeKnownBrowsers(payIssueFragment: PayIssueFragment, resolveInfos: List<ResolveInfo>): ArrayList<ResolveInfo> {
            val result = ArrayList<ResolveInfo>()
            val intent = Intent("android.intent.action.VIEW", "https://cards.example/".toUri())
            if (payIssueFragment.browserApps == null) {
                payIssueFragment.browserApps = payIssueFragment.requireContext().packageManager.queryIntentActivities(intent, 0)
            }
            val browserApps = payIssueFragment.browserApps ?: listOf()
            for (resolveInfo in resolveInfos) {
                try {
                    val str = resolveInfo.activityInfo.applicationInfo.packageName
                    var knownBrowser = false
                    for (resolveInfoBrowsers in browserApps) {
                        // A null or empty package name never counts as a browser, so such an entry
                        // is kept.
                        if (!str.isNullOrEmpty() && str == resolveInfoBrowsers.activityInfo.applicationInfo.packageName) {
                            knownBrowser = true
                        }
                    }

                    if (!knownBrowser) {
                        result.add(resolveInfo)
                    }
                } catch (_: Exception) {
                }
            }

            return result
        }
    }
}
