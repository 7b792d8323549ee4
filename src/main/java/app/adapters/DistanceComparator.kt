package app.adapters

import android.location.Location
import ru.cyvezo.transport.api.models.map.MapTag
import java.util.Comparator

class DistanceComparator(@JvmField val owner: MapTagAdapter) : Comparator<MapTag> {

    /**
     * Tags nearer to owner.lastLocation sort first. lastLocation must be non-null here, or the !!
     * throws. Equal distances return 0.
     */
    override fun compare(a1: MapTag, a2: MapTag): Int {
        val location1 = Location("")
        location1.setLongitude(a1.lng)
        location1.setLatitude(a1.lat)

        val location2 = Location("")
        location2.setLongitude(a2.lng)
        location2.setLatitude(a2.lat)

        return owner.lastLocation!!.distanceTo(location1).compareTo(
                   owner.lastLocation!!.distanceTo(location2))
    }
}
