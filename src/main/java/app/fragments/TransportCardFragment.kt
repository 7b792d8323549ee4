package app.fragments

/** The Transport tab, under the package the dispatchers import it from. */
typealias TransportCardFragment = app.background.CardNavigationFragment
