package app.geo;

/**
 * A point on the map in degrees: a cluster's centre, a tap on the map, or the user's location
 * that the map screen hands to a point's sheet.
 */
public final class MapLocation {
    private final double lat;
    private final double lng;

    public MapLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
