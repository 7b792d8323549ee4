package app.ui

import android.location.Location
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MapTagAdapter
import app.geo.MapLocation
import app.map.GoogleMapRenderer
import app.map.MapHandle
import app.settings.DeviceUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapDetails
import ru.cyvezo.transport.api.models.map.MapTag
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import screens.CityBottomSheetDialogFragment

/**
 * The Map tab: the service and sales points of the selected city's map as markers on the map,
 * which the SDK hands over ready (mapReadyCallback); a tap on a marker opens the point's sheet. The
 * search item of the options menu shows the points as a list sorted by the distance from the
 * user's location, the close item hides it; the filter item opens the end drawer with the map's
 * features, which filter the points. The title opens the city chooser. The camera stays within
 * the points' bounds, between minZoom and maxZoom.
 */
open class MapFragment : BaseInjectFragment() {

    @Suppress("UNCHECKED_CAST")
    val viewModel: MapFragmentViewModel by ViewModelLazy(
        MapFragmentViewModel::class,
        FragmentViewModelSupplier(this, 0) as () -> ViewModelStore,
        FragmentViewModelSupplier(this, 2) as () -> ViewModelProvider.Factory,
        FragmentViewModelSupplier(this, 1) as () -> CreationExtras
    )
    val regionMapViewModel: RegionMapViewModel by activityViewModels()

    var drawerLayout: DrawerLayout? = null
    lateinit var menu: Menu
    lateinit var root: View
    lateinit var listView: RecyclerView
    lateinit var listTopHolder: View
    lateinit var mapTitle: TextView
    lateinit var mapStatus: TextView
    lateinit var featureList: ListView
    lateinit var progress: ProgressBar
    lateinit var adapter: MapTagAdapter

    /** Where the SDK hands the ready map, wrapped in a MapHandle. */
    val mapReadyCallback: (Any?) -> Any = MapCallback(this, 0)
    var mapHandle: MapHandle? = null
    var mapReady = false
    private val mapController = MapController(this)

    /** True while the my-location layer is active. */
    @JvmField
    var isActivated = false
    var citySelected = false
    var selectedItem: MapTag? = null
    var servicePointSheet: ServicePointBottomSheet? = null

    /** The user's last location fix. */
    var lastLocation: Location? = null
    var location: MapLocation? = null

    val zoom = 16f
    val minZoom = 9f
    val maxZoom = 18f

    val mFragmentManager: FragmentManager
        get() = parentFragmentManager

    /** The Google map and its cluster renderer, when the renderer is Google's. */
    val googleMap: GoogleMap?
        get() = (mapHandle?.map as? GoogleMapRenderer)?.googleMap
    val clusterRenderer: DefaultClusterRenderer<MapTag>?
        get() = (mapHandle?.map as? GoogleMapRenderer)?.clusterRenderer
    val defaultIcon: BitmapDescriptor?
        get() = (mapHandle?.map as? GoogleMapRenderer)?.defaultIcon

    fun getMapController(): MapController = mapController

    fun mapViewModel(): MapFragmentViewModel = viewModel

    fun getMapViewModel(): MapFragmentViewModel = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        drawerLayout = view.requireViewById(R.id.map_drawer_layout)
        root = view.requireViewById(R.id.map_root)
        listView = view.requireViewById(R.id.map_list)
        listTopHolder = view.requireViewById(R.id.map_list_top)
        mapTitle = view.requireViewById(R.id.map_title)
        mapStatus = view.requireViewById(R.id.map_status)
        featureList = view.requireViewById(R.id.map_feature_list)
        progress = view.requireViewById(R.id.map_progress)
        adapter = MapTagAdapter(requireActivity())
        adapter.mapListener = MapCallback(this, 1)
        listView.layoutManager = LinearLayoutManager(requireContext())
        listView.adapter = adapter
        mapTitle.setOnClickListener { showCities() }
        featureList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val feature = filterFeatures()[position]
            if (featureList.isItemChecked(position)) viewModel.addFeature(feature) else viewModel.removeFeature(feature)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model lives with the activity: a map it loaded before may be of another region
        // or city, so it loads again.
        val loadedBefore = viewModel.mapItem.value != null || viewModel.mapFailed.value == true
        showLoading()
        viewModel.mapItem.observe(viewLifecycleOwner) { showMap(it) }
        viewModel.mapFailed.observe(viewLifecycleOwner) { failed ->
            if (failed == true) {
                hideLoading()
                mapStatus.text = getString(R.string.plain_load_failed)
            }
        }
        viewModel.cityLiveData.observe(viewLifecycleOwner) { (it as? Location)?.let { fix -> onLocation(fix) } }
        viewModel.locationData.observe(viewLifecycleOwner) { (it as? Location)?.let { fix -> onLocation(fix) } }
        if (loadedBefore) viewModel.refresh()
        if (savedInstanceState == null) {
            val map = SupportMapFragment.newInstance()
            childFragmentManager.beginTransaction().replace(R.id.map_container, map, "map_renderer").commitNow()
            map.getMapAsync { googleMap -> mapReadyCallback(MapHandle(GoogleMapRenderer(requireContext(), googleMap))) }
        } else {
            (childFragmentManager.findFragmentByTag("map_renderer") as? SupportMapFragment)
                ?.getMapAsync { googleMap -> mapReadyCallback(MapHandle(GoogleMapRenderer(requireContext(), googleMap))) }
        }
    }

    /** The city's map on the map, in the title and the list; null while it loads. */
    fun showMap(map: MapDetails?) {
        if (map == null) return
        hideLoading()
        mapTitle.text = map.name
        mapStatus.text = if (map.tags.isEmpty()) getString(R.string.map_no_points) else getString(R.string.map_points_format, map.tags.size)
        val features = filterFeatures(map)
        featureList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice, features.map { it.name })
        val selected = viewModel.features.value ?: emptyList()
        features.forEachIndexed { i, feature -> featureList.setItemChecked(i, selected.any { it.id == feature.id }) }
        if (listView.visibility == View.VISIBLE) adapter.setData(map.tags.toMutableList(), map.features, map.groups, lastLocation)
        val renderer = mapHandle?.map ?: return
        renderer.setMarkers(map.tags)
        if (map.tags.isEmpty()) return
        val builder = LatLngBounds.builder()
        for (tag in map.tags) builder.include(com.google.android.gms.maps.model.LatLng(tag.lat, tag.lng))
        val bounds = builder.build()
        renderer.setCameraLimits(bounds, minZoom, maxZoom)
        if (googleMap != null) {
            root.post(MapBoundsRunnable(this, bounds, DeviceUtils.dpToPx(48), 0, 0))
        } else {
            renderer.moveCamera(MapLocation(bounds.center.latitude, bounds.center.longitude), minZoom + 3, false, null)
        }
    }

    private fun filterFeatures(map: MapDetails? = viewModel.mapItem.value) = map?.features?.filter { it.filter } ?: emptyList()

    fun onLocation(fix: Location) {
        lastLocation = fix
        location = MapLocation(fix.latitude, fix.longitude)
        adapter.updateLocation(fix)
        mapController.show(fix)
    }

    /** The camera onto lat and lng at zoom; callback hears when it is there. */
    fun moveCamera(lat: Double, lng: Double, zoom: Float, callback: GoogleMap.CancelableCallback?) {
        val handle = mapHandle ?: return
        handle.map.moveCamera(MapLocation(lat, lng), zoom, true, callback ?: googleMap?.let { ZoomClampCallback(this) })
    }

    /** Back to the plain map: the point's sheet and the list close. */
    fun resetState() {
        servicePointSheet?.dismiss()
        servicePointSheet = null
        if (this::menu.isInitialized) showList(false)
    }

    fun showLoading() {
        progress.visibility = View.VISIBLE
    }

    fun hideLoading() {
        progress.visibility = View.GONE
    }

    /** The region's cities; the chosen one becomes the map's city. */
    private fun showCities() {
        val cities = regionMapViewModel.mapItems.value ?: return
        if (cities.size < 2) return
        val sheet = CityBottomSheetDialogFragment(ArrayList(cities), viewModel.cityId.value ?: 0, root.height)
        val select = MapTagActionSupplier(this, 0)
        sheet.onCitySelected = { select(it) }
        sheet.show(mFragmentManager, "CityBottomSheetDialogFragment")
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.map_menu, menu)
        this.menu = menu
        // The list starts hidden, so only the search and filter items show.
        menu.findItem(R.id.action_close).isVisible = false
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> showList(true)
            R.id.action_close -> showList(false)
            R.id.action_filter -> drawerLayout?.openDrawer(Gravity.END, false)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The points list, sorted by the distance from the last location fix, over the map. */
    fun showList(shown: Boolean) {
        menu.findItem(R.id.action_search).isVisible = !shown
        menu.findItem(R.id.action_close).isVisible = shown
        listView.visibility = if (shown) View.VISIBLE else View.GONE
        listTopHolder.visibility = if (shown) View.VISIBLE else View.GONE
        val map = viewModel.mapItem.value
        if (shown && map != null) adapter.setData(map.tags.toMutableList(), map.features, map.groups, lastLocation)
    }
}
