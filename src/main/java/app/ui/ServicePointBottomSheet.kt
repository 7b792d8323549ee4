/*
 * Fills the service point sheet from the tag, the feature and group lists and the user's location,
 * then keeps its height within parentHeight. onCreateView sets each text and builds the grouped
 * feature list; onStart caps the height once the sheet has been laid out.
 */
package app.ui

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.geo.MapLocation
import app.settings.DeviceUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapGroup
import ru.cyvezo.transport.api.models.map.MapTag

/**
 * A service or sales point's sheet: its name, whether it is closed now, address, hours, the
 * distance from the user's location (when known) and its shown features under their groups.
 * parentHeight is the map screen's height, which the sheet does not exceed.
 */
class ServicePointBottomSheet(
    val tag: MapTag,
    val features: List<MapFeature>,
    val groups: List<MapGroup>,
    val location: MapLocation?,
    val parentHeight: Int
) : BaseBottomSheetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_service_point, container, false)
        view.findViewById<TextView>(R.id.sp_name).text = tag.name
        // The closed-now label shows only when tag.status is false.
        view.findViewById<View>(R.id.sp_status).visibility = if (tag.status) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.sp_address).text = tag.address
        view.findViewById<TextView>(R.id.sp_description).text = tag.description
        val distance = view.findViewById<TextView>(R.id.sp_distance)
        // Without a location the distance line is removed; otherwise both points become Location
        // objects for DeviceUtils.formatDistance.
        if (location == null) {
            distance.visibility = View.GONE
        } else {
            val from = Location("").apply { latitude = location.lat; longitude = location.lng }
            val to = Location("").apply { latitude = tag.lat; longitude = tag.lng }
            distance.text = getString(R.string.map_distance_format, DeviceUtils.formatDistance(from, to, requireContext()))
        }
        val featuresLayout = view.findViewById<LinearLayout>(R.id.sp_features)
        for (group in groups) {
            // A feature is listed when it belongs to the group, is marked display and its id is
            // among the tag's features; a group with none adds no heading.
            val shown = features.filter { it.group == group.id && it.display && tag.features.contains(it.id) }
            if (shown.isEmpty()) continue
            featuresLayout.addView(TextView(requireContext()).apply { text = group.name; setTextColor(0xFF757575.toInt()) })
            for (feature in shown) featuresLayout.addView(TextView(requireContext()).apply { text = feature.name })
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        val sheet = view ?: return
        // Posting waits for layout, since height is 0 before it. With parentHeight 2000, a sheet
        // of 2400 is set to 2000 and one of 1500 is left as it is; a parentHeight of 0 turns the
        // cap off.
        sheet.post {
            if (parentHeight > 0 && sheet.height > parentHeight) {
                sheet.layoutParams = sheet.layoutParams.apply { height = parentHeight }
            }
        }
    }
}
