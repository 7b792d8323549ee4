/*
 * Touch listener that reacts when a touch ends with a y coordinate below -100 in the view's own
 * coordinates, meaning it was released more than 100 pixels above the view's top edge. It then
 * asks the FastPayFragment to request BLE permissions. Both kind values behave the same.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class SwipeDismissTouchListener implements View.OnTouchListener {
    public final int kind;
    public final FastPayFragment sheet;

    public SwipeDismissTouchListener(FastPayFragment virtualCardFragment, int i) {
        this.kind = i;
        this.sheet = virtualCardFragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.kind) {
            case 0:
                // Action 1 is MotionEvent.ACTION_UP, so only the release of the touch is checked.
                if (motionEvent.getAction() == 1) {
                    float y = motionEvent.getY();
                    FastPayFragment virtualCardFragment = this.sheet;
                    virtualCardFragment.getClass();
                    if (y - 0.0f < -100.0f) {
                        virtualCardFragment.requestBlePermissions();
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch and click
                // handling still runs.
                return false;
            default:
                if (motionEvent.getAction() == 1) {
                    float y2 = motionEvent.getY();
                    FastPayFragment virtualCardFragment2 = this.sheet;
                    virtualCardFragment2.getClass();
                    if (y2 - 0.0f < -100.0f) {
                        virtualCardFragment2.requestBlePermissions();
                    }
                }
                return false;
        }
    }
}
