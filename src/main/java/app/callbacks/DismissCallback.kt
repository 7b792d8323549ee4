package app.callbacks

/** A list's callback to its screen: it gets the row's item (a map point for MapTagAdapter). */
typealias DismissCallback = (Any?) -> Any
