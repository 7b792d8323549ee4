/*
 * A click listener that sends the user to a store page and then closes the app's task. Type 0
 * opens this app's own page, and any other type opens the Google Play services page. Each tries
 * the market: scheme first and falls back to the play.google.com web address when no activity
 * handles it, and both add the saved language as the hl parameter. Afterwards
 * AppConfig.cachedState is cleared and finishAffinity closes the task's activities.
 */
package app.background;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.settings.AppConfig;
import app.settings.DeviceUtils;
import ru.cyvezo.transport.activity.BaseActivity;
import app.text.ErrorFormat;

public final class StoreClickListener implements View.OnClickListener {
    public final int type;
    public final BaseActivity activity;

    public StoreClickListener(BaseActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity activity = this.activity;
        switch (type) {
            case 0:
                int i = BaseActivity.DEFAULT_CODE;
                String packageName = activity.getPackageName();
                try {
                    Uri marketUri = Uri.parse("market://details?id=" + packageName + "&hl=" + DeviceUtils.getSavedLanguage());
                    Intent goMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                    activity.startActivity(goMarket);
                } catch (ActivityNotFoundException e) {
                    // The fallback builds the web address on play.google.com. It has no try of its
                    // own, so if no activity handles it either, the exception leaves onClick
                    // before cachedState is cleared and the task is closed.
                    StringBuilder sb = ErrorFormat.build("https://play.google.com/store/apps/details?id=", packageName, "&hl=");
                    sb.append(DeviceUtils.getSavedLanguage());
                    Uri googleUri = Uri.parse(sb.toString());
                    Intent goGoogle = new Intent(Intent.ACTION_VIEW, googleUri);
                    activity.startActivity(goGoogle);
                }
                try {
                    // The state is cleared first, so it is gone even if finishAffinity throws, and
                    // that exception is ignored.
                    AppConfig.cachedState = null;
                    activity.finishAffinity();
                } catch (Exception e4) {
                    // ignore
                }
                break;
            default:
                int i2 = BaseActivity.DEFAULT_CODE;
                try {
                    Uri market = Uri.parse("market://details?id=com.google.android.gms&hl=".concat(DeviceUtils.getSavedLanguage()));
                    Intent goMarket2 = new Intent(Intent.ACTION_VIEW, market);
                    activity.startActivity(goMarket2);
                } catch (ActivityNotFoundException e1) {
                    // Here the web fallback has its own try, so even with no handler at all the
                    // code still goes on to clear the state and close the task.
                    try {
                        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=".concat(DeviceUtils.getSavedLanguage()));
                        Intent goWeb = new Intent(Intent.ACTION_VIEW, web);
                        activity.startActivity(goWeb);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                try {
                    AppConfig.cachedState = null;
                    activity.finishAffinity();
                } catch (Exception e3) {
                    // ignore
                }
                break;
        }
    }
}
