package app.ui

/**
 * The NFC page's steps around its read and error animations (PhoneAnimationCallback), by kind:
 * 0 the read animation ended while the card is still being read: it plays again; 1 it ended after
 * the read failed: the error shows; 2 it started: the page says the card is being read; 3 and 4 the
 * error animation ended while waiting or reading: the card waits again, or the read goes on; 5 the
 * failed read was shown long enough: the page waits for a card again; 6 the error animation started:
 * the page says what failed.
 */
class DelayedAnimationStep(private val host: ActivityHostFragment, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> CallStateUpdater(host, 20).run()
            1 -> CallStateUpdater(host, 9).run()
            2 -> CallStateUpdater(host, 3).run()
            3 -> {
                CallStateUpdater(host, 2).run()
                CallStateUpdater(host, 23).run()
            }
            4 -> {
                CallStateUpdater(host, 2).run()
                CallStateUpdater(host, 20).run()
            }
            5 -> {
                host.state = 0
                host.title.setText(ru.cyvezo.transport.R.string.card_nfc_hold_card)
                host.description.text = ""
                CallStateUpdater(host, 2).run()
                CallStateUpdater(host, 23).run()
            }
            else -> CallStateUpdater(host, 6).run()
        }
    }
}
