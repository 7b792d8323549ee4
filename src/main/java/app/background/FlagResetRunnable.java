/*
 * A Runnable that clears one flag on a FastPayActivity when it runs: type 0 clears loading, and
 * any other type clears pending.
 */
package app.background;

import ru.cyvezo.transport.activity.FastPayActivity;

public final class FlagResetRunnable implements Runnable {
    public final int type;
    public final FastPayActivity activity;

    public FlagResetRunnable(FastPayActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                activity.loading = false;
                break;
            default:
                activity.pending = false;
                break;
        }
    }
}
