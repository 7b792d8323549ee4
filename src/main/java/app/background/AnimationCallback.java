/*
 * An Animatable2Compat animation callback that carries an integer type chosen at construction. Its
 * end handler reads that type and returns without changing any state.
 */
package app.background;

import android.graphics.drawable.Drawable;

/**
 * Animation callback whose end handler does nothing.
 */
public final class AnimationCallback extends androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback {
    public final int type;

    public AnimationCallback(int type) {
        this.type = type;
    }

    private void ignoreDrawable(Drawable drawable) {
    }

    private void ignoreDrawableEvent(Drawable drawable) {
    }

    @Override
    public final void onAnimationEnd(Drawable drawable) {
        int i = this.type;
    }
}
