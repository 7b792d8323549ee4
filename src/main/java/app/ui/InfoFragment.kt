/*
 * Shows info HTML in a WebView. The markup comes from the activity-scoped InfoViewModel's city
 * export, converted for the saved language, passed through WebViewHelper.formatHtmlData, and
 * loaded with the app's asset folder as base URL, so relative resources resolve there. It then
 * asks the host NewMainActivity to refresh user state and enables the options menu.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.activityViewModels
import app.settings.DeviceUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel
import ru.cyvezo.transport.utils.WebViewHelper

class InfoFragment : BaseFragment() {

    val infoViewModel: InfoViewModel by activityViewModels()
    val servicesViewModel: ServicesViewModel by activityViewModels()

    lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val fragmentView: View = inflater.inflate(R.layout.fragment_info, container, false)
        webView = fragmentView.findViewById<View>(R.id.web_view) as WebView
        // Text zoom is fixed at 100% so the system font scale does not enlarge the page; size 15
        // applies where the HTML sets none.
        webView.settings.textZoom = 100
        webView.webViewClient = InfoWebViewClient(this, 0)

        val websettings: WebSettings = webView.settings
        websettings.defaultFontSize = 15

        val viewModel = infoViewModel
        var htmlText = ""
        // If reading or converting the export fails, htmlText stays empty and that empty string is
        // still formatted and loaded.
        try {
            val tagHelper = viewModel.cityExport.tagHelper
            val language = DeviceUtils.savedLanguage
            htmlText = tagHelper.convert(language)
        } catch (e: Exception) {
        }

        val formattedHtml = WebViewHelper.formatHtmlData(htmlText)
        webView.loadDataWithBaseURL("file:///android_asset/", formattedHtml, "text/html", "UTF-8", null)

        val main = activity as NewMainActivity?
        main!!.refreshUserState()

        setHasOptionsMenu(true)
        return fragmentView
    }
}
