package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.settings.SecureSettings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.SignupCityFragmentViewModel
import screens.CityBottomSheetDialogFragment
import screens.HomeFragment
import ru.cyvezo.transport.R

class RegionSelectFragment : BaseFragment(1) {

    var rootView: View? = null
    lateinit var logo: ImageView
    lateinit var title: TextView
    val regionMapModel: ViewModelLazy<RegionMapViewModel>
    var regionMapHost: CityBottomSheetDialogFragment? = null
    var childManager: FragmentManager? = null

    init {
        val getter = FragmentViewModelSupplierSecond(this, 3)
        lazy(LazyThreadSafetyMode.NONE, getter)
        SignupCityFragmentViewModel::class
        @Suppress("UNCHECKED_CAST")
        regionMapModel = ViewModelLazy(
            RegionMapViewModel::class,
            FragmentViewModelSupplierSecond(this, 0) as () -> ViewModelStore,
            FragmentViewModelSupplierSecond(this, 2) as () -> ViewModelProvider.Factory,
            FragmentViewModelSupplierSecond(this, 1) as () -> CreationExtras
        )
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // The view returned by super is ignored, and this fragment inflates its own layout.
        super.onCreateView(inflater, group, bundle)
        childManager = childFragmentManager
        val view = inflater.inflate(R.layout.fragment_region_select, group, false)
        // The view is inflated without attaching to group and has no parent yet, so rootView here
        // is the inflated view itself.
        rootView = view.rootView
        logo = view.findViewById(R.id.logo)
        // The logo width is a fraction of its constraint space, read from the theme config.
        // requestLayout applies it to the view that is already inflated.
        logo.setImageResource(SecureSettings.getDrawableId("logo_registration_big", null, false))
        val largeLogoParams = logo.layoutParams as ConstraintLayout.LayoutParams
        largeLogoParams.matchConstraintPercentWidth = SecureSettings.getDimen("signupBigLogoWidthPercent", null)
        logo.requestLayout()
        val citySelector = view.findViewById<ConstraintLayout>(R.id.citySelector)
        citySelector.setOnClickListener(RegionClickListener(this, 0))
        val buttonNext = view.findViewById<Button>(R.id.buttonNext)
        buttonNext.setOnClickListener(RegionClickListener(this, 1))
        title = view.findViewById(R.id.title)
        // Observers are tied to viewLifecycleOwner, so they are removed with the view and not
        // stacked when the view is recreated.
        getRegionMapViewModel().regionsData.observe(viewLifecycleOwner, RegionObserver(this, 0))
        getRegionMapViewModel().selectionData.observe(viewLifecycleOwner, RegionObserver(this, 1))
        getRegionMapViewModel().statusData.observe(viewLifecycleOwner, RegionObserver(this, 2))
        return view
    }

    fun getRegionMapViewModel(): RegionMapViewModel = regionMapModel.value as RegionMapViewModel

    /**
     * The region picked in the region sheet (RegionClickListener); -1 until one is picked. Next
     * applies it (or the view model's region) and reloads the region's data.
     */
    var selectedId = -1
    var bottomSheet: RegionBottomSheetFragment? = null
    val viewModel: RegionMapViewModel
        get() = getRegionMapViewModel()
    val root: View
        get() = requireView()
    val mFragmentManager: FragmentManager
        get() = parentFragmentManager

    /** True once the region's data has been reloaded after Next, which then asks for the city. */
    private var reloading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The regions shown in the region sheet.
        viewLifecycleOwner.lifecycleScope.launch { RegionMapLoadJob(Ref.ObjectRef(), getRegionMapViewModel()).run() }
    }

    /** RegionObserver: the region data is loading (true) or loaded (false). */
    fun onRegionLoading(loading: Boolean) {
        if (loading) {
            reloading = true
        } else if (reloading) {
            reloading = false
            showCities()
        }
    }

    /** The new region's cities; the one picked (or the only one) completes the region change. */
    private fun showCities() {
        val cities = getRegionMapViewModel().mapItems.value ?: emptyList()
        if (cities.size == 1) {
            applyRegion(cities[0])
            return
        }
        if (cities.isEmpty()) return
        val sheet = CityBottomSheetDialogFragment(ArrayList(cities), getRegionMapViewModel().selectedMapId.value ?: 0, root.height)
        regionMapHost = sheet
        sheet.onCitySelected = { applyRegion(it) }
        sheet.show(mFragmentManager, "CityBottomSheetDialogFragment")
    }

    /**
     * The chosen region and city become the activity's pending region, which it applies: the
     * region's settings are reloaded, login is asked for again where the user has no account, and
     * the app starts again at the splash.
     */
    private fun applyRegion(city: MapListItem) {
        val model = getRegionMapViewModel()
        val region = model.regionItems.value?.firstOrNull { it.id == model.selectedRegionId.value } ?: return
        val activity = requireActivity() as NewMainActivity
        activity.pendingRegion = region.id
        activity.pendingRegionGroup = region.group
        activity.pendingCity = city.id
        (parentFragment as? HomeFragment)?.let { RegionMapRefresher(it).refresh() }
        activity.applyPendingRegion()
    }
}
