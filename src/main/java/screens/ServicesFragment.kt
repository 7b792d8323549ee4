package screens

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.adapters.ServiceAdapter
import app.adapters.ServiceMenuAdapter
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.SecureSettings
import app.ui.BaseFragment
import app.ui.ChildFragmentRevealContinuation
import app.ui.DrawerBottomSheetDialogFragment
import app.ui.WebServiceHostFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.fragment.ServicesViewModel

/**
 * The Services tab: the app's own sections as menu rows (ServiceMenuAdapter) and the operator's
 * online services as the view model loads them (ServiceAdapter); a service opens its page in a
 * WebServiceHostFragment over the lists. pendingService, handed over by the activity, is opened
 * once the lists are shown (ChildFragmentRevealContinuation).
 */
class ServicesFragment(val pendingService: ServiceItem? = null) : BaseFragment() {

    val servicesViewModel: ServicesViewModel by activityViewModels()

    lateinit var lists: View
    lateinit var menuList: ListView
    lateinit var listView: ListView
    lateinit var statusView: TextView
    lateinit var progress: ProgressBar

    /** The page of the service opened over the lists. */
    @JvmField
    var host: WebServiceHostFragment? = null
    @JvmField
    var started = false

    val webClient: WebPageClient?
        get() = host?.webClient

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_services, container, false)
        lists = view.requireViewById(R.id.services_lists)
        menuList = view.requireViewById(R.id.services_menu)
        listView = view.requireViewById(R.id.services_list)
        statusView = view.requireViewById(R.id.services_status)
        progress = view.requireViewById(R.id.services_progress)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        viewLifecycleOwner.lifecycleScope.launch(block = ChildFragmentRevealContinuation(this, null) as suspend CoroutineScope.() -> Unit)
    }

    /** The menu rows, and the services as the view model has them and loads them. */
    fun loadContent() {
        val rows = listOf(
            ServiceMenuAdapter.getTransportCardItemType(), ServiceMenuAdapter.getHistoryItemType(),
            ServiceMenuAdapter.getNewsItemType(), ServiceMenuAdapter.getFaqItemType()
        )
        val menuAdapter = ServiceMenuAdapter(requireContext(), rows)
        menuAdapter.listener = { type -> openSection(type) }
        menuList.adapter = menuAdapter
        servicesViewModel.isLoading.observe(viewLifecycleOwner) { progress.visibility = if (it == true) View.VISIBLE else View.GONE }
        servicesViewModel.services.observe(viewLifecycleOwner) { services ->
            val adapter = ServiceAdapter(services)
            adapter.callback = { item -> onServiceClick(item as ServiceItem) }
            listView.adapter = adapter
            statusView.visibility = if (services.isEmpty()) View.VISIBLE else View.GONE
            statusView.text = getString(R.string.services_empty)
        }
    }

    fun onContentReady() {
        pendingService?.let { openService(it) }
    }

    private fun openSection(type: Int) {
        val activity = activity as? NewMainActivity ?: return
        when (type) {
            ServiceMenuAdapter.getTransportCardItemType() -> activity.selectTransportTab()
            ServiceMenuAdapter.getHistoryItemType() -> activity.selectMenuItem(DrawerBottomSheetDialogFragment.SELECT_HISTORY)
            ServiceMenuAdapter.getNewsItemType() -> activity.selectMenuItem(DrawerBottomSheetDialogFragment.SELECT_NEWS)
            ServiceMenuAdapter.getFaqItemType() -> activity.selectMenuItem(DrawerBottomSheetDialogFragment.SELECT_FAQ)
        }
    }

    fun onServiceClick(serviceItem: ServiceItem) {
        AppLogger.log(DeviceUtils.logger,"SERVICE_CLICK",serviceItem.name+" | "+serviceItem.icon+" | "+serviceItem.url)
        // A null or empty url only prompts login, and only when no user id is stored.
        // Otherwise the click does nothing.
        if(serviceItem.url==null || serviceItem.url!!.isEmpty()){
            if (!SecureSettings.checkUserIdStored()) {
                val activity1 = requireActivity() as NewMainActivity
                activity1.openLogin()
            }
        }else {
            // Inner deeplinks are routed inside the app; every other url goes to
            // openService.
            if(DeeplinkRouter.isInnerDeeplink(serviceItem.url)){
                val activity1 = requireActivity() as NewMainActivity
                DeeplinkRouter.process(serviceItem.url, activity1)
            }else{
                openService(serviceItem)
            }
        }
    }

    fun openService(item: ServiceItem) {
        if (item.url.isNullOrEmpty()) return
        closeWebPage()
        val page = WebServiceHostFragment(item)
        host = page
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.screen_slide_in_right, R.anim.screen_hold)
            .add(R.id.services_page_container, page, "web_service_host")
            .commitNow()
        lists.visibility = View.GONE
    }

    fun closeWebPage() {
        val page = host ?: return
        host = null
        childFragmentManager.beginTransaction().remove(page).commitNow()
        lists.visibility = View.VISIBLE
    }

    /** A service's page is open, so a card tag does not take the user away. */
    fun isBusy(): Boolean = isWebPageShown()

    fun isWebPageShown(): Boolean = host?.isAdded == true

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
