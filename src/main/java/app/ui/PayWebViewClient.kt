package app.ui

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * The pages of payments, by kind: 0 the card screen's payment page ([owner] its WebFragment), 6 the
 * page a card-info row opens in place ([owner] its ExpandableCardsAdapter). Web pages load in place;
 * on the payment page a link of any other scheme (a bank app's) is handed to that app.
 */
class PayWebViewClient(val owner: Any, val kind: Int) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        if (kind != 0 || uri.scheme == "http" || uri.scheme == "https") return false
        try {
            (owner as Fragment).startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // No app takes the link: the page stays.
        }
        return true
    }
}
