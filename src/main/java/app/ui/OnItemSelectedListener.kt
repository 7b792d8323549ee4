package app.ui

/** A selectable list's listener: it gets the picked row's item. */
typealias OnItemSelectedListener = (Any?) -> Unit
