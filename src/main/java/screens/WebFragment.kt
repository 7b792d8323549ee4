package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.ui.PayWebViewClient
import ru.cyvezo.transport.R

/**
 * The payment page of an operation the card screen created (CardNavigationFragment.showPaymentPage):
 * the acquirer's page at [url]; a bank app's link on it opens that app (PayWebViewClient). Back goes
 * through the page's history, then leaves it (CardNavigationFragment.handleBackPress).
 */
class WebFragment(val url: String? = null) : Fragment() {
    var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.issue_pay, container, false)
        webView = view.findViewById<WebView>(R.id.webview).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PayWebViewClient(this@WebFragment, 0)
            this@WebFragment.url?.let { loadUrl(it) }
        }
        return view
    }
}
