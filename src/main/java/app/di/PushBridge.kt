/*
 * Links app-wide state kept on App to Android screens, home-screen widgets and push-library hooks.
 * The companion methods decide whether to open or launch the fast-pay screen, record the current
 * activity, pass card-state changes to that activity's view model and broadcast widget refreshes.
 * They share the App fields currentActivity, isFastPay, backgroundTime, lastCardState,
 * awaitingFastPayState and isChangingState. Several methods cast currentActivity to the type that
 * isFastPay implies, so the two fields must change together, as setCurrentActivity does. Instances
 * serve as an SQLite open-helper factory, a host info provider and a JSON deserializer chosen by
 * kind, and as synchronized accessors for the card map and vid sets on App.
 */
package app.di

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

import app.settings.AppConfig
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.settings.FeatureFlags
import app.settings.SecureSettings
import app.ui.VisibilityRunnable

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.vk.push.common.HostInfoProvider
import com.vk.push.core.filedatastore.JsonDeserializer

import java.util.concurrent.TimeUnit

import kotlin.math.abs

import org.json.JSONObject

import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.ScanActivity
import ru.cyvezo.transport.activity.bleDialog
import ru.cyvezo.transport.activity.bleDialogFragment
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.VirtualCard
import ru.cyvezo.transport.widget.CardShortcutWidget
import ru.cyvezo.transport.widget.CardWidget

// kind selects which entity fromJson builds.
class PushBridge(@JvmField val kind: Int) : SupportSQLiteOpenHelper.Factory, HostInfoProvider, JsonDeserializer<Any>
{
    companion object
    {
        @JvmStatic
        val appContext: Context
            get() = App.appContext;

        @JvmStatic
        val magic: String
            get() = App.getMagic();

        // Returns true when a pay screen was shown, left in place or launched. Regional settings
        // are loaded first when the user is not logged in. A disabled fast-pay flag or a missing
        // stored user id returns false.
        @JvmStatic
        fun tryOpenScreen(install: Boolean) : Boolean
        {
            try
            {
                if(!SecureSettings.isLoggedIn())
                    SecureSettings.loadRegionalSettings();

                if(!FeatureFlags.isFastPayEnabled())
                    return false;

                if(!SecureSettings.checkUserIdStored())
                    return false;

                // A live activity takes this branch. Otherwise FastPayActivity is started only
                // when priority pay is set and install is true.
                if(isActivityActive())
                {
                    if(App.isFastPay)
                    {
                        // A false result from openFastPay means the launch window has passed, so
                        // nothing is shown.
                        if(!openFastPay(install))
                            return false;

                        // The cast relies on isFastPay matching the real activity. A mismatch
                        // throws, and the catch below turns it into false.
                        val cA = App.currentActivity as FastPayActivity;

                        // A visible BLE dialog is left alone, and false is returned.
                        if(cA.fastPayFragment?.bleDialogFragment?.isVisible == true)
                            return false;

                        if(cA.fastPayFragment?.isVisible != true)
                            cA.showFastPayFragment(false);
                    }
                    else
                    {
                        if(!openFastPay(install))
                            return false;

                        val cA = App.currentActivity as NewMainActivity;

                        if(cA.transportCardFragment?.paymentFragment?.bleDialog?.isVisible == true)
                            return false;

                        // The pay screen opens only when the splash and the card fragment's dialog
                        // are both hidden. True is returned even when the screen is not opened.
                        if(!cA.isSplashVisible() && cA.transportCardFragment?.isDialogVisible() != true)
                            NewMainActivity.showPayScreen(15, null, null, cA, false);
                    }

                    return true;
                }
                else if(SecureSettings.isVirtualCardPriorityPay() && install)
                {
                    if(!isActivityActive())
                    {
                        // appContext is not an activity, so the launch needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        val intent = Intent(appContext, FastPayActivity::class.java);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ContextCompat.startActivity(appContext, intent, null);
                    }
                    return true;
                }
            }
            catch (ex: Exception) {}

            // Reached when no branch returned true, or when anything in the try threw.
            return false;
        }

        @JvmStatic
        fun isActivityActive(): Boolean
        {
            // An activity is live when it is one of the three screen types and its lifecycle is
            // neither DESTROYED nor CREATED. A stopped activity drops back to CREATED, so it
            // counts as not live.
            return if(App.currentActivity is NewMainActivity &&
                                (App.currentActivity as NewMainActivity).lifecycle.currentState !=
                                Lifecycle.State.DESTROYED &&
                                (App.currentActivity as NewMainActivity).lifecycle.currentState !=
                                Lifecycle.State.CREATED)
                true;
            else if(App.currentActivity is ScanActivity &&
                    (App.currentActivity as ScanActivity).lifecycle.currentState !=
                    Lifecycle.State.DESTROYED &&
                    (App.currentActivity as ScanActivity).lifecycle.currentState
                    != Lifecycle.State.CREATED)
                true;
            else if(App.currentActivity is FastPayActivity &&
                    (App.currentActivity as FastPayActivity).lifecycle.currentState
                    != Lifecycle.State.DESTROYED &&
                    (App.currentActivity as FastPayActivity).lifecycle.currentState
                    != Lifecycle.State.CREATED)
                true;
            else false;
        }

        @JvmStatic
        fun openFastPay(install: Boolean): Boolean
        {
            // With priority pay set and install true, this returns true without launching
            // anything.
            if(SecureSettings.isVirtualCardPriorityPay() && install)
                return true;

            val lastFastPayTime = App.backgroundTime;
            // A negative backgroundTime also returns true without a launch, even when install is
            // false.
            if(lastFastPayTime < 0)
                return true;

            // abs makes the gap the same whichever side of now the stored time lies on.
            val deltaFastPayTime = abs(lastFastPayTime - System.currentTimeMillis());
            // The test groups as (gap > 15 s && !priority) || !install. Example: with priority
            // off, a background time 20 s old returns false, and one 10 s old with install true
            // goes on to launch FastPayActivity.
            if(deltaFastPayTime > TimeUnit.SECONDS.toMillis(15) && !SecureSettings.isVirtualCardPriorityPay() || !install)
                return false;

            val intent = Intent(appContext, FastPayActivity::class.java);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextCompat.startActivity(appContext, intent, null);
            return true;
        }

        @JvmStatic
        fun isPlayServicesUnavailable(): Boolean
        {
            // available stays false when the check throws, so an exception reports the services as
            // unavailable.
            var available = false;
            try
            {
                val apiAvailability = GoogleApiAvailability.getInstance();
                val result = apiAvailability.isGooglePlayServicesAvailable(appContext);
                available = result == ConnectionResult.SUCCESS;
            }
            catch (ex: Exception) {}
            return !available;
        }

        @JvmStatic
        fun isMainScreenReady(): Boolean
        {
            try
            {
                // True only outside fast-pay mode while the main activity's splash is visible. A
                // failed cast or null activity gives false.
                if (!App.isFastPay)
                {
                    val activity = App.currentActivity as NewMainActivity;
                    if(activity.isSplashVisible())
                        return true;
                }
            }
            catch (ex: Exception) {}
            return false;
        }

        @JvmStatic
        fun sendWidgetUpdates()
        {
            val logger = DeviceUtils.logger;

            // Each broadcast has its own try, so a failure sending to the card widget does not
            // stop the shortcut widget update.
            try
            {
                val intent = Intent(appContext, CardWidget::class.java);
                intent.action = CardWidget().cardStatusUpdateAction;
                intent.putExtra("status_update", true);
                appContext.sendBroadcast(intent);
                AppLogger.log(logger, "widgetupd", "sendCardWidgetUpdate");
            }
            catch (ex: Exception) {}

            try
            {
                val intent = Intent(appContext, CardShortcutWidget::class.java);
                // The shortcut widget gets the same action string, taken from a new CardWidget
                // instance.
                intent.action = CardWidget().cardStatusUpdateAction;
                intent.putExtra("status_update", true);
                appContext.sendBroadcast(intent);
                AppLogger.log(logger, "widgetupd", "sendCardWidgetUpdate");
            }
            catch (ex: Exception) {}
        }

        /** The background work on the cards is over: the widgets show the cards' new state. */
        @JvmStatic
        fun finishBackgroundWork()
        {
            sendWidgetUpdates();
        }

        @JvmStatic
        fun setCurrentActivity(activity: FragmentActivity)
        {
            App.currentActivity = activity;
            // isFastPay is set together with currentActivity so that later casts pick the matching
            // activity type.
            App.isFastPay = if (activity is FastPayActivity) true else false;
        }

        @JvmStatic
        fun changeCardState(cardStatus: Int, changeDelay: Long)
        {
            try
            {
                // Cleared first, so only the -2 branch below can leave it true.
                App.isChangingState = false;
                AppLogger.log(DeviceUtils.logger, "CHANGE_CARD_STATE", "$cardStatus | ${App.awaitingFastPayState}");
                // Status -2 while awaiting a fast-pay state is not stored in lastCardState. It
                // only ends the wait and, unless the last state was 3, posts
                // VisibilityRunnable(2). Example: awaiting, last state 1, delay 5000 posts
                // runnables 2 and 3 after 5 s, with isChangingState true.
                if (App.awaitingFastPayState && cardStatus == -2)
                {
                    App.awaitingFastPayState = false;
                    if (App.lastCardState != 3)
                    {
                        App.isChangingState = true;
                        val handler = Handler(
                                Looper.getMainLooper());
                        handler.postDelayed(
                                VisibilityRunnable(2),
                                changeDelay);
                    }
                }
                else
                {
                    App.lastCardState = cardStatus;
                    // Any status of zero or below ends the wait for a fast-pay state.
                    if (cardStatus <= 0)
                        App.awaitingFastPayState = false;
                    if (App.isFastPay)
                    {
                        val cA = App.currentActivity as FastPayActivity;
                        try
                        {
                            // View-model failures are swallowed so that VisibilityRunnable(3) is
                            // still posted.
                            cA.virtualCardViewModel.updateCardState(cardStatus);
                        }
                        catch (ex: Exception) {}
                    }
                    else
                    {
                        val cA = App.currentActivity as NewMainActivity;

                        try
                        {
                            cA.virtualCardViewModel.updateCardState(cardStatus);
                        }
                        catch (ex: Exception) {}
                    }
                }
                // Posted on the main looper after changeDelay in both branches.
                Handler(Looper.getMainLooper()).postDelayed(
                        VisibilityRunnable(3),
                        changeDelay);
            }
            catch (ex: Exception) {}
        }

        // Uses a fixed 5000 ms delay.
        @JvmStatic
        fun changeCardStateNow(status: Int) = changeCardState(status, 5000L);

        /** The push token the messaging service handed over (UpdateCheckCallback); kept with the settings. */
        @JvmStatic
        fun setPushToken(token: String) = SecureSettings.setPushToken(token);
    }

    /**
     * The config argument is not read. Kind 1 makes fromJson take its default branch.
     */
    constructor(config: androidx.emoji2.text.c_2) : this(1);

    /**
     * Fixed scheme and host handed to the push library through HostInfoProvider.
     */
    override fun getScheme(): String = "https"
    override fun getHost(): String = "vkpns-topics.rustore.ru"

    /**
     * Delegates to the framework factory, so opening the database behaves as it does with that
     * factory directly.
     */
    override fun create(config: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        return FrameworkSQLiteOpenHelperFactory().create(config)
    }

    /**
     * kind picks which keys are read. getString throws JSONException when a key is missing, while
     * optBoolean and optInt fall back to their defaults.
     */
    override fun fromJson(json: JSONObject): Any {
        return when(kind)
        {
            12->{
                val hostPackageName = json.getString("master_host_package_name_key");
                val hostPublicKey = json.getString("master_host_public_key");
                y3.c_2(hostPackageName, hostPublicKey);
            }
            13->
            {
                val defaultKey = json.getString("master_host_default_key");
                y3.d_2(defaultKey);
            }
            14->
            {
                val value = json.optBoolean("test_mode_enabled", false);
                y3.j_2(value);
            }
            4->{
                val value = json.getString("push_token");
                h3.a_2(value);
            }
            5->
            {
                val value = json.getString("last_delivered_push_token");
                val isDelivered = json.optBoolean("push_token_delivered", false);
                h3.b_2(value, isDelivered);
            }
            else ->
            {
                // Every other kind, including 1 from the secondary constructor, lands here, and a
                // missing id becomes 0.
                val notificationId = json.optInt("notification_id_key", 0);
                y3.q_2(notificationId);
            }
        }
    }

    /**
     * The lock is this instance, so calls through different PushBridge objects on the shared App
     * collections are not serialized against each other.
     */
    @Synchronized fun getVirtualCard(vid: String) : VirtualCard?
    {
        try {
            // A missing key gives null. A failed cast or other exception is caught and also gives
            // null.
            return (App.virtualCards.get(vid) as VirtualCard?);
        }
        catch (ex: Exception) { }
        return null;
    }

    @Synchronized fun putVirtualCard(vid: String, card: VirtualCard?)
    {
        try {App.virtualCards.put(vid, card);  }
        catch (ex: Exception) { }
    }

    @Synchronized fun removeVirtualCard(vid: String)
    {
        try {  App.virtualCards.remove(vid); }
        catch (ex: Exception) { }
    }

    @Synchronized fun isRegistered(vid: String) : Boolean
    {
        return App.registeredVids.contains(vid);
    }

    @Synchronized fun registerVid(vid: String)
    {
        // The membership check keeps duplicates out even if registeredVids allows them.
        if(!isRegistered(vid))
            App.registeredVids.add(vid);
    }

    @Synchronized fun isPending(vid: String) : Boolean
    {
        return App.pendingVids.contains(vid);
    }

    @Synchronized fun addPendingVid(vid: String)
    {
        // Unlike registerVid, this adds without checking membership first.
        App.pendingVids.add(vid);
    }

    @Synchronized fun unregisterVid(vid: String)
    {
        try { App.registeredVids.remove(vid);  }
        catch (ex: Exception) { }
    }

    @Synchronized fun loadSelectedCardId()
    {
        // The selected card id lives in a preferences file named for the region group and region
        // id. It reads as an empty string when unset.
        val vcGroupName = SettingsKeys.getRegionalVCardGroupName(SecureSettings.regionGroup,
                AppConfig.regionId);
        App.selectedCardId = appContext.getSharedPreferences(vcGroupName, Context.MODE_PRIVATE)
                .getString("virtual-card-selected", "");
    }
}
