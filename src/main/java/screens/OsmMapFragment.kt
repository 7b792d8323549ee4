package screens

import app.ui.MapFragment

/**
 * The Map tab of the builds without Google services (F-Droid): the same points, list and drawer as
 * MapFragment.
 */
class OsmMapFragment : MapFragment()
