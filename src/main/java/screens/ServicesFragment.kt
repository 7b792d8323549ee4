package screens

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.ui.BaseFragment
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesViewModel

/**
 * The Services tab: the operator's online services; a row opens the service's page inside the
 * tab. pendingService, handed over by the activity, is opened at once.
 */
class ServicesFragment(val pendingService: ServiceItem? = null) : BaseFragment() {

    val servicesViewModel: ServicesViewModel by activityViewModels()

    lateinit var listView: ListView
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar
    lateinit var webView: WebView
    var webClient: WebPageClient? = null
    var services: List<ServiceItem> = emptyList()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_services, container, false)
        listView = view.requireViewById(R.id.services_list)
        statusView = view.requireViewById(R.id.services_status)
        progress = view.requireViewById(R.id.services_progress)
        webView = view.requireViewById(R.id.services_web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.webViewClient = WebViewClient()
        webClient = WebPageClient(this, webView) { closeWebPage() }
        webView.webChromeClient = webClient
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> openService(services[position]) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pendingService?.let { openService(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            try {
                services = servicesViewModel.cityExport.serviceRepository.loadServices()
                listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, services.map { it.name })
                statusView.visibility = if (services.isEmpty()) View.VISIBLE else View.GONE
                statusView.text = getString(R.string.services_empty)
            } catch (e: Exception) {
                statusView.visibility = View.VISIBLE
                statusView.text = getString(R.string.plain_load_failed)
            }
            progress.visibility = View.GONE
        }
    }

    fun openService(item: ServiceItem) {
        val url = item.url
        if (url.isNullOrEmpty()) return
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    private fun closeWebPage() {
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.clearHistory()
        webView.visibility = View.GONE
    }

    /** A service's page is open, so a card tag does not take the user away. */
    fun isBusy(): Boolean = isWebPageShown()

    fun isWebPageShown(): Boolean = view != null && webView.visibility == View.VISIBLE

    fun onFilesChosen(uris: Array<out Uri?>) {
        webClient?.onFilesChosen(uris)
    }

    fun onGeolocationPermission(allowed: Boolean) {
        webClient?.onGeolocationPermission(allowed)
    }

    fun onCameraPermissionGranted() {
        webClient?.onCameraPermissionGranted()
    }
}
