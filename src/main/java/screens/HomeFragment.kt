package screens

import android.nfc.Tag
import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.FeatureFlags
import app.ui.NewsMenuFragment
import app.ui.RegionSelectFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.HomeFragmentViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.TicketViewModel

/**
 * The Home tab: the region and city, the city's banners and the ticket check. A link can open it
 * on an operation (operationNumber or operationId), and a service can be opened in a web page on
 * top of it. title is the city name the activity chose; refreshed is true when the activity
 * rebuilt the tab for a refresh.
 */
class HomeFragment(
    val title: String = "",
    val operationNumber: String? = null,
    val operationId: String? = null,
    val refreshed: Boolean = false
) : NewsMenuFragment() {

    /** Whether the card reader is ready (ArgRunnable kind 1); back on the reader stops it. */
    @JvmField
    var readerReady = false

    fun stopReading() {
        readerReady = false
    }

    val viewModel: HomeFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    val ticketViewModel: TicketViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    val bannersViewModel: BannersViewModel by activityViewModels()

    lateinit var mainPage: View
    lateinit var regionNameView: TextView
    lateinit var cityNameView: TextView
    lateinit var welcomeView: TextView
    lateinit var bannerList: RecyclerView
    lateinit var bannersEmptyView: TextView
    lateinit var ticketButton: Button
    lateinit var panelContainer: View
    lateinit var webView: WebView

    /** Shown by the activity while an online operation of the user is still running. */
    lateinit var waitingOperationNotificationContainer: View
    lateinit var waitingOperationText: TextView

    var webClient: WebPageClient? = null
    var notificationsFragment: NotificationsFragment? = null
    private var operationFragment: HomeOperationFragment? = null
    private var ticketFragment: HomeTicketFragment? = null
    private val bannerAdapter = BannerAdapter()

    /** The region screen over the tab (RegionSelectFragment), which RegionMapRefresher closes. */
    var overlayFragment: Fragment? = null
    var closeButton = false
    val regionMapViewModel: Lazy<RegionMapViewModel> = activityViewModels()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        mainPage = view.requireViewById(R.id.home_main_page)
        regionNameView = view.requireViewById(R.id.home_region_name)
        cityNameView = view.requireViewById(R.id.home_city_name)
        welcomeView = view.requireViewById(R.id.home_welcome)
        bannerList = view.requireViewById(R.id.home_banner_list)
        bannersEmptyView = view.requireViewById(R.id.home_banners_empty)
        ticketButton = view.requireViewById(R.id.home_ticket_button)
        panelContainer = view.requireViewById(R.id.home_panel_container)
        webView = view.requireViewById(R.id.home_web_view)
        waitingOperationNotificationContainer = view.requireViewById(R.id.home_waiting_operation)
        waitingOperationText = view.requireViewById(R.id.home_waiting_operation_text)

        cityNameView.text = title
        regionNameView.setOnClickListener { showRegionSelect() }
        bannerList.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        bannerList.adapter = bannerAdapter

        // The ticket check is offered only when the region has a ticket mode.
        ticketButton.visibility = if (FeatureFlags.appFeatures?.ticketMode.isNullOrEmpty()) View.GONE else View.VISIBLE
        ticketButton.setOnClickListener { showTicket() }

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.webViewClient = WebViewClient()
        webClient = WebPageClient(this, webView) { closeWebPage() }
        webView.webChromeClient = webClient
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.regionName.observe(viewLifecycleOwner) { name ->
            regionNameView.text = name
            regionNameView.visibility = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        viewModel.welcomeText.observe(viewLifecycleOwner) { text ->
            welcomeView.text = text
            welcomeView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        bannersViewModel.banners.observe(viewLifecycleOwner) { banners -> showBanners(banners ?: emptyList()) }
        // The note about a waiting operation is shown while the model has a text for it.
        viewModel.waitingOperationText.observe(viewLifecycleOwner) { text ->
            waitingOperationText.text = text ?: ""
            waitingOperationNotificationContainer.visibility = if (text == null) View.GONE else View.VISIBLE
        }
        viewModel.loadRegionName()
        // The activity starts the banner load with the main screen; an empty list here means it
        // found none or has not run yet.
        if (bannersViewModel.banners.value.isNullOrEmpty() && bannersViewModel.loading.value != true) {
            bannersViewModel.loadBanners()
        }

        if (FeatureFlags.isNotificationsEnabled && savedInstanceState == null) {
            val notifications = NotificationsFragment()
            notificationsFragment = notifications
            childFragmentManager.beginTransaction()
                .replace(R.id.home_notifications_container, notifications, "notifications_fragment")
                .commit()
        }

        if (!operationNumber.isNullOrEmpty() || !operationId.isNullOrEmpty()) {
            showOperation(operationNumber, operationId)
        }
    }

    private fun showBanners(banners: List<String>) {
        bannerAdapter.items = banners
        bannerAdapter.notifyDataSetChanged()
        bannerList.visibility = if (banners.isEmpty()) View.GONE else View.VISIBLE
        bannersEmptyView.visibility = if (banners.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Reloads what the tab shows, in place. */
    fun refresh() {
        viewModel.loadRegionName()
        bannersViewModel.loadBanners()
    }

    fun operationPanel(): Fragment? = operationFragment

    fun ticketPanel(): Fragment? = ticketFragment

    fun isOperationShown(): Boolean = operationFragment?.isVisible == true

    fun isTicketShown(): Boolean = ticketFragment?.isVisible == true

    fun isWebPageShown(): Boolean = view != null && webView.visibility == View.VISIBLE

    /** The tab shows its own page: no operation, ticket or web page on top. */
    /** The card reader Home runs while it checks a ticket by NFC; this Home checks typed or scanned codes only. */
    val nfcReader: TagReader? get() = null

    fun isActive(): Boolean = nfcReader != null

    /** A virtual card ready to pay from Home (HCE); the pay panel is not part of this Home. */
    fun isPaymentReady(): Boolean = false

    fun isRootPage(): Boolean = !isOperationShown() && !isTicketShown() && !isWebPageShown()

    /** Shows the state of an operation, found by its id or else by the card number. */
    fun showOperation(number: String?, id: String?) {
        closeWebPage()
        val fragment = HomeOperationFragment()
        operationFragment = fragment
        ticketFragment = null
        showPanel(fragment, "home_operation_fragment")
        viewModel.loadOperation(number, id)
    }

    fun showTicket() {
        closeWebPage()
        val fragment = HomeTicketFragment()
        ticketFragment = fragment
        operationFragment = null
        showPanel(fragment, "home_ticket_fragment")
    }

    private fun showPanel(fragment: Fragment, tag: String) {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_fade_in, R.anim.screen_fade_out)
            .replace(R.id.home_panel_container, fragment, tag)
            .commitNow()
        mainPage.visibility = View.GONE
        panelContainer.visibility = View.VISIBLE
        updateToolbar()
    }

    /** The region screen over the tab: a tap on the region's name opens it. */
    fun showRegionSelect() {
        val region = RegionSelectFragment()
        overlayFragment = region
        closeButton = false
        showPanel(region, "region_select_fragment")
        (activity as? NewMainActivity)?.setHomeAsUpEnabled(true)
    }

    /** The tab's main page again once the region screen has gone. */
    fun refreshLayout() {
        panelContainer.visibility = View.GONE
        mainPage.visibility = View.VISIBLE
        refresh()
    }

    private fun closePanel() {
        val panel = operationFragment ?: ticketFragment
        operationFragment = null
        ticketFragment = null
        if (panel != null) {
            childFragmentManager.beginTransaction().remove(panel).commitNow()
        }
        panelContainer.visibility = View.GONE
        mainPage.visibility = View.VISIBLE
        updateToolbar()
    }

    /** Opens the service's page over the tab. */
    fun openService(item: ServiceItem) {
        val url = item.url
        if (url.isNullOrEmpty()) return
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
        updateToolbar()
    }

    private fun closeWebPage() {
        if (!isWebPageShown()) return
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.clearHistory()
        webView.visibility = View.GONE
        updateToolbar()
    }

    /** Back inside the tab: the web page goes back a page, a panel closes. */
    fun handleBack() {
        if (isWebPageShown()) {
            webClient?.goBack()
        } else if (isTicketShown() || isOperationShown()) {
            closePanel()
        }
    }

    fun onFilesChosen(uris: Array<out Uri?>) {
        webClient?.onFilesChosen(uris)
    }

    fun onGeolocationPermission(allowed: Boolean) {
        webClient?.onGeolocationPermission(allowed)
    }

    fun onCameraPermissionGranted() {
        webClient?.onCameraPermissionGranted()
    }

    private fun updateToolbar() {
        val activity = activity as? NewMainActivity ?: return
        if (isRootPage()) {
            activity.updateHomeToolbar(false)
        } else {
            activity.setToolbarTitle(title, true, null, true)
        }
    }

    /** One picture per banner; the picture address is its content description. */
    inner class BannerAdapter : RecyclerView.Adapter<BannerAdapter.Holder>() {
        var items: List<String> = emptyList()

        inner class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_banner, parent, false) as ImageView)

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val url = items[position]
            holder.image.contentDescription = url
            holder.image.setImageResource(R.drawable.home_banner_placeholder)
            holder.image.tag = url
            val owner = viewLifecycleOwnerLiveData.value ?: return
            owner.lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    try {
                        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                            if (response.isSuccessful) response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) } else null
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                // The holder may have been bound to another banner meanwhile.
                if (bitmap != null && holder.image.tag == url) {
                    holder.image.setImageBitmap(bitmap)
                }
            }
        }
    }

    companion object {
        val client: OkHttpClient by lazy { OkHttpClient() }
    }
}

/** Takes a card tag held to the phone. */
fun interface TagReader {
    fun handleTag(tag: Tag?)
}
