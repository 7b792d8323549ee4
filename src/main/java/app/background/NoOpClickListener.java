/*
 * Handles a click by returning without changing any state. Every branch, for type 0, 1, 2 or any
 * other value, ends at once, and type is the only field.
 */
package app.background;

import android.view.View;

import ru.cyvezo.transport.activity.NewMainActivity;

public final class NoOpClickListener implements View.OnClickListener {
    public final int type;

    public NoOpClickListener(int type) {
        this.type = type;
    }

    private void ignoreClick(View view) {
    }

    @Override
    public final void onClick(View view) {
        // Listener that ignores click events.
        switch (type) {
            case 0:
                break;
            case 1:
                int i2 = NewMainActivity.defaultInt;
                break;
            case 2:
                break;
            default:
                break;
        }
    }
}
