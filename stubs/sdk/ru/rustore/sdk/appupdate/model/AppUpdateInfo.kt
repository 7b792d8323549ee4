// Stand-in for the RuStore app-update SDK (ru.rustore.sdk.appupdate), which no public registry serves. It holds only
// what the app calls. There is no RuStore app on this machine, so the stand-in manager always answers "no update".
package ru.rustore.sdk.appupdate.model

/** What the store knows about a newer version of the app. */
class AppUpdateInfo(
    val updateAvailability: Int,
    val availableVersionCode: Long,
    val installStatus: Int,
) {
    /** Set once the info has started an update flow; an info starts one flow only. */
    var isUsed: Boolean = false
}

/** Values of AppUpdateInfo.updateAvailability. */
object UpdateAvailability {
    const val UNKNOWN = 0
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
}

/** Values of AppUpdateInfo.installStatus and InstallState.installStatus. */
object InstallStatus {
    const val UNKNOWN = 0
    const val PENDING = 1
    const val DOWNLOADING = 2
    const val FAILED = 5
    const val DOWNLOADED = 11
}

/** The state an install listener is told about. */
class InstallState(val installStatus: Int, val installErrorCode: Int = 0)

/** Options of an update flow: appUpdateType 0 flexible, 1 immediate, 2 silent. */
class AppUpdateOptions private constructor(val appUpdateType: Int) {
    class Builder {
        private var type = 0
        fun appUpdateType(type: Int): Builder = apply { this.type = type }
        fun build(): AppUpdateOptions = AppUpdateOptions(type)
    }
}
