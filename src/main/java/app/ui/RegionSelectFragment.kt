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
import app.settings.ThemeConfig
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.cyvezo.transport.fragment.SignupCityFragmentViewModel

class RegionSelectFragment : BaseFragment(1) {

    var rootView: View? = null
    lateinit var logo: ImageView
    lateinit var title: TextView
    val regionMapModel: ViewModelLazy<RegionMapViewModel>
    var regionMapHost: CityMapView? = null
    var childManager: FragmentManager? = null

    init {
        val getter = ViewModelFactoryArg(this, 3)
        lazy(LazyThreadSafetyMode.NONE, LazyInit(getter, 1))
        SignupCityFragmentViewModel::class
        regionMapModel = ViewModelLazy(
            RegionMapViewModel::class,
            ViewModelFactoryArg(this, 0),
            ViewModelFactoryArg(this, 2),
            ViewModelFactoryArg(this, 1)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // The view returned by super is ignored, and this fragment inflates its own layout.
        super.onCreateView(inflater, group, bundle)
        childManager = childFragmentManager
        val view = inflater.inflate(2131558526, group, false)
        // The view is inflated without attaching to group and has no parent yet, so rootView here
        // is the inflated view itself.
        rootView = view.rootView
        logo = view.findViewById(2131362430)
        // The logo width is a fraction of its constraint space, read from the theme config.
        // requestLayout applies it to the view that is already inflated.
        logo.setImageResource(ThemeConfig.drawableId(6, "logo_registration_big", null, false))
        val largeLogoParams = logo.layoutParams as ConstraintLayout.LayoutParams
        largeLogoParams.matchConstraintPercentWidth = ThemeConfig.percentValue("signupBigLogoWidthPercent", null)
        logo.requestLayout()
        val citySelector = view.findViewById<ConstraintLayout>(2131362853)
        citySelector.setOnClickListener(RegionClickListener(this, 0))
        val buttonNext = view.findViewById<Button>(2131362054)
        buttonNext.setOnClickListener(RegionClickListener(this, 1))
        title = view.findViewById(2131362855)
        // Observers are tied to viewLifecycleOwner, so they are removed with the view and not
        // stacked when the view is recreated.
        getRegionMapViewModel().regionsData.observe(viewLifecycleOwner, RegionObserver(this, 0))
        getRegionMapViewModel().selectionData.observe(viewLifecycleOwner, RegionObserver(this, 1))
        getRegionMapViewModel().statusData.observe(viewLifecycleOwner, RegionObserver(this, 2))
        return view
    }

    fun getRegionMapViewModel(): RegionMapViewModel = regionMapModel.value as RegionMapViewModel
}
