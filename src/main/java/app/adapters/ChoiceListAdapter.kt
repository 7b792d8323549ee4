package app.adapters

import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.AndroidUtils
import ru.cyvezo.transport.App
import ru.cyvezo.transport.R

/**
 * A list of choices (items, strings) with the chosen one (title) checked; a tapped row hands its
 * choice to callback. CardListAdapter2 merged it as its type 2.
 */
class ChoiceListAdapter(val title: String?, val items: ArrayList<*>) : RecyclerView.Adapter<ValueViewHolder>() {

    var callback: ((Any?) -> Unit)? = null

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ValueViewHolder {
        val view = AndroidUtils.inflate(parent, "parent", R.layout.item_response_code, parent, false)
        val holder = ValueViewHolder(view).apply {
            label = view.findViewById(R.id.cardValue)
            checkIcon = view.findViewById(R.id.checkIcon)
            container = view.findViewById(R.id.response_code_container)
        }
        view.setOnClickListener { callback?.invoke(items[holder.adapterPosition]) }
        return holder
    }

    override fun onBindViewHolder(holder: ValueViewHolder, position: Int) {
        val h = holder
        val payloadList = items
        val item = payloadList[position] as String
        h.label.setText(item)
        // INVISIBLE keeps the icon's space, so labels stay aligned whether or not they are
        // checked.
        h.checkIcon.visibility =
            if (item == title) View.VISIBLE else View.INVISIBLE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val lastItem = payloadList.size - 1
            val container = h.container
            if (position == lastItem) {
                var navBarHeight = 0
                try {
                    val activity = App.currentActivity!!
                    val insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView())!!
                    navBarHeight = insets.getInsets(7).bottom
                } catch (_: Exception) {
                }
                container.setPadding(0, 0, 0, navBarHeight)
            } else {
                container.setPadding(0, 0, 0, 0)
            }
        }
    }
}
