package main

import ru.cyvezo.transport.activity.NewMainActivity

/**
 * NewMainActivity.postDelayedUpdate's poll for a ready home tab. [delay] is the wait that scheduled
 * this run; [RETRY_MS] marks the retry after a miss. While the home tab is on screen the poll goes
 * on every [REPEAT_MS]; a miss is checked once more after [RETRY_MS], and a second miss stops the
 * NFC reader (disableReaderMode) and ends the poll. Any exception ends it too.
 */
class DelayedRunnable(val activity: NewMainActivity, val delay: Long) : Runnable {

    override fun run() {
        try {
            val home = activity.homeFragment
            if (home == null || !home.isVisible) {
                if (delay == RETRY_MS) {
                    activity.disableReaderMode()
                    return
                }
                activity.postDelayedUpdate(RETRY_MS)
                return
            }
            activity.postDelayedUpdate(REPEAT_MS)
        } catch (e: Exception) {
        }
    }

    companion object {
        const val RETRY_MS = 500L
        const val REPEAT_MS = 1500L
    }
}
