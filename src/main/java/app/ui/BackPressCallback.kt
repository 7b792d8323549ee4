package app.ui

/** The sheets' name for the back callback that closes them (kinds 0, 4, 9, 10). */
typealias BackPressCallback = BackPressDismissCallback
