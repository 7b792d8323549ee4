/*
 * A delayed check for NewMainActivity. While the action bar is not updated, a missing or unready
 * home reader triggers a retry in 500 ms. Once the reader is ready, or once the bar is updated,
 * another update is scheduled in 1500 ms unless NFC auto-register is on.
 */
package app.background;

import screens.HomeFragment;

import ru.cyvezo.transport.activity.NewMainActivity;

public final class NewMainDelayedRunnable implements Runnable {
    public final long delay;
    public final NewMainActivity activity;

    public NewMainDelayedRunnable(NewMainActivity activity, long delay) {
        this.activity = activity;
        this.delay = delay;
    }

    @Override
    public final void run() {
        NewMainActivity activity = this.activity;
        // Any exception is swallowed, so a check that fails ends without scheduling another.
        try {
            if (!activity.actionBarUpdated) {
                HomeFragment homeFragment = activity.getHomeFragment();
                if (homeFragment == null || !homeFragment.readerReady) {
                    // Not ready on the second attempt: stop the reader instead of checking again
                    if (delay == 500L) {
                        activity.disableReaderMode();
                        activity.setNfcAutoRegister(true);
                        return;
                    }
                    activity.postDelayedUpdate(500L); // check again in 500ms
                    return;
                }
            }
            if (!activity.getNfcAutoRegister()) {
                activity.postDelayedUpdate(1500L);
            }
        } catch (Exception e) {
        }
    }
}
