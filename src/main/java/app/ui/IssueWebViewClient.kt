package app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.cyvezo.transport.activity.VirtualCardIssueFragment

/**
 * The issue payment page of PayIssueFragment (kind 1): web pages load in place; a bank app's link
 * (any other scheme) is handed to that app.
 */
class IssueWebViewClient(val fragment: PayIssueFragment, val kind: Int) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        if (uri.scheme == "http" || uri.scheme == "https") return false
        if (uri.scheme == "intent") fragment.openDeepLinkUri(uri.toString()) else fragment.openDeepLink(uri)
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        (fragment.parentFragment as? VirtualCardIssueFragment)?.hideProgress()
    }
}
