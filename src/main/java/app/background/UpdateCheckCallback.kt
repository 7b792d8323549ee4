/*
 * Drives splash startup around push-token retrieval and RuStore app updates, with one callback
 * class whose op picks the branch serving as success, failure and completion listener. Op 2 reads
 * the update info, checks saved preferences for how many days passed since the last update, and
 * either starts an update task, whose outcome returns here as op 6 or op 7, or continues the
 * splash. Most paths end in the same three fragment steps, and fragment.updateFlowDone keeps the
 * guarded ones from repeating them. The file-level suppression lets the code reference members it
 * could not otherwise see.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.background

import android.app.Activity
import android.view.View
import app.actions.TaskErrorAction
import app.analytics.AnalyticsSender
import app.errors.UpdateUnavailableException
import app.settings.AppLogger
import app.settings.DeviceUtils
import app.di.PushBridge
import app.tasks.FailureListener
import app.tasks.SuccessListener
import app.tasks.TaskCompletion
import app.tasks.TaskLauncher
import app.update.AnalyticsEvent
import app.update.FlexibleUpdateFlow
import app.update.ImmediateUpdateFlow
import app.update.SilentUpdateFlow
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallStatus
import ru.rustore.sdk.appupdate.model.UpdateAvailability
import java.util.concurrent.TimeUnit
import ru.rustore.sdk.core.tasks.Task as RuStoreTask
import android.content.Context

/**
 * Only onSuccess and onFailure(Throwable) branch on op; onComplete and onFailure(Exception) ignore
 * it.
 */
class UpdateCheckCallback(
    val fragment: SplashFragment,
    val op: Int
) : SuccessListener, OnFailureListener, FailureListener, OnCompleteListener<String> {
    override fun onSuccess(result: Any?) {
        when (op) {
            // Op 0 expects the push-token String, and any other type throws ClassCastException.
            // The token is handed to PushBridge before splash-state observation starts.
            0 -> {

                PushBridge.setPushToken(result as String)

                fragment.observeSplashState()

            }
            2 -> {
                val updateAvailable = result as AppUpdateInfo

                // Only UPDATE_AVAILABLE enters the update path. Any other value logs and goes
                // straight on to the splash.
                if (updateAvailable.updateAvailability == UpdateAvailability.UPDATE_AVAILABLE) {

                    // toInt converts the available version code so it can be compared with the Int
                    // saved under update-version.
                    fragment.availableVersionCode = updateAvailable.availableVersionCode.toInt()

                    // update-time defaults to 0 when never saved, so duration is the whole epoch
                    // time and the day count is very large.
                    val updateTime =
                        App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("update-time", 0)

                    val duration = System.currentTimeMillis() - updateTime

                    // Example: a time saved 3.5 days ago gives 3. A time in the future or exactly
                    // now gives -1, and so does anything under one day, through the check below.
                    fragment.daysSinceUpdate =
                        if (duration > 0) TimeUnit.MILLISECONDS.toDays(duration) else -1

                    if (fragment.daysSinceUpdate == 0L) {
                        fragment.daysSinceUpdate = -1
                    }

                    // An install already DOWNLOADED or PENDING gets appUpdateListenerRustore
                    // registered, whether or not the update flow below starts.
                    if (
                        updateAvailable.installStatus == InstallStatus.DOWNLOADED ||
                        updateAvailable.installStatus == InstallStatus.PENDING
                    ) {
                        fragment.appUpdateManagerRustore.registerListener(fragment.appUpdateListenerRustore)
                    }

                    val savedVersion =
                        App.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("update-version", 0)

                    // A version different from the saved one sets the count to 0, which forces the
                    // update flow whatever the elapsed days.
                    if (fragment.availableVersionCode != savedVersion) {
                        fragment.daysSinceUpdate = 0
                    }

                    // The update is skipped when the count is non-zero and below minUpdateDays.
                    // Example with minUpdateDays 3 and the same version: 1 day skips, 3 days
                    // updates, and under a day gives -1, which skips.
                    if (fragment.daysSinceUpdate != 0L && fragment.daysSinceUpdate < fragment.minUpdateDays) {

                        if (!fragment.updateFlowDone) {
                            fragment.updateFlowDone = true
                            fragment.prepareSplash()
                            fragment.checkConnectionAndToken()
                        }

                    } else {
                        fragment.appUpdateManagerRustore.registerListener(fragment.appUpdateListenerRustore)

                        // Start the RuStore update flow
                        val manager = fragment.appUpdateManagerRustore
                        // appUpdateType 0 matches neither 1 nor 2 below, so FlexibleUpdateFlow is
                        // used.
                        val options = AppUpdateOptions
                            .Builder()
                            .appUpdateType(0)
                            .build()
                        manager.updateOptions = options
                        val analytics = manager.analytics
                        val task: RuStoreTask<Int>
                        // Each of the first two branches reports the error to analytics and hands
                        // a fresh task to TaskErrorAction instead of starting an update flow.
                        if (updateAvailable.updateAvailability != UpdateAvailability.UPDATE_AVAILABLE) {
                            analytics.reportError(options.appUpdateType, "update not available")
                            val error = UpdateUnavailableException("update not available")
                            val failAction = TaskErrorAction(error, 7)
                            task = RuStoreTask()
                            failAction.invoke(TaskCompletion(task))
                        } else if (updateAvailable.isUsed) {
                            analytics.reportError(
                                options.appUpdateType,
                                "AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again"
                            )
                            val error = IllegalStateException(
                                "AppUpdateInfo object is already used. Call the method getAppUpdateInfo() again"
                            )
                            val failAction = TaskErrorAction(error, 7)
                            task = RuStoreTask()
                            failAction.invoke(TaskCompletion(task))
                        } else {
                            // An updateStart.request analytics event goes out with the context's
                            // package name before the update coroutine is wrapped into a task.
                            val event = AnalyticsEvent(
                                "updateStart.request",
                                analytics.eventParams(options.appUpdateType)
                            )
                            val context = analytics.context
                            AnalyticsSender.send(context, context.packageName, event)
                            task = TaskLauncher.fromCoroutine(
                                when (options.appUpdateType) {
                                    1 -> ImmediateUpdateFlow(manager, updateAvailable)
                                    2 -> SilentUpdateFlow(manager, updateAvailable)
                                    else -> FlexibleUpdateFlow(manager, updateAvailable)
                                }
                            )
                        }
                        // Whichever branch built the task, its success arrives as op 6 and its
                        // failure as op 7, on new callback instances.
                        task.addOnSuccessListener(UpdateCheckCallback(fragment, 6))
                        task.addOnFailureListener(UpdateCheckCallback(fragment, 7))
                    }


                } else {
                    // Any availability other than UPDATE_AVAILABLE shows the dots and continues
                    // the splash without checking updateFlowDone.
                    AppLogger.log(DeviceUtils.instance, "UPDATE APP", "UPDATE NOT AVAILABLE")

                    fragment.dotsFront.visibility = View.VISIBLE
                    fragment.dotsBack.visibility = View.VISIBLE

                    fragment.updateFlowDone = true
                    fragment.prepareSplash()
                    fragment.checkConnectionAndToken()
                }

            }
            6 -> {
                val resultCode = result as Int

                // Code 0 shows the dots. If the flow is not yet done, it also saves the update
                // timestamp and continues the splash.
                if (resultCode == 0) {
                    fragment.dotsFront.visibility = View.VISIBLE
                    fragment.dotsBack.visibility = View.VISIBLE

                    if (!fragment.updateFlowDone) {
                        fragment.saveUpdateTimestamp()

                        fragment.updateFlowDone = true
                        fragment.prepareSplash()
                        fragment.checkConnectionAndToken()
                    }
                }

                // This is a separate check: Activity.RESULT_OK is -1, so a code that matched 0
                // above never also logs here.
                if (resultCode == Activity.RESULT_OK) {
                    AppLogger.log(DeviceUtils.instance, "UPDATE APP", "USER START UPDATE OK")
                }


            }
            else -> {
                // Every op not handled above treats result as AppUpdateInfo and reads only its
                // installStatus.
                val installResult = result as AppUpdateInfo

                // On DOWNLOADED the listener is removed and the time is saved. completeUpdate is
                // asked for only while the splash is still visible. requireActivity throws when
                // the fragment is detached, and that error is ignored.
                if (installResult.installStatus == InstallStatus.DOWNLOADED) {
                    try {
                        fragment.appUpdateManagerRustore.unregisterListener(fragment.appUpdateListenerRustore)
                    } catch (ex: Exception) {
                    }

                    fragment.saveUpdateTimestamp()
                    fragment.updateFlowDone = true

                    try {
                        if ((fragment.requireActivity() as NewMainActivity).isSplashVisible()) {
                            fragment.appUpdateManagerRustore.completeUpdate(
                                AppUpdateOptions.Builder()
                                    .appUpdateType(0)
                                    .build()
                            )
                        }
                    } catch (ex: Exception) {
                    }
                }

            }
        }
    }

    /**
     * On failure, op picks the reaction; a null message is logged as the word null.
     */
    override fun onFailure(text: Throwable) {
        when (op) {
            // Op 3 ignores the error and goes on to splash-state observation, as op 0 does on
            // success.
            3 -> {
                fragment.observeSplashState()
            }
            // Op 4 logs and continues the splash unconditionally, even when updateFlowDone is
            // already set.
            4 -> {
                AppLogger.log(
                    DeviceUtils.instance,
                    "UPDATE APP",
                    "GET APP UPDATE INFO ERROR ${text.message}"
                )

                fragment.dotsFront.visibility = View.VISIBLE
                fragment.dotsBack.visibility = View.VISIBLE

                fragment.updateFlowDone = true
                fragment.prepareSplash()
                fragment.checkConnectionAndToken()
            }
            // Op 5 asks appUpdateManager, not appUpdateManagerRustore, to complete an update, only
            // on the first call and only while the splash is visible; it never continues the
            // splash itself.
            5 -> {
                fragment.dotsFront.visibility = View.VISIBLE
                fragment.dotsBack.visibility = View.VISIBLE

                if (!fragment.updateFlowDone) {
                    fragment.updateFlowDone = true

                    try {
                        if ((fragment.requireActivity() as NewMainActivity).isSplashVisible()) {
                            fragment.appUpdateManager.completeUpdate()
                        }
                    } catch (ex: Exception) {
                    }
                }

            }
            else -> {

                // Ops other than 3, 4 and 5 log the error and continue the splash only if no other
                // path has done so.
                AppLogger.log(DeviceUtils.instance, "UPDATE APP", "ERROR ${text.message}")

                if (!fragment.updateFlowDone) {
                    fragment.updateFlowDone = true

                    fragment.prepareSplash()
                    fragment.checkConnectionAndToken()
                }
            }
        }
    }

    /**
     * it.result is read only after isSuccessful, since Task.getResult throws on a failed task;
     * splash observation starts either way.
     */
    override fun onComplete(it: Task<String>) {

        if (it.isSuccessful) {
            PushBridge.setPushToken(it.result as String)
        }


        fragment.observeSplashState()
    }

    /**
     * Both op and the exception are ignored: the dots are shown and the splash continues without
     * checking updateFlowDone.
     */
    override fun onFailure(it: Exception) {
        fragment.dotsFront.visibility = View.VISIBLE
        fragment.dotsBack.visibility = View.VISIBLE

        fragment.updateFlowDone = true
        fragment.prepareSplash()
        fragment.checkConnectionAndToken()
    }
}
