package app.cards

/** The wallet list's name for the click dispatcher (row position, kind, adapter). */
internal typealias IndexedClickListener = app.ui.ClickDispatcher
