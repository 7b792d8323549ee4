package app.ui.listeners

/** The shield over a number that cannot be edited takes its taps (NoOpClickListener). */
typealias ShieldClickListener = app.background.NoOpClickListener
