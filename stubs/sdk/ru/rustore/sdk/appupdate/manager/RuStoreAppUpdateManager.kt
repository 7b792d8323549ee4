// Stand-in for the RuStore app-update SDK (ru.rustore.sdk.appupdate), which no public registry serves. It holds only
// what the app calls. There is no RuStore app on this machine, so every answer is "no update": getAppUpdateInfo
// reports UPDATE_NOT_AVAILABLE, and starting or completing a flow fails.
package ru.rustore.sdk.appupdate.manager

import android.content.Context
import ru.rustore.sdk.appupdate.analytics.UpdateAnalytics
import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener
import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.appupdate.model.InstallStatus
import ru.rustore.sdk.appupdate.model.UpdateAvailability
import ru.rustore.sdk.core.tasks.Task

class RuStoreAppUpdateManager(context: Context) {

    /** Listeners told about install states. */
    val listeners: MutableSet<InstallStateUpdateListener> = LinkedHashSet()

    /** Options of the flow being started. */
    var updateOptions: AppUpdateOptions? = null

    val analytics = UpdateAnalytics(context.applicationContext ?: context)

    fun getAppUpdateInfo(): Task<AppUpdateInfo> = Task<AppUpdateInfo>().apply {
        setResult(AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0L, InstallStatus.UNKNOWN))
    }

    fun registerListener(listener: InstallStateUpdateListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdateListener) {
        listeners.remove(listener)
    }

    /** Answers the flow's activity result code; with no update to install it fails. */
    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> = Task<Int>().apply {
        updateOptions = options
        setException(IllegalStateException("update not available"))
    }

    fun completeUpdate(options: AppUpdateOptions): Task<Unit> = Task<Unit>().apply {
        updateOptions = options
        setException(IllegalStateException("no downloaded update"))
    }
}
