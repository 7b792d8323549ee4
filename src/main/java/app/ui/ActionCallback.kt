package app.ui

/** The dialog's name for its ticket and scan callback (fragment first). */
typealias ActionCallback = BleTicketCallback
