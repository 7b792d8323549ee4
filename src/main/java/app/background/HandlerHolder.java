package app.background;

import android.os.Handler;

/**
 * Pairs a {@link SplashFragment} with a {@link android.os.Handler}.
 */
public final class HandlerHolder {
    public final SplashFragment holder;
    public final Handler handler;

    /**
     * Takes handler first, the reverse of the field order.
     */
    public HandlerHolder(Handler handler, SplashFragment holder) {
        this.holder = holder;
        this.handler = handler;
    }
}
