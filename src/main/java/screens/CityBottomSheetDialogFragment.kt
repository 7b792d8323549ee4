package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.ui.BaseBottomSheetFragment
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapListItem

/**
 * The city chooser of the home title: the region's cities, the current one (id city) marked. A tap
 * hands the city to onCitySelected and closes the sheet. sheetHeight is the content height of the
 * activity, which the sheet does not exceed.
 */
class CityBottomSheetDialogFragment(
    val cities: ArrayList<MapListItem> = ArrayList(),
    val city: Int = 0,
    val sheetHeight: Int = 0
) : BaseBottomSheetFragment() {

    var onCitySelected: ((MapListItem) -> Unit)? = null

    lateinit var titleView: TextView
    lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_city, container, false)
        titleView = view.requireViewById(R.id.city_sheet_title)
        listView = view.requireViewById(R.id.city_sheet_list)
        val rows = cities.map { item -> if (item.id == city) getString(R.string.city_sheet_selected_format, item.name) else item.name }
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            onCitySelected?.invoke(cities[position])
            dismiss()
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // The sheet never grows over the activity's content area.
        val sheet = view ?: return
        if (sheet.isLaidOut) {
            capHeight(sheet)
        } else {
            sheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    capHeight(v)
                }
            })
        }
    }

    private fun capHeight(sheet: View) {
        if (sheetHeight > 0 && sheet.height > sheetHeight) {
            sheet.layoutParams = sheet.layoutParams.apply { height = sheetHeight }
        }
    }
}
