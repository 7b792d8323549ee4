/*
 * A click listener that opens the city chooser on NewMainActivity. It acts only while
 * actionBarUpdated is false and the animated flag given at construction is true, and only when the
 * activity's city list holds more than one city. Both type branches do the same thing.
 */
package app.background;

import android.view.View;

import java.util.Collection;

import ru.cyvezo.transport.activity.NewMainActivity;

public final class NewMainRefreshClickListener implements View.OnClickListener {
    public final int type;
    public final boolean animated;
    public final NewMainActivity activity;

    public NewMainRefreshClickListener(NewMainActivity activity, boolean animated, int type) {
        this.type = type;
        this.activity = activity;
        this.animated = animated;
    }

    @Override
    public final void onClick(View result) {
        switch (type) {
            case 0:
                NewMainActivity activity = this.activity;
                if (!activity.actionBarUpdated && animated) {
                    Collection cityList = activity.getCityList();
                    // A list of one city does nothing, and a list of two or more opens the
                    // chooser. The null and empty checks come first, so size is read only after
                    // the list was seen non-null.
                    if (cityList != null && !cityList.isEmpty() && activity.getCityList().size() > 1)
                        activity.showCityChooser();
                    break;
                }
                return;
            default:
                NewMainActivity activity1 = this.activity;
                if (!activity1.actionBarUpdated && animated) {
                    Collection cityList1 = activity1.getCityList();
                    if (cityList1 != null && !cityList1.isEmpty() && activity1.getCityList().size() > 1)
                        activity1.showCityChooser();
                    break;
                }
                return;
        }
    }
}
