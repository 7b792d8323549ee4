package ru.cyvezo.transport.activity

/**
 * The virtual-card panel of the card screen, as NewMainActivity drives it: it is stopped before the
 * splash takes over, and told when the Bluetooth permissions it asked for (request type 8) were all
 * given.
 */
interface CardPanel {
    /** Stops what the panel runs (reading, animations, dialogs). */
    fun cancel()

    fun onNotificationPermissionGranted()
}
