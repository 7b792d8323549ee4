/*
 * A WebViewClient that handles every link itself and never lets the WebView navigate. Inner
 * deeplinks go to DeeplinkRouter. A service deeplink that matches a visible service opens that
 * service's details and dismisses the promo dialog. Everything else, and inner links the router
 * declines, goes out as a system VIEW intent. The String overload acts only below API 24 (N) and
 * the request overload only from N on, so each tap is handled once.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesViewModel

class ServicesWebViewClient(
    val viewModel: ServicesViewModel,
    val bottomSheet: PromoDialog?
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The value returned by super is ignored; the result is always the true below.
        super.shouldOverrideUrlLoading(view, url)
        try {
            // On N and newer the framework calls the request overload, so this one does nothing
            // there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // When process returns false, the link is sent to other apps. If the current
                // activity is not a NewMainActivity, the cast throws and the outer catch drops the
                // tap.
                if (DeeplinkRouter.isInnerDeeplink(url)) {
                    val activity = App.currentActivity
                    if (!DeeplinkRouter.process(url, activity as NewMainActivity)) {
                        view.context?.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    }
                } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                    // A service matches only when its url equals the link exactly. An error while
                    // reading the list counts as no match.
                    var service: ServiceItem? = null
                    try {
                        val items = viewModel.visibleServices.value ?: emptyList()
                        for (item in items) {
                            if (url == item.url) {
                                service = item
                                break
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                    if (service != null) {
                        val activity2 = App.currentActivity
                        (activity2 as NewMainActivity).openServiceDetails(service)
                        // Passes false when dismissing the promo dialog, if there is one, after
                        // the details open.
                        bottomSheet?.dismissAndMarkViewed(false)
                    } else {
                        view.context?.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    }
                } else {
                    // If no app can handle the intent, the exception is swallowed and nothing
                    // happens.
                    view.context?.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                }
            }
        } catch (ignored: Exception) {
        }
        // True is returned even after a failure, so the WebView never loads the URL itself.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        super.shouldOverrideUrlLoading(view, request)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val url = request.url?.toString()
                // A request without a URL is ignored but still reported as handled.
                if (url != null) {
                    if (DeeplinkRouter.isInnerDeeplink(url)) {
                        val activity = App.currentActivity
                        // Same routing as the String overload: a declined inner link falls back to
                        // an external intent.
                        if (!DeeplinkRouter.process(url, activity as NewMainActivity)) {
                            view.context?.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                        }
                    } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                        var service: ServiceItem? = null
                        try {
                            val items = viewModel.visibleServices.value ?: emptyList()
                            for (item in items) {
                                if (url == item.url) {
                                    service = item
                                    break
                                }
                            }
                        } catch (ignored: Exception) {
                        }
                        if (service != null) {
                            val activity2 = App.currentActivity
                            (activity2 as NewMainActivity).openServiceDetails(service)
                            bottomSheet?.dismissAndMarkViewed(false)
                        } else {
                            view.context?.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                        }
                    } else {
                        view.context?.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    }
                }
            }
        } catch (ignored: Exception) {
        }
        return true
    }
}
