package main

import android.view.View
import ru.cyvezo.transport.activity.NewMainActivity

/**
 * A click on the toolbar's city line: kind 0 the home title, kind 1 the subtitle. Both open the
 * city chooser when the title is clickable and the region has more than one city.
 */
class SubtitleClickListener(
    private val activity: NewMainActivity,
    private val clickable: Boolean,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            else -> {
                if (clickable && activity.cityList.size > 1) {
                    activity.showCityChooser()
                }
            }
        }
    }
}
