package app.ui

import android.os.Bundle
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
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapDetails
import ru.cyvezo.transport.api.models.map.MapTag
import ru.cyvezo.transport.fragment.LocationFragmentViewModel

/**
 * The Map tab: the service and sales points of the current city's map. The search item of the
 * options menu shows them as a list (listView under listTopHolder), the close item hides it again;
 * the end drawer lists the map's features. A point's row shows its address and description.
 */
open class MapFragment : BaseFragment() {

    // The location view model carries the backend the maps come from.
    val locationViewModel: LocationFragmentViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    var drawerLayout: DrawerLayout? = null
    lateinit var menu: Menu
    lateinit var listView: ListView
    lateinit var listTopHolder: View
    lateinit var mapTitle: TextView
    lateinit var mapStatus: TextView
    lateinit var featureList: ListView
    lateinit var progress: ProgressBar
    var details: MapDetails? = null
    var selectedItem: MapTag? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        drawerLayout = view.requireViewById(R.id.map_drawer_layout)
        listView = view.requireViewById(R.id.map_list)
        listTopHolder = view.requireViewById(R.id.map_list_top)
        mapTitle = view.requireViewById(R.id.map_title)
        mapStatus = view.requireViewById(R.id.map_status)
        featureList = view.requireViewById(R.id.map_feature_list)
        progress = view.requireViewById(R.id.map_progress)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            selectedItem = details?.tags?.getOrNull(position)
            showSelected()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            try {
                val cityExport = locationViewModel.cityExport
                val language = cityExport.api.language
                // The map of the current city, or the region's first map when no city is set.
                var mapId = cityExport.api.cityId
                val maps = cityExport.mapRepository.getMaps(cityExport.api.regionId, language)
                if (maps.none { it.id == mapId }) mapId = maps.firstOrNull()?.id ?: 0
                val map = cityExport.mapRepository.getMap(mapId, language)
                details = map
                showMap(map)
            } catch (e: Exception) {
                mapStatus.text = getString(R.string.plain_load_failed)
            }
            progress.visibility = View.GONE
        }
    }

    private fun showMap(map: MapDetails) {
        mapTitle.text = map.name
        mapStatus.text = getString(R.string.map_points_format, map.tags.size)
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, map.tags.map { it.name })
        featureList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, map.features.map { it.name })
    }

    private fun showSelected() {
        val tag = selectedItem ?: return
        mapStatus.text = listOf(tag.name, tag.address, tag.description).filter { it.isNotEmpty() }.joinToString("\n")
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.map_menu, menu)
        this.menu = menu
        // The list starts hidden, so only the search item shows.
        menu.findItem(R.id.action_close).isVisible = false
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> showList(true)
            R.id.action_close -> showList(false)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun showList(shown: Boolean) {
        menu.findItem(R.id.action_search).isVisible = !shown
        menu.findItem(R.id.action_close).isVisible = shown
        listView.visibility = if (shown) View.VISIBLE else View.GONE
        listTopHolder.visibility = if (shown) View.VISIBLE else View.GONE
    }
}
