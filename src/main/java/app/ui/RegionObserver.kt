package app.ui

import androidx.lifecycle.Observer

/**
 * The region screen's observers of RegionMapViewModel: kind 0 the regions (the region sheet can
 * open once there are some), kind 1 the selected region's name (the title), kind 2 the loading of
 * the region's data.
 */
class RegionObserver(val fragment: RegionSelectFragment, val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> fragment.rootView?.findViewById<android.view.View>(2131362853)?.isEnabled = !(value as List<*>?).isNullOrEmpty()
            1 -> if (!(value as String?).isNullOrEmpty()) fragment.title.text = value as String
            else -> fragment.onRegionLoading(value == true)
        }
    }
}
