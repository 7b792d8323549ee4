package app.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.activityViewModels
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesViewModel
import screens.ServicesFragment
import screens.WebPageClient

/**
 * The page of one online service, over the Services tab's lists: links go to the app or the
 * browser (ServicesWebViewClient), file choosing, location and camera go through WebPageClient.
 */
class WebServiceHostFragment() : BaseFragment() {

    /** The service is kept in the arguments, so that the system can re-create the page. */
    constructor(item: ServiceItem) : this() {
        arguments = Bundle().apply { putString("name", item.name); putInt("icon", item.icon); putString("url", item.url) }
    }

    val item: ServiceItem
        get() = requireArguments().run { ServiceItem(getString("name")!!, getInt("icon"), getString("url")) }

    val servicesViewModel: ServicesViewModel by activityViewModels()

    lateinit var webView: WebView
    var webClient: WebPageClient? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.webViewClient = ServicesWebViewClient(servicesViewModel, null)
        webClient = WebPageClient(this, webView) { (requireParentFragment() as ServicesFragment).closeWebPage() }
        webView.webChromeClient = webClient
        webView.loadUrl(item.url!!)
        return webView
    }
}
