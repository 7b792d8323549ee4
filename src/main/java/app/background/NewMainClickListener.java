/*
 * A click listener for NewMainActivity whose type picks the action: type 0 opens sign-up with
 * false, and any other value selects the default tab.
 */
package app.background;

import android.view.View;

import ru.cyvezo.transport.activity.NewMainActivity;

public final class NewMainClickListener implements View.OnClickListener {
    public final int type;
    public final NewMainActivity activity;

    public NewMainClickListener(NewMainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        NewMainActivity activity = this.activity;
        // Any type other than 0, including negative values, falls to the default-tab branch.
        switch (type) {
            case 0:
                int i = activity.defaultInt;
                activity.openSignUp(false);
                break;
            default:
                int i2 = activity.defaultInt;
                activity.selectDefaultTab();
                break;
        }
    }
}
