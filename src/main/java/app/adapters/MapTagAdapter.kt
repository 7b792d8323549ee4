/*
 * Shows map tags as expandable cards in a RecyclerView, each with its address, optional
 * description, distance from the last known location and the tag's displayed features grouped
 * under group headings. setData replaces the tag, feature and group lists and, when a location is
 * given, sorts the tags nearest first with DistanceComparator, which reads lastLocation back from
 * this adapter. updateLocation sorts the same way, but only for the first location to arrive.
 * onBindViewHolder rebuilds each card from these lists, and selectedTags decides which cards show
 * their feature list expanded.
 */
package app.adapters

import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.DismissCallback
import ru.cyvezo.transport.App
import app.settings.DeviceUtils
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapGroup
import ru.cyvezo.transport.api.models.map.MapTag
import java.util.ArrayList
import java.util.Collections
import android.util.TypedValue

class MapTagAdapter(@JvmField val activity: FragmentActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Sorted in place by setData and updateLocation; because setData stores the caller's list
     * itself, that list's order changes too.
     */
    @JvmField
    var tags: MutableList<MapTag> = ArrayList()
    @JvmField
    var features: List<MapFeature> = ArrayList()
    @JvmField
    var groups: List<MapGroup> = ArrayList()
    /**
     * Null until a location is known; while null, no sorting happens and the distance view is
     * hidden. DistanceComparator needs it non-null.
     */
    @JvmField
    var lastLocation: Location? = null

    @JvmField
    var mapListener: DismissCallback? = null
    /**
     * Tags whose cards are shown expanded; onBindViewHolder matches them against each tag with
     * equals.
     */
    @JvmField
    val selectedTags = ArrayList<MapTag>()

    override fun getItemCount(): Int {
        return tags.size
    }

    fun setData(data: MutableList<MapTag>, dataFeatures: List<MapFeature>, dataGroups: List<MapGroup>, location: Location?) {
        tags = data
        features = dataFeatures
        lastLocation = location
        groups = dataGroups
        // With no location the given order is kept, and updateLocation can still sort later once a
        // first location arrives.
        if (location != null) {
            // A sort that throws is ignored and the list is still shown.
            try {
                Collections.sort(tags, DistanceComparator(this))
            } catch (e: Exception) {
            }
        }
        notifyDataSetChanged()
    }

    fun updateLocation(location: Location?) {
        // Acts only on the first non-null location: once lastLocation is set, later fixes are
        // ignored, so the order and the shown distances stay relative to that first fix.
        if (lastLocation == null && location != null) {
            lastLocation = location
            try {
                Collections.sort(tags, DistanceComparator(this))
            } catch (e: Exception) {
            }
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ActionCallback
        val tag = tags[position]
        viewHolder.titleView.setText(tag.name)
        // The status marker is visible only when tag.status is false.
        viewHolder.statusView.setVisibility(if (tag.status) View.GONE else View.VISIBLE)
        viewHolder.addressView.setText(tag.address)
        val description = tag.description
        if (!description.isNullOrEmpty()) {
            viewHolder.descriptionView.setText(tag.description)
            viewHolder.descriptionView.setVisibility(View.VISIBLE)
        } else {
            viewHolder.descriptionView.setVisibility(View.GONE)
        }

        // A recycled holder still holds the previous tag's labels, so they are cleared before
        // rebuilding.
        viewHolder.featuresLayout.removeAllViews()
        var groupIndex = 0

        // Groups come out in the order of groups and features in the order of features, and a
        // feature whose group is not in groups is never shown. Example: tag.features [3, 5],
        // feature 3 displayed in group 1, feature 5 with display false: only group 1's label and
        // feature 3 are added.
        for (group in groups) {
            val groupId = group.id
            val tagFeatures: List<Int> = tag.features
            val groupFeatures: MutableList<MapFeature> = ArrayList()
            val allVisibleFeatures: MutableList<MapFeature> = ArrayList()
            for (feature in features) {
                if (tagFeatures.contains(feature.id) && feature.display) {
                    allVisibleFeatures.add(feature)
                }
            }

            for (feature in allVisibleFeatures) {
                if (feature.group == groupId) {
                    groupFeatures.add(feature)
                }
            }

            if (!groupFeatures.isEmpty()) {
                val groupLabel = TextView(activity)
                groupLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.text_12sp))
                groupLabel.setTextColor(ContextCompat.getColor(App.appContext, R.color.secondary_text))
                groupLabel.setTypeface(ResourcesCompat.getFont(App.appContext, R.font.montserrat_light))
                groupLabel.setText(group.name)
                // The index counts every group, including ones without features
                groupLabel.setPadding(0, if (groupIndex == 0) 0 else DeviceUtils.dpToPx(10), 0, 0)
                viewHolder.featuresLayout.addView(groupLabel)
                for (feature in groupFeatures) {
                    val featureLabel = TextView(activity)
                    featureLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.text_14sp))
                    featureLabel.setTextColor(ContextCompat.getColor(App.appContext, R.color.primary_white_text))
                    featureLabel.setTypeface(ResourcesCompat.getFont(App.appContext, R.font.montserrat_light))
                    featureLabel.setText(feature.name)
                    viewHolder.featuresLayout.addView(featureLabel)
                }
            }
            groupIndex++
        }

        val location = lastLocation
        val distanceView = viewHolder.distanceView
        if (location == null) {
            distanceView.setVisibility(View.GONE)
        } else {
            val tagLocation = Location("")
            tagLocation.setLatitude(tag.lat)
            tagLocation.setLongitude(tag.lng)
            distanceView.setText(DeviceUtils.formatDistance(lastLocation, tagLocation, activity))
            distanceView.setVisibility(View.VISIBLE)
        }

        // Listeners are set on every bind so they carry the tag now shown. The last argument, 0
        // for the icon and 1 for the title, is passed through to MapTagClick.
        val click = MapTagClick(viewHolder, this, tag, 0)
        val anotherClick = MapTagClick(viewHolder, this, tag, 1)
        viewHolder.iconView.setOnClickListener(click)
        viewHolder.titleView.setOnClickListener(anotherClick)

        // A tag counts as expanded when it equals any entry in selectedTags.
        var expanded = false
        for (selectedTag in selectedTags) {
            if (selectedTag == tag) {
                expanded = true
                break
            }
        }

        if (expanded) {
            viewHolder.featuresLayout.setVisibility(View.VISIBLE)
            viewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.ic_round_expand_less_24))
        } else {
            viewHolder.featuresLayout.setVisibility(View.GONE)
            viewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(App.appContext, R.drawable.ic_round_expand_more_24))
            val collapsedDescription = tag.description
            if (!collapsedDescription.isNullOrEmpty()) {
                viewHolder.descriptionView.setText(tag.description)
            } else {
                viewHolder.descriptionView.setVisibility(View.GONE)
            }
        }

        viewHolder.iconView.setVisibility(View.VISIBLE)
        // With no feature labels the expand icon becomes INVISIBLE, keeping its space, so no
        // expand control is shown.
        if (viewHolder.featuresLayout.getChildCount() == 0) {
            viewHolder.iconView.setVisibility(View.INVISIBLE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Views are looked up once per holder here; onBindViewHolder only fills them.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card_map, parent, false)
        val holder = ActionCallback(view)

        holder.titleView = view.findViewById(R.id.mapTagTitle)

        holder.iconView = view.findViewById(R.id.expand)

        holder.statusView = view.findViewById(R.id.map_status)

        holder.addressView = view.findViewById(R.id.address)

        val label = view.findViewById<TextView>(R.id.mapTagLabel)

        val distance = view.findViewById<TextView>(R.id.distance)
        holder.distanceView = distance

        val desc = view.findViewById<TextView>(R.id.description)
        holder.descriptionView = desc

        val features = view.findViewById<LinearLayout>(R.id.options)
        holder.featuresLayout = features

        // Unlike the per-bind listeners, these are created once per holder and receive the holder
        // itself, with 0 for the label and 1 for the distance. The label view is not kept in the
        // holder.
        label.setOnClickListener(MapTagClickListener(this, holder, 0))

        distance.setOnClickListener(MapTagClickListener(this, holder, 1))

        return holder
    }
}
